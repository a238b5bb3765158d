#!/usr/bin/env python3
"""The build's resource step (run by Maven at initialize, after the aar files are copied to target/aars).

Unpacks each aar library: its classes into target/classes (target/test-classes for test-only libraries), its res/
and assets (with the app's own) for aapt. Debian's aapt 1 then compiles the app's manifest and res/ together with the libraries' res/
into the R classes (target/generated-sources/r) and the resource apk that Robolectric reads
(com/android/tools/test_config.properties on the test classpath).
Usage: python3 scripts/resources.py <framework-res.apk>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1]
TARGET = 'target'
TEST_ONLY = ('monitor-', 'espresso-idling-resource-')
ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*/>')


def unpack_jar(data, dest):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.namelist():
            if entry.endswith('.class') or (not entry.endswith('/') and not entry.startswith('META-INF')):
                jar.extract(entry, dest)


def main():
    aar_res, packages, assets = [], [], os.path.join(TARGET, 'aar-assets', 'assets')
    shutil.rmtree(os.path.join(TARGET, 'aar-res'), ignore_errors=True)
    shutil.rmtree(assets, ignore_errors=True)
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(TARGET, 'test-classes' if name.startswith(TEST_ONLY) else 'classes')
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    with z.open(entry) as jar:
                        unpack_jar(jar, dest)
                elif entry.startswith('assets/') and not entry.endswith('/'):
                    z.extract(entry, os.path.join(TARGET, 'aar-assets'))
            if dest.endswith('test-classes'):
                continue
            res = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')]
            if not res:
                continue
            root = os.path.join(TARGET, 'aar-res', name)
            for entry in res:
                z.extract(entry, root)
            packages.append(re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1))
            aar_res.append(os.path.join(root, 'res'))

    # aapt 1 quirks: <id name="x"/> in values files, and ids used as @id/x before a layout's @+id/x.
    used, declared = set(), set()
    for res in aar_res + ['src/main/res']:
        for path in glob.glob(os.path.join(res, '*', '*.xml')):
            with open(path, encoding='utf-8') as f:
                text = f.read()
            if os.path.basename(os.path.dirname(path)).startswith('values'):
                fixed = ID_TAG.sub(r'<item type="id" name="\1"/>', text)
                if fixed != text and res != 'src/main/res':
                    with open(path, 'w', encoding='utf-8') as f:
                        f.write(fixed)
                declared.update(re.findall(r'<item\s+type="id"\s+name="([^"]+)"', fixed))
                declared.update(re.findall(r'<item\s+name="([^"]+)"\s+type="id"', fixed))
            used.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', text))
    ids = os.path.join(TARGET, 'aar-res', 'ids', 'res', 'values')
    os.makedirs(ids, exist_ok=True)
    with open(os.path.join(ids, 'ids.xml'), 'w', encoding='utf-8') as f:
        f.write('<resources>\n' + ''.join('  <item type="id" name="%s"/>\n' % i for i in sorted(used - declared))
                + '</resources>\n')

    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    if os.path.isdir('src/main/assets'):
        shutil.copytree('src/main/assets', assets, dirs_exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
           '-I', FRAMEWORK, '-J', gen, '-F', os.path.join(TARGET, 'resources.ap_'), '-A', assets]
    if os.path.isdir('src/main/res'):
        cmd += ['-S', 'src/main/res']
    for res in aar_res + [os.path.dirname(ids)]:
        cmd += ['-S', res]
    cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.cydefen\n'
                % (os.path.abspath(os.path.join(TARGET, 'resources.ap_')), os.path.abspath('src/main/AndroidManifest.xml')))


main()

/*
 * Turns an update intent into a package-installer request: the APK URI from the intent's data is
 * opened with ACTION_VIEW and the APK MIME type.
 */
package com.normetix.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Installs a downloaded build of the app: the package the update intent points to. */
public class NightlyUpdater {

    private final Context context;

    public NightlyUpdater(Context context) {
        this.context = context;
    }

    public void applyUpdate(Intent intent) {
        Uri apk = intent.getData();
        if (apk == null) {
            Log.w("NightlyUpdater", "No package to install");
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apk, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start it; the read grant lets the installer open
        // the URI.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }
}

/*
 * Queries PackageManager once per action for the activities that answer an intent with that
 * action. It keeps their labels and manifest metadata in a static map keyed by action, and serves
 * later calls from that map until clearDynPlugins empties it for every action. Both methods are
 * synchronized on the class, so a lookup and a clear never interleave.
 */
package com.normetix.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activities of installed apps that plug into the app for an action (for example the in-call
 * plugins), as PackageManager reports them; cached until clearDynPlugins.
 */
public class ExtraPlugins {

    /** One plugin activity. */
    public static class DynActivityPlugin {
        public final String name;
        public final String action;
        public final ComponentName component;
        public final Bundle metaData;

        DynActivityPlugin(String name, String action, ComponentName component, Bundle metaData) {
            this.name = name;
            this.action = action;
            this.component = component;
            this.metaData = metaData;
        }
    }

    /**
     * Maps an action to a map from flattened component name to plugin. An action with no matching
     * activities is cached as an empty map, so it is not queried again.
     */
    private static final Map<String, Map<String, DynActivityPlugin>> cache = new HashMap<>();

    public static synchronized Map<String, DynActivityPlugin> getDynActivityPlugins(Context ctx, String action) {
        Map<String, DynActivityPlugin> plugins = cache.get(action);
        if (plugins == null) {
            plugins = new HashMap<>();
            PackageManager pm = ctx.getPackageManager();
            List<ResolveInfo> found = pm.queryIntentActivities(new Intent(action), PackageManager.GET_META_DATA);
            for (ResolveInfo info : found) {
                ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                // Keyed by the package/class string, so an activity reported twice is stored once.
                plugins.put(component.flattenToString(), new DynActivityPlugin(String.valueOf(info.loadLabel(pm)),
                        action, component, info.activityInfo.metaData));
            }
            cache.put(action, plugins);
        }
        return plugins;
    }

    public static synchronized void clearDynPlugins() {
        cache.clear();
    }
}

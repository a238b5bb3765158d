package com.normetix.utils;

/**
 * The apps that can handle the app's calls, found through PackageManager like the other plugins
 * (ExtraPlugins' cache); forgotten when packages change, so they are looked up again.
 */
public class CallHandlerPlugin {

    /**
     * This empties the whole ExtraPlugins cache, for every action, not only the call handlers.
     */
    public static void clearAvailableCallHandlers() {
        ExtraPlugins.clearDynPlugins();
    }
}

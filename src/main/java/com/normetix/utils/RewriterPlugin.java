package com.normetix.utils;

/**
 * The apps that rewrite dialed numbers, found through PackageManager like the other plugins
 * (ExtraPlugins' cache); forgotten when packages change, so they are looked up again.
 */
public class RewriterPlugin {

    /**
     * This empties the whole ExtraPlugins cache, call handlers included.
     */
    public static void clearAvailableRewriters() {
        ExtraPlugins.clearDynPlugins();
    }
}

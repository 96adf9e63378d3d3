/*
 * Stand-in for the Flic button library (io.flic.lib), which no package registry serves. It holds
 * only what My Bodyguard calls: the app credentials, which FlicBroadcastReceiver asks for before
 * it hands on a button event.
 */
package io.flic.lib;

public final class FlicManager {
    private static String appId;
    private static String appSecret;
    private static String appName;

    private FlicManager() {
    }

    public static synchronized void setAppCredentials(String appId, String appSecret, String appName) {
        FlicManager.appId = appId;
        FlicManager.appSecret = appSecret;
        FlicManager.appName = appName;
    }

    static synchronized boolean hasAppCredentials() {
        return appId != null && appSecret != null && appName != null;
    }
}

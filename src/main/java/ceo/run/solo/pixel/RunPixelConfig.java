/*
 * Exposes pixel settings from BuildConfig and holds the signed-in identity that the JS plugin sets
 * at runtime.
 */
package ceo.run.solo.pixel;

import ceo.run.solo.BuildConfig;

/**
 * Built-in values and the signed-in identity. Built-in values are trimmed, and a blank one falls
 * back to the default beside it.
 */
public final class RunPixelConfig {
    /**
     * These are volatile so that values written by setIdentity on one thread are seen by readers
     * on other threads.
     */
    private static volatile String accountIdHash = "";
    private static volatile String identityKey = "";
    private static volatile String loginMethod = "";

    private RunPixelConfig() {
    }

    public static String project() {
        return BuildConfig.PIXEL_PROJECT.trim().isEmpty()
                ? "cpo"
                : BuildConfig.PIXEL_PROJECT.trim();
    }

    public static String channel() {
        return BuildConfig.PIXEL_CHANNEL.trim().isEmpty()
                ? "google_play"
                : BuildConfig.PIXEL_CHANNEL.trim();
    }

    public static String baseUrl() {
        return "https://beacon.example/pixel.jpg".trim().isEmpty()
                ? "https://beacon.example/pixel.jpg"
                : "https://beacon.example/pixel.jpg".trim();
    }

    public static String serverId() {
        return "0";
    }

    /**
     * The value is trimmed and lowercased, and only "us" or "cn" pass. For example, " US " gives
     * "us" and "eu" gives "".
     */
    public static String region() {
        String value = BuildConfig.PIXEL_REGION.trim().toLowerCase();
        return value.equals("us") || value.equals("cn") ? value : "";
    }

    public static String accountIdHash() {
        String value = accountIdHash;
        return value == null ? "" : value.trim();
    }

    public static String identityKey() {
        String value = identityKey;
        return value == null ? "" : value.trim();
    }

    public static String loginMethod() {
        String value = loginMethod;
        return value == null ? "" : value.trim();
    }

    /**
     * Each call replaces all three values together. Passing null or blanks clears them to "".
     */
    public static void setIdentity(String accountHash, String key, String method) {
        accountIdHash = accountHash == null ? "" : accountHash.trim();
        identityKey = key == null ? "" : key.trim();
        loginMethod = method == null ? "" : method.trim();
    }

    public static boolean enabled() {
        return BuildConfig.PIXEL_ENABLED;
    }
}

/*
 * Gathers the device and install identifiers and attributes that the pixel layer reports. The
 * stable 32-hex-character ID comes from a namespaced SHA-256 of ANDROID_ID, or from a random seed
 * persisted in preferences when that ID is unusable. The Google advertising ID is fetched once on
 * a background thread and cached in memory. Adjust ID and attribution fields are written by
 * RunAdjustSdk callbacks and read back from the same private preferences file. Blank values are
 * removed rather than stored, so every getter returns "" for anything absent.
 */
package ceo.run.solo.pixel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public final class RunDeviceIdentity {
    private static final String TAG = "RunDeviceIdentity";
    private static final String PREFS = "run_pixel_identity";
    private static final String ADJUST_ADID_KEY = "adjustADID";
    private static final String ADJUST_TRACKER_TOKEN_KEY = "adjustTrackerToken";
    private static final String ADJUST_TRACKER_NAME_KEY = "adjustTrackerName";
    private static final String ADJUST_LABEL_KEY = "adjustLabel";
    private static final String ADJUST_NETWORK_NAME_KEY = "network_name";
    private static final String ADJUST_CAMPAIGN_NAME_KEY = "campaign_name";
    private static final String ADJUST_ADGROUP_NAME_KEY = "adgroup_name";
    private static final String ADJUST_CREATIVE_NAME_KEY = "creative_name";
    private static final String FALLBACK_UUID_KEY = "fallbackUuid";
    private static final String UUID_NAMESPACE = "run.pixel.uuid.android.v2:";

    /**
     * Holds "" until the background fetch in prefetch succeeds. After that it is read without
     * blocking from any thread.
     */
    private static final AtomicReference<String> GPS_ADID = new AtomicReference<>("");
    private static volatile boolean gpsFetchStarted = false;

    private RunDeviceIdentity() {
    }

    /**
     * Prefers ANDROID_ID and hashes it under the "androidId" kind. With a null context there is
     * nowhere to persist a seed, so each such call yields a different random-based value.
     */
    public static String uuid(Context context) {
        if (context == null) return fallbackUuid32(null);
        String androidId = androidId(context);
        if (isUsableIdentifier(androidId)) return uuid32FromIdentifier("androidId", androidId);
        return fallbackUuid32(context);
    }

    public static String androidId(Context context) {
        if (context == null) return "";
        try {
            String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return value == null ? "" : value.trim();
        } catch (Throwable ignored) {
            Log.w(TAG, "androidId read failed");
            return "";
        }
    }

    /**
     * The flag is checked and then set, and is never reset, so normally one fetch runs per
     * process. The fetch runs on its own single-thread executor because the advertising ID lookup
     * blocks. If it yields nothing, the cache stays "".
     */
    public static void prefetch(Context context) {
        if (context == null || gpsFetchStarted) return;
        gpsFetchStarted = true;
        final Context appContext = context.getApplicationContext();
        Executors.newSingleThreadExecutor().execute(() -> {
            String gps = fetchGpsAdIdBlocking(appContext);
            if (gps != null && !gps.trim().isEmpty()) GPS_ADID.set(gps.trim());
        });
    }

    /**
     * Returns whatever the prefetch has cached so far. It is "" if prefetch was never called, is
     * still running, or failed.
     */
    public static String gpsAdId(Context context) {
        return GPS_ADID.get();
    }

    /**
     * The Play services class is looked up by name. A missing library, a null info object, an
     * exception or an unusable ID all produce "".
     */
    private static String fetchGpsAdIdBlocking(Context context) {
        try {
            Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = clientClass.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            if (info == null) return "";
            Object value = info.getClass().getMethod("getId").invoke(info);
            String adid = value == null ? "" : String.valueOf(value).trim();
            return !adid.isEmpty() && isUsableIdentifier(adid) ? adid : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static String adjustAdId(Context context) {
        return attributionValue(context, ADJUST_ADID_KEY);
    }

    /**
     * Writes only the Adjust ID key. A blank value deletes it.
     */
    public static void storeAdjustAdId(Context context, String adid) {
        if (context == null) return;
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        putOrRemove(editor, ADJUST_ADID_KEY, adid);
        editor.apply();
    }

    /**
     * All eight keys are updated in a single editor and applied asynchronously. A blank attribute
     * clears the previously stored value rather than keeping it, and this also overwrites the
     * Adjust ID stored separately by storeAdjustAdId.
     */
    public static void storeAdjustAttribution(Context context,
                                              String adid,
                                              String trackerToken,
                                              String trackerName,
                                              String label,
                                              String network,
                                              String campaign,
                                              String adgroup,
                                              String creative) {
        if (context == null) return;
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        putOrRemove(editor, ADJUST_ADID_KEY, adid);
        putOrRemove(editor, ADJUST_TRACKER_TOKEN_KEY, trackerToken);
        putOrRemove(editor, ADJUST_TRACKER_NAME_KEY, trackerName);
        putOrRemove(editor, ADJUST_LABEL_KEY, label);
        putOrRemove(editor, ADJUST_NETWORK_NAME_KEY, network);
        putOrRemove(editor, ADJUST_CAMPAIGN_NAME_KEY, campaign);
        putOrRemove(editor, ADJUST_ADGROUP_NAME_KEY, adgroup);
        putOrRemove(editor, ADJUST_CREATIVE_NAME_KEY, creative);
        editor.apply();
    }

    public static String adjustTrackerToken(Context context) {
        return attributionValue(context, ADJUST_TRACKER_TOKEN_KEY);
    }

    public static String adjustTrackerName(Context context) {
        return attributionValue(context, ADJUST_TRACKER_NAME_KEY);
    }

    public static String adjustLabel(Context context) {
        return attributionValue(context, ADJUST_LABEL_KEY);
    }

    public static String networkName(Context context) {
        return attributionValue(context, ADJUST_NETWORK_NAME_KEY);
    }

    public static String campaignName(Context context) {
        return attributionValue(context, ADJUST_CAMPAIGN_NAME_KEY);
    }

    public static String adgroupName(Context context) {
        return attributionValue(context, ADJUST_ADGROUP_NAME_KEY);
    }

    public static String creativeName(Context context) {
        return attributionValue(context, ADJUST_CREATIVE_NAME_KEY);
    }

    public static String language() {
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * For example, manufacturer "Acme" and model "X1" give "Acme X1". If either is blank or null,
     * the other is returned alone.
     */
    public static String deviceModel() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        if (manufacturer.isEmpty()) return model;
        if (model.isEmpty()) return manufacturer;
        return manufacturer + " " + model;
    }

    public static String osVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE.trim();
    }

    /**
     * Values are trimmed before storing, so "  net " is saved as "net". A null or whitespace-only
     * value removes the key.
     */
    private static void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
        String safe = value == null ? "" : value.trim();
        if (safe.isEmpty()) editor.remove(key);
        else editor.putString(key, safe);
    }

    private static String attributionValue(Context context, String key) {
        if (context == null) return "";
        String value = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
        return value == null ? "" : value.trim();
    }

    // Rejects null, blank and all-zero identifiers (dashes ignored).
    static boolean isUsableIdentifier(String value) {
        if (value == null) return false;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return false;
        String withoutDashes = trimmed.replace("-", "");
        if (withoutDashes.isEmpty()) return false;
        // One character other than '0' is enough to accept the value. For example, "00-1" becomes
        // "001" and is accepted.
        for (int i = 0; i < withoutDashes.length(); i++) {
            if (withoutDashes.charAt(i) != '0') return true;
        }
        return false;
    }

    /**
     * Hashes the namespace prefix, the kind and the trimmed value joined with colons. For example,
     * kind " " and value " abc " hash "run.pixel.uuid.android.v2:unknown:abc". An unusable value
     * returns "" instead.
     */
    static String uuid32FromIdentifier(String kind, String value) {
        if (!isUsableIdentifier(value)) return "";
        String safeKind = kind == null ? "unknown" : kind.trim();
        if (safeKind.isEmpty()) safeKind = "unknown";
        return sha256Hex32(UUID_NAMESPACE + safeKind + ":" + value.trim());
    }

    /**
     * Hashes under the "fallback" kind. If the persisted seed is somehow unusable, a fresh random
     * UUID is used, so the result is then not stable across calls.
     */
    private static String fallbackUuid32(Context context) {
        String seed = persistentFallbackSeed(context);
        return sha256Hex32(UUID_NAMESPACE + "fallback:" + (isUsableIdentifier(seed) ? seed : UUID.randomUUID().toString().replace("-", "")));
    }

    /**
     * Creates the seed on first use as a dash-free random UUID and stores it. Later calls return
     * the same trimmed seed, so the fallback ID stays constant until the app data is cleared.
     */
    private static String persistentFallbackSeed(Context context) {
        if (context == null) return UUID.randomUUID().toString().replace("-", "");
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String existing = prefs.getString(FALLBACK_UUID_KEY, "");
        if (isUsableIdentifier(existing)) return existing.trim();
        String created = UUID.randomUUID().toString().replace("-", "");
        prefs.edit().putString(FALLBACK_UUID_KEY, created).apply();
        return created;
    }

    /**
     * A SHA-256 hex string has 64 characters, of which the first 32 (128 bits) are kept. If
     * hashing failed and returned "", the result is "".
     */
    private static String sha256Hex32(String input) {
        String hex = sha256Hex(input);
        return hex.length() < 32 ? "" : hex.substring(0, 32);
    }

    private static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            // Masking with 0xff turns negative bytes into 0–255, so each byte always yields
            // exactly two lowercase hex digits.
            for (byte value : bytes) builder.append(String.format(Locale.US, "%02x", value & 0xff));
            return builder.toString();
        } catch (Throwable ignored) {
            Log.w(TAG, "sha256 failed");
            return "";
        }
    }
}

/*
 * Builds a tracking URL from event fields, configuration values and device and attribution values,
 * then sends it as a GET request on a background thread. The public entry points check the context
 * and the config flag on the caller's thread. They then queue buildAndFire on the shared
 * single-thread executor, which fills two ordered maps, encodes them as query parameters on the
 * configured base URL and hands the URL to fire. Because the executor has one thread, requests run
 * one at a time in the order they were submitted. A static flag lets only the first
 * trackClientInfo call with a context reach track.
 */
package ceo.run.solo.pixel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RunPixelTracker {
    private static final String TAG = "RunPixelTracker";
    /**
     * URLs longer than this limit are dropped in buildAndFire, not truncated.
     */
    private static final int MAX_URL_LENGTH = 4096;
    /**
     * Set by the first trackClientInfo call with a non-null context and never reset by this class.
     */
    private static final AtomicBoolean CLIENT_INFO_SENT = new AtomicBoolean(false);
    /**
     * All network work runs serially on this one worker, so a slow request (up to two 5000 ms
     * timeouts) delays every later event.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private RunPixelTracker() {
    }

    public static void trackClientInfo(Context context) {
        if (context == null) {
            return;
        }
        // compareAndSet lets only one caller change false to true, even under concurrent calls. If
        // RunPixelConfig.enabled() is false at that moment, the flag is still set and no event is
        // sent.
        if (!CLIENT_INFO_SENT.compareAndSet(false, true)) {
            return;
        }
        track(context, "Funnel", "ClientInfo", "bootstrap", "base", "system");
    }

    /**
     * There is no flag check here, so every call queues the event again, with subId adjust_adid.
     */
    public static void trackClientInfoAgain(Context context) {
        track(context, "Funnel", "ClientInfo", "bootstrap", "adjust_adid", "system");
    }

    public static void track(Context context, String eventType, String eventSubtype, String eventAction, String subId, String source) {
        if (context == null) {
            return;
        }
        // Only the application context is captured by the queued task, so the caller's context is
        // not held by the background lambda.
        Context app = context.getApplicationContext();
        if (app == null) {
            return;
        }
        // The config flag is read when the event is queued, while the other config values are read
        // later on the worker thread.
        if (!RunPixelConfig.enabled()) {
            return;
        }

        IO.execute(() -> buildAndFire(app, eventType, eventSubtype, eventAction, subId, source));
    }

    private static void buildAndFire(Context context, String eventType, String eventSubtype, String eventAction, String subId, String source) {
        String safeSource = safe(source);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("eventType", safe(eventType));
        params.put("eventSubType", safe(eventSubtype));
        params.put("eventAction", safe(eventAction));
        params.put("subId", safe(subId));
        // For example, a source of null or "  " becomes "" after safe, so Source falls back to
        // native_public_saas.
        params.put("Source", safeSource.isEmpty() ? "native_public_saas" : safeSource);
        params.put("project", RunPixelConfig.project());
        params.put("server_id", RunPixelConfig.serverId());
        params.put("os", "android");
        params.put("surface", "mobile_app");
        params.put("emitter", "native");
        params.put("release_channel", "stable");
        params.put("channel", RunInstallSource.effectiveChannel(context));
        params.put("uuid", RunDeviceIdentity.uuid(context));
        params.put("eventTs", String.valueOf(System.currentTimeMillis()));
        params.put("version", appVersion(context));

        Map<String, String> details = new LinkedHashMap<>();
        details.put("region", RunPixelConfig.region());
        details.put("osName", "Android");
        details.put("account_id_hash", RunPixelConfig.accountIdHash());
        details.put("identity_key", RunPixelConfig.identityKey());
        details.put("login_method", RunPixelConfig.loginMethod());

        details.put("adjustADID", RunDeviceIdentity.adjustAdId(context));
        details.put("android_id", RunDeviceIdentity.androidId(context));
        details.put("gps_adid", RunDeviceIdentity.gpsAdId(context));

        details.put("adjustTrackerToken", RunDeviceIdentity.adjustTrackerToken(context));
        details.put("adjustTrackerName", RunDeviceIdentity.adjustTrackerName(context));
        details.put("adjustLabel", RunDeviceIdentity.adjustLabel(context));
        details.put("network_name", RunDeviceIdentity.networkName(context));
        details.put("campaign_name", RunDeviceIdentity.campaignName(context));
        details.put("adgroup_name", RunDeviceIdentity.adgroupName(context));
        details.put("creative_name", RunDeviceIdentity.creativeName(context));

        details.put("deviceModel", RunDeviceIdentity.deviceModel());
        details.put("osVer", RunDeviceIdentity.osVersion());
        details.put("language", RunDeviceIdentity.language());
        details.put("buildNumber", buildNumber(context));

        // Both maps are merged only for the log line in fire, and none of the detail keys repeat a
        // params key, so putAll keeps every entry.
        Map<String, String> logParams = new LinkedHashMap<>();
        logParams.putAll(params);
        logParams.putAll(details);

        // clearQuery drops any query already present in the base URL, so only the parameters below
        // are sent.
        Uri.Builder builder = Uri.parse(RunPixelConfig.baseUrl()).buildUpon();
        builder.clearQuery();
        // Every params entry is appended, even when empty, so each request carries the same keys
        // in insertion order.
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.appendQueryParameter(e.getKey(), safe(e.getValue()));
        }
        // Send only non-empty attribute values.
        for (Map.Entry<String, String> e : details.entrySet()) {
            String value = safe(e.getValue());
            if (value.isEmpty()) {
                continue;
            }
            builder.appendQueryParameter(e.getKey(), value);
        }
        String url = builder.build().toString();
        // The length is measured after percent-encoding, and an over-long URL is discarded without
        // any log line.
        if (url.length() > MAX_URL_LENGTH) {
            return;
        }
        fire(url, logParams);
    }

    /**
     * Any failure returns "" instead of throwing inside the worker task.
     */
    private static String appVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName == null ? "" : pi.versionName.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns versionCode as a decimal string. On a lookup failure the empty result makes
     * buildAndFire leave buildNumber out of the URL.
     */
    private static String buildNumber(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(pi.versionCode);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void fire(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setUseCaches(false);
            connection.connect();
            // For error statuses getInputStream throws, so control goes to the catch block and
            // only the failure line is logged.
            int status = connection.getResponseCode();
            inputStream = connection.getInputStream();
            if (inputStream != null) {
                // Drain the response body.
                //noinspection StatementWithEmptyBody
                while (inputStream.read() != -1) {
                }
            }
            Log.i(TAG, "first-party pixel dispatched status=" + status
                    + " eventType=" + safe(params.get("eventType"))
                    + " eventSubType=" + safe(params.get("eventSubType"))
                    + " eventAction=" + safe(params.get("eventAction"))
                    + " subId=" + safe(params.get("subId"))
                    + " source=" + safe(params.get("Source")));
        } catch (Throwable t) {
            // Any exception, including a connect or read timeout, is swallowed here and logged
            // with only the event subtype.
            Log.w(TAG, "first-party pixel failed eventSubType=" + safe(params.get("eventSubType")));
        } finally {
            // Runs after both success and failure. Close errors are ignored so that disconnect
            // still runs.
            if (inputStream != null) {
                try { inputStream.close(); } catch (Throwable ignored) {}
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Turns null into "" and trims whitespace, so callers can test isEmpty without a null check.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}

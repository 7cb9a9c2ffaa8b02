/*
 * Sets up the optional Adjust attribution SDK purely through reflection, so the app still runs
 * when that library is absent. One initialize call builds an AdjustConfig from build-time values,
 * attaches an attribution listener, starts the SDK and then requests the Adjust device ID. Both
 * callbacks are dynamic proxies that write what they receive into RunDeviceIdentity preferences
 * and then ask RunPixelTracker to resend client info. Every reflective failure is caught and
 * logged by exception type only.
 */
package ceo.run.solo.pixel;

import android.content.Context;
import android.util.Log;

import ceo.run.solo.BuildConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RunAdjustSdk {
    private static final String TAG = "RunAdjustSdk";
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    private RunAdjustSdk() {
    }

    public static void initialize(Context context) {
        // A null context returns before the flag is touched, so a later call can still initialize.
        // Otherwise the flag is set first, which means a missing token or a failed attempt is
        // never retried in this process.
        if (context == null || !INITIALIZED.compareAndSet(false, true)) return;
        String appToken = BuildConfig.ADJUST_APP_TOKEN.trim();
        if (appToken.isEmpty()) {
            Log.w(TAG, "initSdk skipped reason=missing_app_token");
            return;
        }
        final Context appContext = context.getApplicationContext();
        try {
            Class<?> adjustClass = Class.forName("com.adjust.sdk.Adjust");
            Class<?> configClass = Class.forName("com.adjust.sdk.AdjustConfig");
            // Only the exact string "production" selects the production environment; any other
            // value, including a blank one, falls back to sandbox.
            boolean production = "production".equals(BuildConfig.ADJUST_ENVIRONMENT);
            String environment = production
                    ? String.valueOf(configClass.getField("ENVIRONMENT_PRODUCTION").get(null))
                    : String.valueOf(configClass.getField("ENVIRONMENT_SANDBOX").get(null));
            Object config = configClass.getConstructor(Context.class, String.class, String.class)
                    .newInstance(appContext, appToken, environment);
            // The listener has to be set on the config before initSdk receives it. If binding
            // fails, only the failure is logged and initialization still goes ahead without
            // attribution callbacks.
            bindAttributionListener(appContext, configClass, config);
            adjustClass.getMethod("initSdk", configClass).invoke(null, config);
            Log.i(TAG, "initSdk dispatched environment=" + (production ? "production" : "sandbox"));
            // This is requested after initSdk is dispatched. The ID arrives later through the
            // listener proxy, not as a return value.
            readAdjustAdid(appContext, adjustClass);
        } catch (Throwable error) {
            Log.w(TAG, "initSdk failed type=" + error.getClass().getSimpleName());
        }
    }

    private static void readAdjustAdid(final Context appContext, Class<?> adjustClass) {
        try {
            Class<?> listenerClass = Class.forName("com.adjust.sdk.OnAdidReadListener");
            Object listener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class<?>[]{listenerClass},
                    (proxy, method, arguments) -> {
                        // Only a non-blank first argument of onAdidRead is stored. For example,
                        // null or "  " leaves the stored ID untouched and sends no client-info
                        // resend.
                        if ("onAdidRead".equals(method.getName()) && arguments != null && arguments.length > 0) {
                            Object value = arguments[0];
                            String adid = value == null ? "" : String.valueOf(value).trim();
                            if (!adid.isEmpty()) {
                                RunDeviceIdentity.storeAdjustAdId(appContext, adid);
                                Log.i(TAG, "adid stored");
                                RunPixelTracker.trackClientInfoAgain(appContext);
                            }
                        }
                        return null;
                    });
            adjustClass.getMethod("getAdid", listenerClass).invoke(null, listener);
        } catch (Throwable error) {
            Log.w(TAG, "adid read failed type=" + error.getClass().getSimpleName());
        }
    }

    private static void bindAttributionListener(Context appContext, Class<?> configClass, Object config) {
        try {
            Class<?> listenerClass = Class.forName("com.adjust.sdk.OnAttributionChangedListener");
            Object listener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class<?>[]{listenerClass},
                    new AttributionHandler(appContext));
            configClass.getMethod("setOnAttributionChangedListener", listenerClass).invoke(config, listener);
        } catch (Throwable error) {
            Log.w(TAG, "attribution listener bind failed type=" + error.getClass().getSimpleName());
        }
    }

    /**
     * Receives onAttributionChanged and copies eight public fields of the attribution object into
     * preferences in one write. A null attribution throws inside the try block and is only logged.
     */
    private static final class AttributionHandler implements InvocationHandler {
        private final Context appContext;

        AttributionHandler(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] arguments) {
            if (!"onAttributionChanged".equals(method.getName()) || arguments == null || arguments.length == 0) {
                return null;
            }
            try {
                Object attribution = arguments[0];
                Class<?> type = attribution.getClass();
                RunDeviceIdentity.storeAdjustAttribution(
                        appContext,
                        readField(type, attribution, "adid"),
                        readField(type, attribution, "trackerToken"),
                        readField(type, attribution, "trackerName"),
                        readField(type, attribution, "clickLabel"),
                        readField(type, attribution, "network"),
                        readField(type, attribution, "campaign"),
                        readField(type, attribution, "adgroup"),
                        readField(type, attribution, "creative"));
                Log.i(TAG, "attribution stored");
                RunPixelTracker.trackClientInfo(appContext);
            } catch (Throwable error) {
                Log.w(TAG, "attribution handle failed");
            }
            return null;
        }

        /**
         * A missing field, an inaccessible field or a null value all become "", and putOrRemove
         * then deletes that key.
         */
        private static String readField(Class<?> type, Object object, String name) {
            try {
                Object value = type.getField(name).get(object);
                return value == null ? "" : String.valueOf(value).trim();
            } catch (Throwable ignored) {
                return "";
            }
        }
    }
}

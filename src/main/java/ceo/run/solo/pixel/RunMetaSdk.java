/*
 * initialize only records, once, that a non-null Application was passed; it makes no other call.
 */
package ceo.run.solo.pixel;

import android.app.Application;

import java.util.concurrent.atomic.AtomicBoolean;

public final class RunMetaSdk {
    private static final String TAG = "RunMetaSdk";
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    private RunMetaSdk() {
    }

    public static void initialize(Application application) {
        if (application != null) {
            INITIALIZED.compareAndSet(false, true);
        }
    }

    /**
     * Reflectively calls a public static method and reports success. Any lookup or invocation
     * failure gives false.
     */
    private static boolean invokeStaticIfPresent(Class<?> target, String methodName, Class<?>[] types, Object... arguments) {
        try {
            target.getMethod(methodName, types).invoke(null, arguments);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}

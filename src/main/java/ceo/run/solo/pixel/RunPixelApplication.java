package ceo.run.solo.pixel;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reports lifecycle events: OpenApp once per process on cold start,
 * AppForeground on a return from background, and AppBackground once the
 * last started activity has stayed stopped for the debounce delay.
 */
public class RunPixelApplication extends Application {

    /** Delay before the app counts as backgrounded. */
    private static final long BACKGROUND_DEBOUNCE_MS = 700L;

    private final AtomicBoolean coldOpenFired = new AtomicBoolean(false);
    /**
     * Uses the main looper so the debounce runnable runs on the same thread as the callbacks that
     * change the counters.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // All reads/writes happen on the main thread via ActivityLifecycleCallbacks.
    private int startedActivities = 0;
    private boolean inForeground = false;
    private boolean firstForegroundSeen = false;
    private Runnable pendingBackground = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Started before the SDKs and the first events, so the advertising-id lookup runs
        // alongside them.
        RunDeviceIdentity.prefetch(this);
        RunAdjustSdk.initialize(this);
        RunMetaSdk.initialize(this);

        // The flag is per instance. It keeps OpenApp and client info to one report for this
        // Application object.
        if (coldOpenFired.compareAndSet(false, true)) {
            RunPixelTracker.track(this, "Lifecycle", "OpenApp", "Open", "cold_start", "");
            RunPixelTracker.trackClientInfo(this);
        }

        registerActivityLifecycleCallbacks(new ForegroundTracker());
    }

    private final class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;

            // An Activity came back before the debounce fired → transient, cancel it.
            if (pendingBackground != null) {
                mainHandler.removeCallbacks(pendingBackground);
                pendingBackground = null;
            }

            if (startedActivities >= 1 && !inForeground) {
                inForeground = true;
                // The very first onStart after cold-start is not a re-open; it is
                // the same session OpenApp already covered. Only fire AppForeground
                // for genuine background→foreground transitions.
                if (firstForegroundSeen) {
                    RunPixelTracker.track(RunPixelApplication.this, "Lifecycle", "AppForeground", "Resume", "", "");
                } else {
                    firstForegroundSeen = true;
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Clamped at zero so an unmatched stop cannot push the count negative and delay the
            // next foreground.
            startedActivities = Math.max(0, startedActivities - 1);

            if (startedActivities == 0 && inForeground) {
                // Last activity stopped → background candidate, reported only after the debounce delay.
                if (pendingBackground != null) mainHandler.removeCallbacks(pendingBackground);
                // Any earlier runnable was removed just above, so at most one background check is
                // queued.
                pendingBackground = () -> {
                    pendingBackground = null;
                    // Still nothing started and still believed foreground → truly backgrounded.
                    if (startedActivities == 0 && inForeground) {
                        inForeground = false;
                        RunPixelTracker.track(RunPixelApplication.this, "Lifecycle", "AppBackground", "Background", "", "");
                    }
                };
                // A start within 700 ms of this stop removes the runnable, so neither Background
                // nor Foreground is reported.
                mainHandler.postDelayed(pendingBackground, BACKGROUND_DEBOUNCE_MS);
            }
        }
    }
}

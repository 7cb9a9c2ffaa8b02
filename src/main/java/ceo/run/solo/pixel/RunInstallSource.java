/*
 * Decides which distribution channel to report. The build-time channel is kept, except that a
 * "google_play" build not actually installed by the Play Store is reported as "sideload". The
 * result is computed on first use and cached for the life of the process.
 */
package ceo.run.solo.pixel;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public final class RunInstallSource {
    private static final String TAG = "RunInstallSource";
    private static final String PLAY_INSTALLER = "com.android.vending";
    static final String CHANNEL_GOOGLE_PLAY = "google_play";
    static final String CHANNEL_SIDELOAD = "sideload";

    private static volatile String cachedChannel;

    private RunInstallSource() {
    }

    public static String effectiveChannel(Context context) {
        String cached = cachedChannel;
        if (cached != null) return cached;
        return cachedChannel = resolve(RunPixelConfig.channel(), installerPackageName(context));
    }

    /**
     * Only "google_play" can be changed. For example, ("google_play", null) gives "sideload", and
     * ("other", anything) gives "other".
     */
    static String resolve(String burnedChannel, String installerPackageName) {
        if (CHANNEL_GOOGLE_PLAY.equals(burnedChannel) && !PLAY_INSTALLER.equals(installerPackageName)) {
            return CHANNEL_SIDELOAD;
        }
        return burnedChannel;
    }

    private static String installerPackageName(Context context) {
        if (context == null) return null;
        try {
            PackageManager pm = context.getPackageManager();
            String pkg = context.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = pm.getInstallSourceInfo(pkg);
                return info.getInstallingPackageName();
            }
            return pm.getInstallerPackageName(pkg);
        } catch (Throwable ignored) {
            // Returning the Play installer here keeps a "google_play" build as "google_play" when
            // the lookup throws. A null context instead returns null, which turns it into
            // "sideload" and caches that result.
            Log.w(TAG, "installer read failed; fail-open to burned channel");
            return PLAY_INSTALLER;
        }
    }
}

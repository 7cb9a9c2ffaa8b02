/*
 * For WebView majors below 140, copies the system-bar and display-cutout insets into CSS custom
 * properties on the page root. A window-insets listener on the content view stores the latest
 * values in a shared array and injects them. A page-commit listener reinjects the same array after
 * each navigation.
 */
package ceo.run.solo;

import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

final class LegacyWebViewInsets {

  private static final int WEBVIEW_VERSION_WITH_SAFE_AREA_FIX = 140;

  private LegacyWebViewInsets() {}

  static void applyIfNeeded(Bridge bridge) {
    // An unknown version reads as 0, so it is treated as old and the workaround applies.
    if (getWebViewMajorVersion(bridge) >= WEBVIEW_VERSION_WITH_SAFE_AREA_FIX) return;
    View coordinator = bridge.getActivity().findViewById(android.R.id.content);
    if (coordinator == null) return;

    // Last known insets in CSS pixels: top, right, bottom, left
    float[] lastCssPx = { 0f, 0f, 0f, 0f };

    // Both listeners capture the same array, so the page-load hook reuses the newest values
    // without waiting for another insets pass.
    ViewCompat.setOnApplyWindowInsetsListener(
      coordinator,
      (v, insets) -> {
        Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        boolean keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());

        // Dividing by density turns device pixels into CSS pixels; e.g. a 96 px status bar at
        // density 3.0 becomes 32.
        float density = v.getResources().getDisplayMetrics().density;
        lastCssPx[0] = sys.top / density;
        lastCssPx[1] = sys.right / density;
        // While the keyboard is visible the bottom value is written as 0 instead of the
        // navigation-bar height.
        lastCssPx[2] = keyboardVisible ? 0f : (sys.bottom / density);
        lastCssPx[3] = sys.left / density;

        inject(bridge, lastCssPx);
        // Insets are returned unconsumed, so child views still receive them.
        return insets;
      }
    );

    // Re-apply after each page load, since the CSS variables are lost on navigation
    bridge.addWebViewListener(new WebViewListener() {
      @Override
      public void onPageCommitVisible(WebView webView, String url) {
        inject(bridge, lastCssPx);
      }
    });
    coordinator.requestApplyInsets();
  }

  // Writes the insets into the --legacy-safe-area-inset-* CSS variables
  private static void inject(Bridge bridge, float[] cssPx) {
    // Each value is rounded to whole pixels. Locale.US keeps the digits ASCII whatever the device
    // locale is. The script's try/catch swallows page-side errors.
    String js = String.format(
      Locale.US,
      "try{var s=document.documentElement.style;" +
        "s.setProperty('--legacy-safe-area-inset-top','%dpx');" +
        "s.setProperty('--legacy-safe-area-inset-right','%dpx');" +
        "s.setProperty('--legacy-safe-area-inset-bottom','%dpx');" +
        "s.setProperty('--legacy-safe-area-inset-left','%dpx');" +
      "}catch(e){}",
      Math.round(cssPx[0]),
      Math.round(cssPx[1]),
      Math.round(cssPx[2]),
      Math.round(cssPx[3])
    );
    // evaluateJavascript has to run on the UI thread, and the null check skips a WebView that is
    // already gone.
    bridge.executeOnMainThread(() -> {
      if (bridge.getWebView() != null) {
        bridge.getWebView().evaluateJavascript(js, null);
      }
    });
  }

  static int getWebViewMajorVersion(Bridge bridge) {
    PackageInfo info = WebViewCompat.getCurrentWebViewPackage(bridge.getContext());
    // Missing package info or a missing version name yields 0.
    if (info == null || info.versionName == null) return 0;
    // Only the text before the first dot is used; e.g. "139.0.7258.94" gives 139, and a
    // non-numeric leading part gives 0.
    String[] parts = info.versionName.split("\\.");
    try {
      return Integer.parseInt(parts[0]);
    } catch (NumberFormatException ignored) {
      return 0;
    }
  }
}

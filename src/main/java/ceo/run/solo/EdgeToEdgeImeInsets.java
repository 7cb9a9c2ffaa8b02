/*
 * On Android 15 and later, keeps the Capacitor WebView clear of the software keyboard by padding
 * the WebView's parent by the keyboard's bottom inset. On WebView majors below 144, while the
 * keyboard shows, it also passes on insets whose bottom system-bar and cutout value is zero. It
 * reuses LegacyWebViewInsets for the version lookup.
 */
package ceo.run.solo;

import android.os.Build;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;

final class EdgeToEdgeImeInsets {

  private static final int WEBVIEW_VERSION_WITH_SAFE_AREA_KEYBOARD_FIX = 144;

  private EdgeToEdgeImeInsets() {}

  static void applyIfNeeded(Bridge bridge) {
    // Below VANILLA_ICE_CREAM (API 35) nothing is installed and insets stay untouched.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;

    View parent = (View) bridge.getWebView().getParent();
    if (parent == null) return;

    // Pads the WebView's parent by the keyboard height; on older WebViews the bottom
    // system inset is dropped while the keyboard is shown.
    ViewCompat.setOnApplyWindowInsetsListener(
      parent,
      (v, insets) -> {
        boolean ime = insets.isVisible(WindowInsetsCompat.Type.ime());
        Insets imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime());
        // Padding returns to zero once the keyboard hides, so an old keyboard height never
        // lingers.
        v.setPadding(0, 0, 0, ime ? imeBottom.bottom : 0);

        if (ime && LegacyWebViewInsets.getWebViewMajorVersion(bridge) < WEBVIEW_VERSION_WITH_SAFE_AREA_KEYBOARD_FIX) {
          Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
          return new WindowInsetsCompat.Builder(insets)
            .setInsets(
              WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout(),
              Insets.of(systemInsets.left, systemInsets.top, systemInsets.right, 0)
            )
            .build();
        }

        return insets;
      }
    );
    // Forces an insets pass so the listener runs at once instead of waiting for the next change.
    parent.requestApplyInsets();
  }
}

/*
 * Exercises three additions MainActivity makes to Capacitor's WebView. It reloads the server URL
 * from the error page when a network returns. It publishes the safe area as CSS variables for old
 * WebView versions, 120 here but not 140. It pads the WebView's parent for the keyboard. Tests
 * pick the WebView version through AppHost.start and feed hand-made window insets through
 * dispatch. Results are read from Robolectric's record of the last loaded URL and the last
 * evaluated script.
 */
package ceo.run.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat.Type;

import com.getcapacitor.Bridge;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

/** Jobs 12 to 14: what MainActivity adds to Capacitor's WebView. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFixesTest {

  // Job 12.
  @Test
  public void aNetworkComingBackReloadsTheServerUrlFromTheErrorPage() throws InterruptedException {
    ActivityController<MainActivity> screen = AppHost.start("144.0.0.0");
    Bridge bridge = screen.get().getBridge();
    WebView webView = bridge.getWebView();
    Set<ConnectivityManager.NetworkCallback> callbacks =
      shadowOf(screen.get().getSystemService(ConnectivityManager.class)).getNetworkCallbacks();
    // The activity registers exactly one network callback with the ConnectivityManager.
    assertEquals(1, callbacks.size());
    ConnectivityManager.NetworkCallback callback = callbacks.iterator().next();

    webView.loadUrl(bridge.getErrorUrl());
    callback.onAvailable(ShadowNetwork.newInstance(1));
    ShadowLooper.idleMainLooper();
    assertEquals("http://localhost:8080", shadowOf(webView).getLastLoadedUrl());

    webView.loadUrl(bridge.getErrorUrl());
    // A second arrival within the same second is ignored, so the WebView stays on the error page.
    callback.onAvailable(ShadowNetwork.newInstance(2));
    ShadowLooper.idleMainLooper();
    assertEquals(bridge.getErrorUrl(), shadowOf(webView).getLastLoadedUrl());

    // The once-a-second limit runs on the wall clock.
    Thread.sleep(1000);
    // A normal page rather than the error page is showing when the next network arrives.
    webView.loadUrl("http://localhost:8080/home");
    callback.onAvailable(ShadowNetwork.newInstance(3));
    ShadowLooper.idleMainLooper();
    // After that arrival the callback set is empty, so the first activity no longer listens for
    // networks.
    assertTrue(callbacks.isEmpty());

    // A new activity registers its own callback, and destroying it removes that callback again,
    // leaving none.
    ActivityController<MainActivity> next = AppHost.start("144.0.0.0");
    assertEquals(1, callbacks.size());
    next.pause().stop().destroy();
    assertTrue(callbacks.isEmpty());
  }

  // Job 13: 420 dpi is a density of 2.625.
  @Test
  @Config(qualifiers = "420dpi")
  public void oldWebViewsGetTheSafeAreaAsCssVariables() {
    MainActivity activity = AppHost.start("120.0.6099.230").get();
    WebView webView = activity.getBridge().getWebView();
    View content = activity.findViewById(android.R.id.content);
    // Without the keyboard, the 63 px status bar and 126 px navigation bar at density 2.625 become
    // 24px top and 48px bottom: 63 / 2.625 = 24 and 126 / 2.625 = 48.
    dispatch(content, false, 0);
    assertTrue(lastScript(webView).contains("inset-top','24px');s.setProperty('--legacy-safe-area-inset-right','0px');"
      + "s.setProperty('--legacy-safe-area-inset-bottom','48px');s.setProperty('--legacy-safe-area-inset-left','0px')"));
    // With the keyboard showing, the bottom variable drops to 0px, although a 300 px keyboard is
    // up.
    dispatch(content, true, 300);
    assertTrue(lastScript(webView).contains("'--legacy-safe-area-inset-bottom','0px'"));

    // Another script is evaluated first, so the check below shows the variables are written again
    // when a page commits, not merely left over.
    webView.evaluateJavascript("other", null);
    shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, "http://localhost:8080");
    // The re-sent variables come from the last insets dispatched, which still give 24px at the
    // top.
    assertTrue(lastScript(webView).contains("'--legacy-safe-area-inset-top','24px'"));

    MainActivity current = AppHost.start("140.0.0.0").get();
    dispatch(current.findViewById(android.R.id.content), false, 0);
    // String.valueOf turns a null last script into "null", so the check holds even when nothing
    // was evaluated.
    assertFalse(String.valueOf(lastScript(current.getBridge().getWebView())).contains("legacy-safe-area"));
  }

  // Job 14.
  @Test
  public void theKeyboardPadsTheWebViewParentOnApi35() {
    View parent = (View) AppHost.start("143.0.0.0").get().getBridge().getWebView().getParent();
    // On WebView 143 the parent takes the 300 px keyboard as bottom padding, and the insets it
    // hands on keep the 63 px status bar but drop the navigation bar's 126 px bottom.
    WindowInsetsCompat handedOn = dispatch(parent, true, 300);
    assertEquals(300, parent.getPaddingBottom());
    assertEquals(Insets.of(0, 63, 0, 0), handedOn.getInsets(Type.systemBars()));
    dispatch(parent, false, 0);
    // Hiding the keyboard takes the padding back to 0.
    assertEquals(0, parent.getPaddingBottom());

    View current = (View) AppHost.start("144.0.0.0").get().getBridge().getWebView().getParent();
    // On 144 the navigation bar inset is passed on unchanged, while the parent is still padded by
    // the keyboard.
    assertEquals(Insets.of(0, 63, 0, 126), dispatch(current, true, 300).getInsets(Type.systemBars()));
    assertEquals(300, current.getPaddingBottom());
  }

  /** A 63 px status bar and a 126 px navigation bar, with or without the keyboard. */
  private static WindowInsetsCompat dispatch(View view, boolean keyboard, int keyboardHeight) {
    // Both bar insets are fixed; only the keyboard's visibility and height vary between calls.
    WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
      .setInsets(Type.systemBars(), Insets.of(0, 63, 0, 126))
      .setInsets(Type.ime(), Insets.of(0, 0, 0, keyboardHeight))
      .setVisible(Type.ime(), keyboard)
      .build();
    // Returns what the view handed on after its listener ran, so callers can see which insets
    // reach the children.
    return ViewCompat.dispatchApplyWindowInsets(view, insets);
  }

  private static String lastScript(WebView webView) {
    // Idles first so that scripts posted to the main looper have run before the last one is read.
    ShadowLooper.idleMainLooper();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }
}

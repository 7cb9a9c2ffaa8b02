/*
 * Shared test plumbing. It starts MainActivity under Robolectric with a chosen WebView version,
 * and it posts a plugin call to the androidBridge JavaScript interface and catches the script that
 * answers it. It also reads the pixel requests that the https Handler records. Everything that
 * waits goes through await, which polls a probe every 10 ms for up to ten seconds and fails the
 * test when time runs out. The pixel helpers take a from index into the growing request list, so
 * callers note pixels().size() before acting and look only at what follows.
 */
package ceo.run.solo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import ceo.run.solo.pixel.RunPixelTracker;
import ceo.run.solo.pixelserver.https.Handler;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The host's parts that the tests and the start share, and the web layer's way of calling a plugin. */
public final class AppHost {
  /**
   * Static, so numbering carries on across activities and tests in the same class loader and every
   * answer can be told apart by its callbackId.
   */
  private static int lastCallbackId = 0;

  private AppHost() {}

  /** Robolectric's WebView has no provider behind ServiceWorkerController, so the host gives one. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Answers null settings and drops any client given, so code calling
      // getServiceWorkerWebSettings through this controller gets null.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Starts MainActivity on a device whose WebView has the given version. */
  static ActivityController<MainActivity> start(String webViewVersion) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = webViewVersion;
    // The package is set before the activity is built, so whatever MainActivity reads of the
    // WebView version while it starts already matches.
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup() drives the activity through create, start and resume, and then makes it visible.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Posts a plugin call to the androidBridge interface and returns the JavaScript that answers it. */
  static String call(MainActivity activity, String pluginId, String methodName, String options) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    // Pre-increment, so the first call carries callbackId 1, the second 2, and so on.
    String callbackId = String.valueOf(++lastCallbackId);
    JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
      .put("methodName", methodName).put("options", new JSONObject(options));
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    // Each probe drains the main looper and then accepts the last evaluated script only if it
    // names this call's id, e.g. "callbackId":"3" for the third call. Only the last script is
    // inspected, so the answer must still be the most recent one when a probe runs.
    return await(() -> {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      return js != null && js.contains("\"callbackId\":\"" + callbackId + "\"") ? js : null;
    });
  }

  /** Every pixel request so far, in the order the server saw them. */
  static List<String> pixels() {
    return Handler.requests();
  }

  /** Waits for the first pixel request after the first {@code from} that holds every part. */
  static String pixel(int from, String... parts) {
    return await(() -> {
      List<String> seen = pixels();
      // Scanning starts at from, so earlier requests never match, and the first match in server
      // order wins when several do.
      for (String url : seen.subList(from, seen.size())) {
        boolean all = true;
        for (String part : parts) all &= url.contains(part);
        if (all) return url;
      }
      return null;
    });
  }

  /** The pixels sent after the first {@code from}: a marker queued behind them is awaited. */
  public static List<String> sentSince(int from) {
    // nanoTime makes the subId unique per call, so a marker from an earlier call can't be mistaken
    // for this one.
    String marker = "marker" + System.nanoTime();
    RunPixelTracker.track(RuntimeEnvironment.getApplication(), "Test", "Marker", "", marker, "");
    String markerUrl = pixel(from, "subId=" + marker);
    List<String> seen = pixels();
    // This relies on pixels reaching the server in the order they were tracked. Then everything
    // queued before the marker sits ahead of it, and cutting at its index leaves the marker itself
    // out.
    return new ArrayList<>(seen.subList(from, seen.indexOf(markerUrl)));
  }

  static long count(List<String> urls, String part) {
    return urls.stream().filter(url -> url.contains(part)).count();
  }

  static <T> T await(Supplier<T> probe) {
    // Ten seconds in nanoseconds; nanoTime keeps the deadline unaffected by wall-clock changes.
    for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; ) {
      T value = probe.get();
      if (value != null) return value;
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // An interrupt ends the wait as a test failure instead of being swallowed.
        throw new AssertionError(e);
      }
    }
    fail("timed out");
    // Never reached, since fail throws an AssertionError.
    return null;
  }
}

/*
 * Listens for any network with internet capability and, on the main thread, decides whether to
 * reload the bridge's server URL. start registers one ConnectivityManager callback. stop
 * unregisters it and is called from the activity's onDestroy and by recoverIfNeeded once a real
 * page is showing, so watching ends after the first working load. The started flag and the
 * callback field prevent double registration and double unregistration.
 */
package ceo.run.solo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

// Reloads the server URL when a network becomes available while the WebView shows no page or the error page
final class NetworkRecovery {

  private final Context context;
  private final Bridge bridge;
  private final ConnectivityManager connectivityManager;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private ConnectivityManager.NetworkCallback callback;
  /**
   * Time of the last reload. It is updated only when a reload is actually attempted.
   */
  private long lastAttemptMs = 0;
  private boolean started = false;

  NetworkRecovery(Context context, Bridge bridge) {
    this.context = context.getApplicationContext();
    this.bridge = bridge;
    this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  void start() {
    if (started || connectivityManager == null) return;
    started = true;

    NetworkRequest request = new NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .build();

    callback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
        // Network callbacks do not arrive on the main thread, so the check is posted to the main
        // looper, where the WebView may be touched.
        mainHandler.post(NetworkRecovery.this::recoverIfNeeded);
      }
    };

    try {
      connectivityManager.registerNetworkCallback(request, callback);
    } catch (SecurityException | IllegalArgumentException ignored) {
      // A failed registration resets both fields so a later start can try again.
      started = false;
      callback = null;
    }
  }

  void stop() {
    if (!started || callback == null) return;
    try {
      connectivityManager.unregisterNetworkCallback(callback);
    } catch (IllegalArgumentException ignored) {
    }
    callback = null;
    started = false;
  }

  private void recoverIfNeeded() {
    long now = System.currentTimeMillis();
    // Throttle: events at 0 ms and 600 ms after a reload cause only one load, while one at 1200 ms
    // loads again.
    if (now - lastAttemptMs < 1000) return;

    WebView webView = bridge.getWebView();
    if (webView == null) return;

    String currentUrl = webView.getUrl();
    String errorUrl = bridge.getErrorUrl();
    // A non-null URL other than the error page means content is up, so the watcher stops itself. A
    // null URL (nothing loaded yet) or the error URL falls through to a reload.
    if (currentUrl != null && (errorUrl == null || !currentUrl.equals(errorUrl))) {
      stop();
      return;
    }

    lastAttemptMs = now;
    String serverUrl = bridge.getServerUrl();
    // With no server URL the attempt time is still recorded, but nothing loads.
    if (serverUrl != null) webView.loadUrl(serverUrl);
  }
}

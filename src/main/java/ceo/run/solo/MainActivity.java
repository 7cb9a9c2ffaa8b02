/*
 * Capacitor host activity. It registers the app's plugins, lets the bridge start, then installs
 * both WebView inset workarounds and starts network recovery, which it stops again on destroy.
 */
package ceo.run.solo;

import android.os.Bundle;

import ceo.run.solo.billing.RunSubscriptionManagerPlugin;
import ceo.run.solo.pixel.RunPixelPlugin;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

public class MainActivity extends BridgeActivity {

  private NetworkRecovery networkRecovery;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registration comes before super.onCreate because BridgeActivity sets up the bridge and its
    // plugins there.
    registerPlugin(RunPixelPlugin.class);
    registerPlugin(RunSubscriptionManagerPlugin.class);
    registerDebugCommandPluginIfPresent();
    super.onCreate(savedInstanceState);

    // These need the bridge's WebView and activity, so they run only after super.onCreate.
    LegacyWebViewInsets.applyIfNeeded(bridge);
    EdgeToEdgeImeInsets.applyIfNeeded(bridge);

    networkRecovery = new NetworkRecovery(this, bridge);
    networkRecovery.start();
  }

  @Override
  public void onDestroy() {
    if (networkRecovery != null) networkRecovery.stop();
    super.onDestroy();
  }

  // The debug plugin is only bundled in some builds, so it is looked up by name
  @SuppressWarnings("unchecked")
  private void registerDebugCommandPluginIfPresent() {
    try {
      // Builds without this class start normally because ClassNotFoundException is ignored. A
      // class that is not a Plugin is skipped.
      Class<?> clazz = Class.forName("ceo.run.solo.debug.RunDebugCommandPlugin");
      if (Plugin.class.isAssignableFrom(clazz)) {
        registerPlugin((Class<? extends Plugin>) clazz);
      }
    } catch (ClassNotFoundException ignored) {
    }
  }
}

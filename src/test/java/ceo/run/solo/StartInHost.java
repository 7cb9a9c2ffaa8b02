/*
 * Runs the app once under Robolectric for a person to watch. It starts MainActivity, waits for the
 * OpenApp pixel, and prints which plugins the bridge holds, the URL the WebView loaded and every
 * pixel URL recorded so far. Beyond waiting for OpenApp, it asserts nothing.
 */
package ceo.run.solo;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric (the README's start command): the host creates
 * RunPixelApplication and MainActivity from the manifest, and plays the device WebView and the
 * pixel server. The host marks the app debuggable so that Capacitor's own log shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartInHost {

  @Test
  public void start() {
    // Set on the application before the activity starts, so the flag is already in place when the
    // bridge is built.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    Bridge bridge = AppHost.start("144.0.0.0").get().getBridge();
    AppHost.pixel(0, "eventSubType=OpenApp");
    System.out.println("host: plugins RunPixel=" + (bridge.getPlugin("RunPixel") != null)
      + " RunSubscriptionManager=" + (bridge.getPlugin("RunSubscriptionManager") != null));
    System.out.println("host: WebView loaded " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
    for (String url : AppHost.pixels()) System.out.println("host: pixel server got " + url);
  }
}

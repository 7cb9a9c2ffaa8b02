/*
 * Checks the app's process-level pixels and MainActivity's start. A cold start sends OpenApp,
 * ClientInfo goes out only once, and the activity registers both plugins and loads the local
 * server. AppBackground and AppForeground follow stop and restart, with a 700 ms delay before
 * background counts. Time is driven by idling the main looper by exact milliseconds.
 */
package ceo.run.solo;

import static ceo.run.solo.AppHost.count;
import static ceo.run.solo.AppHost.pixel;
import static ceo.run.solo.AppHost.pixels;
import static ceo.run.solo.AppHost.sentSince;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import ceo.run.solo.pixel.RunPixelTracker;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  // Jobs 1 and 2: the host creates RunPixelApplication and MainActivity from the manifest.
  @Test
  public void appStartSendsOpenAppOnceAndMainScreenLoadsTheServer() {
    // Searching from 0 also accepts an OpenApp recorded earlier in the same JVM, since the request
    // record outlives each test's application.
    pixel(0, "eventSubType=OpenApp", "subId=cold_start");
    // ClientInfo goes out once per process, however often it is asked for.
    RunPixelTracker.trackClientInfo(RuntimeEnvironment.getApplication());
    // Counted over the whole record, so exactly one base pixel means the extra trackClientInfo
    // call sent nothing.
    assertEquals(1, count(sentSince(0), "subId=base"));

    Bridge bridge = AppHost.start("144.0.0.0").get().getBridge();
    assertNotNull(bridge.getPlugin("RunPixel"));
    assertNotNull(bridge.getPlugin("RunSubscriptionManager"));
    assertEquals("http://localhost:8080", shadowOf(bridge.getWebView()).getLastLoadedUrl());
  }

  // Job 3: only a real return from background counts, and background only after 700 ms.
  @Test
  public void foregroundAndBackgroundFollowTheLastActivity() {
    ActivityController<MainActivity> screen = AppHost.start("144.0.0.0");
    // The first resume after launch is not a return from background, so no AppForeground goes out.
    assertEquals(0, count(sentSince(0), "eventSubType=AppForeground"));

    int from = pixels().size();
    screen.pause().stop();
    // 699 ms is one short of the delay, so nothing is sent yet; the next single millisecond
    // crosses it.
    ShadowLooper.idleMainLooper(699, MILLISECONDS);
    assertEquals(0, count(sentSince(from), "eventSubType=AppBackground"));
    ShadowLooper.idleMainLooper(1, MILLISECONDS);
    pixel(from, "eventSubType=AppBackground");
    screen.restart();
    pixel(from, "eventSubType=AppForeground");

    from = pixels().size();
    // A stop followed by a restart within 500 ms cancels the pending background.
    // "eventSubType=App" matches both AppBackground and AppForeground, so neither may appear even
    // a second later.
    screen.stop();
    ShadowLooper.idleMainLooper(500, MILLISECONDS);
    screen.restart();
    ShadowLooper.idleMainLooper(1000, MILLISECONDS);
    assertEquals(0, count(sentSince(from), "eventSubType=App"));
  }
}

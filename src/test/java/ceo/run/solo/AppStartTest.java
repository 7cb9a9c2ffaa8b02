package ceo.run.solo;

import static ceo.run.solo.AppHost.pixel;
import static ceo.run.solo.AppHost.pixels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import ceo.run.solo.pixel.RunPixelTracker;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  // Jobs 1 and 2: the host creates RunPixelApplication and MainActivity from the manifest.
  @Test
  public void appStartSendsOpenAppOnceAndMainScreenLoadsTheServer() {
    pixel(0, "eventSubType=OpenApp", "subId=cold_start");
    pixel(0, "eventSubType=ClientInfo", "subId=base");
    // ClientInfo goes out once per process, however often it is asked for; the single worker
    // sends in order, so once the next pixel is seen no second ClientInfo is on its way.
    RunPixelTracker.trackClientInfo(RuntimeEnvironment.getApplication());
    RunPixelTracker.track(RuntimeEnvironment.getApplication(), "Lifecycle", "ScreenView", "View", "after_client_info", "");
    pixel(0, "subId=after_client_info");
    assertEquals(1, pixels().stream().filter(u -> u.contains("subId=base")).count());

    Bridge bridge = AppHost.start("144.0.0.0").getBridge();
    assertNotNull(bridge.getPlugin("RunPixel"));
    assertNotNull(bridge.getPlugin("RunSubscriptionManager"));
    assertEquals("http://localhost:8080", shadowOf(bridge.getWebView()).getLastLoadedUrl());
  }
}

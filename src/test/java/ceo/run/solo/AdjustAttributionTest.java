/*
 * Delivers an attribution and then an adid through Adjust's deliver methods and checks where the
 * app puts them. The attribution's fields turn up as query parameters of pixels tracked
 * afterwards. A blank campaign drops only campaign_name. A delivered adid is both reported in a
 * ClientInfo pixel and stored where RunDeviceIdentity reads it.
 */
package ceo.run.solo;

import static ceo.run.solo.AppHost.pixel;
import static ceo.run.solo.AppHost.pixels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import ceo.run.solo.pixel.RunDeviceIdentity;
import ceo.run.solo.pixel.RunPixelTracker;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: the Adjust stand-in plays the service and hands the app what it learns. */
@RunWith(RobolectricTestRunner.class)
public class AdjustAttributionTest {

  @Test
  public void attributionAndAdidReachStorageAndLaterPixels() {
    Context app = RuntimeEnvironment.getApplication();
    // from marks where this test's requests begin, because the server's record is shared with
    // earlier tests and the app's own start-up pixels.
    int from = pixels().size();
    AdjustAttribution attribution = new AdjustAttribution();
    attribution.adid = "adid-1";
    attribution.trackerToken = "tok";
    attribution.trackerName = "tracker";
    attribution.clickLabel = "label";
    attribution.network = "net";
    attribution.campaign = "camp";
    attribution.adgroup = "group";
    attribution.creative = "creative";
    Adjust.deliverAttribution(attribution);
    // Each attribution field goes out under its own query name, e.g. network as network_name and
    // clickLabel as adjustLabel.
    Map<String, String> expected = Map.of("adjustADID", "adid-1", "adjustTrackerToken", "tok", "adjustTrackerName", "tracker",
      "adjustLabel", "label", "network_name", "net", "campaign_name", "camp", "adgroup_name", "group", "creative_name", "creative");
    // The values are read from a fresh ScreenView pixel, which shows that the delivery reached
    // what later pixels are built from.
    Uri next = Uri.parse(track(app, from, "after_attribution"));
    expected.forEach((key, value) -> assertEquals(key, value, next.getQueryParameter(key)));

    // A campaign of a single space counts as blank, so the next pixel leaves campaign_name out
    // while network_name still comes from the same attribution.
    attribution.campaign = " ";
    Adjust.deliverAttribution(attribution);
    Uri later = Uri.parse(track(app, from, "after_blank_campaign"));
    assertNull(later.getQueryParameter("campaign_name"));
    assertEquals("net", later.getQueryParameter("network_name"));

    Adjust.deliverAdid("adid-2");
    // The adid is checked two ways: as a ClientInfo pixel with subId adjust_adid, and as the value
    // RunDeviceIdentity reads back afterwards.
    pixel(from, "eventSubType=ClientInfo", "subId=adjust_adid");
    assertEquals("adid-2", RunDeviceIdentity.adjustAdId(app));
  }

  /**
   * Both calls share the same from, and pixel returns the first match after it, so each call needs
   * a distinct subId or it would find the earlier pixel.
   */
  private static String track(Context app, int from, String subId) {
    RunPixelTracker.track(app, "Lifecycle", "ScreenView", "View", subId, "");
    return pixel(from, "subId=" + subId);
  }
}

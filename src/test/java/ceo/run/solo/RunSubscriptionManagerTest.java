/*
 * Calls openGooglePlaySubscription through the bridge and checks both the answer and the activity
 * it starts. With no Play Store activity installed, the call rejects with NO_PLAY_STORE and starts
 * nothing. Once a com.android.vending activity handling https VIEW intents is registered, the call
 * opens the subscriptions page, adding sku when a productId is given. A missing or foreign
 * packageName rejects without starting anything.
 */
package ceo.run.solo;

import static ceo.run.solo.AppHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 11: the Play Store's subscription page, opened from the web layer. */
@RunWith(RobolectricTestRunner.class)
public class RunSubscriptionManagerTest {
  private static final String OPEN = "openGooglePlaySubscription";

  @Test
  public void opensThePlayStoreSubscriptionPageForThisApp() throws Exception {
    MainActivity activity = AppHost.start("144.0.0.0").get();
    ShadowActivity screen = shadowOf(activity);
    // Left without its closing brace so that each call can append more fields before closing it.
    String thisApp = "{\"packageName\":\"ceo.run.coder\"";
    assertTrue(call(activity, "RunSubscriptionManager", OPEN, thisApp + "}").contains("\"code\":\"NO_PLAY_STORE\""));
    assertNull(screen.getNextStartedActivity());

    ComponentName playStore = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
    // The activity is registered together with an https VIEW filter in the default category, the
    // kind of intent the call sends to the Play Store package.
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(playStore);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("https");
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(playStore, filter);

    // The productId is trimmed, so " pro_monthly " becomes sku=pro_monthly, and the scope reported
    // is specific.
    String specific = call(activity, "RunSubscriptionManager", OPEN, thisApp + ",\"productId\":\" pro_monthly \"}");
    assertTrue(specific.contains("\"data\":{\"ok\":true,\"scope\":\"specific\"}"));
    Intent started = screen.getNextStartedActivity();
    assertEquals("com.android.vending", started.getPackage());
    assertEquals("https://play.google.com/store/account/subscriptions?package=ceo.run.coder&sku=pro_monthly", started.getDataString());

    // Without a productId the URL ends at package, and the scope is general.
    assertTrue(call(activity, "RunSubscriptionManager", OPEN, thisApp + "}").contains("\"data\":{\"ok\":true,\"scope\":\"general\"}"));
    assertEquals("https://play.google.com/store/account/subscriptions?package=ceo.run.coder", screen.getNextStartedActivity().getDataString());

    assertTrue(call(activity, "RunSubscriptionManager", OPEN, "{\"productId\":\"pro_monthly\"}").contains("\"code\":\"MISSING_TARGET\""));
    // A packageName other than ceo.run.coder gives PACKAGE_MISMATCH, and a missing one gives
    // MISSING_TARGET even when a productId is present; neither starts an activity.
    assertTrue(call(activity, "RunSubscriptionManager", OPEN, "{\"packageName\":\"com.example.other\"}").contains("\"code\":\"PACKAGE_MISMATCH\""));
    assertNull(screen.getNextStartedActivity());
  }
}

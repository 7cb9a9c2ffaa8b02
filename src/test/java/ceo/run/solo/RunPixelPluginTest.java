/*
 * Drives the RunPixel plugin through AppHost.call as the page would, then reads the requests the
 * in-process server recorded. Each test starts MainActivity with a fixed ANDROID_ID and first
 * waits out the start-up pixels, so its own counts begin from a settled record. Covered here are
 * track's endpoint, parameter order and length cap, trackScreenView, identity replacement,
 * setUserId, and which ids getAdjustDeviceIds returns.
 */
package ceo.run.solo;

import static ceo.run.solo.AppHost.call;
import static ceo.run.solo.AppHost.pixel;
import static ceo.run.solo.AppHost.pixels;
import static ceo.run.solo.AppHost.sentSince;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.Settings;

import ceo.run.solo.pixel.RunDeviceIdentity;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The RunPixel plugin as the web layer calls it through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class RunPixelPluginTest {
  private static final String ANDROID_ID = "5e6f7a8b9c0d1e2f";
  private MainActivity activity;

  @Before
  public void startApp() {
    activity = AppHost.start("144.0.0.0").get();
    // Later pixels read this ANDROID_ID, and both the uuid and android_id parameters checked below
    // derive from it.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    // The app's start-up pixels are out before a test counts its own.
    sentSince(0);
  }

  // Jobs 4 and 5.
  @Test
  public void trackSendsOneGetWithItsParamsInOrderAndOnlyNonEmptyDetails() throws Exception {
    int from = pixels().size();
    // Only eventType, eventSubType and eventAction are given; subId still goes out, as an empty
    // value.
    String answer = call(activity, "RunPixel", "track", "{\"eventType\":\"Funnel\",\"eventSubType\":\"Signup\",\"eventAction\":\"Submit\"}");
    assertTrue(answer.contains("\"success\":true"));
    List<String> sent = sentSince(from);
    assertEquals(1, sent.size());

    Uri uri = Uri.parse(sent.get(0));
    // With the query cleared, what is left must be exactly the beacon's pixel.jpg address.
    assertEquals("https://beacon.example/pixel.jpg", uri.buildUpon().clearQuery().build().toString());
    List<String> names = new ArrayList<>(uri.getQueryParameterNames());
    // The first fifteen parameters always come in this fixed order; whatever follows them is an
    // optional detail.
    assertEquals(List.of("eventType", "eventSubType", "eventAction", "subId", "Source", "project", "server_id", "os",
      "surface", "emitter", "release_channel", "channel", "uuid", "eventTs", "version"), names.subList(0, 15));
    assertEquals("Signup", uri.getQueryParameter("eventSubType"));
    assertEquals("", uri.getQueryParameter("subId"));
    assertEquals("native_public_saas", uri.getQueryParameter("Source"));
    assertEquals("official_apk", uri.getQueryParameter("channel"));
    // uuid is the first 32 of the 64 hex digits of SHA-256 over the seed prefix, the id kind
    // androidId and the ANDROID_ID itself.
    assertEquals(sha256Hex("run.pixel.uuid.android.v2:androidId:" + ANDROID_ID).substring(0, 32), uri.getQueryParameter("uuid"));
    assertEquals(ANDROID_ID, uri.getQueryParameter("android_id"));
    // Every parameter after the fixed fifteen must carry a value, so an empty detail is dropped
    // rather than sent as name=.
    for (String detail : names.subList(15, names.size())) assertFalse(detail, uri.getQueryParameter(detail).isEmpty());
    assertFalse(names.contains("adjustTrackerToken"));

    // Past 4096 characters nothing is sent.
    from = pixels().size();
    // 4000 x's plus the fixed parameters push the URL past 4096 characters, and then nothing at
    // all goes out rather than a shortened pixel.
    call(activity, "RunPixel", "track", "{\"eventType\":\"Big\",\"subId\":\"" + "x".repeat(4000) + "\"}");
    assertTrue(sentSince(from).isEmpty());
  }

  // Job 6.
  @Test
  public void trackScreenViewSendsTheScreenAsSubId() throws Exception {
    int from = pixels().size();
    call(activity, "RunPixel", "trackScreenView", "{\"screen\":\"settings\"}");
    // The leading ? and trailing & pin these four as the first parameters, in this order, with the
    // screen name as the subId.
    pixel(from, "?eventType=Lifecycle&eventSubType=ScreenView&eventAction=View&subId=settings&");
  }

  // Job 7.
  @Test
  public void setIdentityReplacesAllThreeValuesOfLaterPixels() throws Exception {
    int from = pixels().size();
    call(activity, "RunPixel", "setIdentity", "{\"accountIdHash\":\"h1\",\"identityKey\":\"k1\",\"loginMethod\":\"google\"}");
    call(activity, "RunPixel", "track", "{\"eventType\":\"First\"}");
    // The three identity parameters sit next to each other in this order, with & on both sides.
    assertTrue(pixel(from, "eventType=First").contains("&account_id_hash=h1&identity_key=k1&login_method=google&"));

    // A second setIdentity replaces the whole set rather than merging with it: the fields it omits
    // vanish from later pixels.
    call(activity, "RunPixel", "setIdentity", "{\"identityKey\":\"k2\"}");
    call(activity, "RunPixel", "track", "{\"eventType\":\"Second\"}");
    String second = pixel(from, "eventType=Second");
    assertTrue(second.contains("&identity_key=k2&"));
    assertFalse(second.contains("account_id_hash") || second.contains("login_method"));
  }

  // Job 8.
  @Test
  public void setUserIdResolves() throws Exception {
    assertTrue(call(activity, "RunPixel", "setUserId", "{\"userId\":\"u1\"}").contains("\"success\":true"));
  }

  // Job 9: the advertising id once prefetched, ANDROID_ID, and the Adjust adid once stored.
  @Test
  public void getAdjustDeviceIdsLeavesOutBlankIds() throws Exception {
    // gpsAdId reads empty until the prefetch finishes, so await polls it until it is non-empty and
    // the probe reads it again to return the value.
    String gpsAdid = AppHost.await(() -> RunDeviceIdentity.gpsAdId(activity).isEmpty() ? null : RunDeviceIdentity.gpsAdId(activity));
    JSObject ids = answerData(call(activity, "RunPixel", "getAdjustDeviceIds", "{}"));
    assertEquals(gpsAdid, ids.getString("gpsAdid"));
    assertEquals(ANDROID_ID, ids.getString("androidId"));
    // No Adjust adid is stored yet, so the key is left out rather than sent blank.
    assertFalse(ids.has("adid"));

    // Stored directly, without going through Adjust, to show that the plugin answers from the
    // stored value.
    RunDeviceIdentity.storeAdjustAdId(activity, "adid-9");
    assertEquals("adid-9", answerData(call(activity, "RunPixel", "getAdjustDeviceIds", "{}")).getString("adid"));
  }

  private static JSObject answerData(String js) throws Exception {
    // The answer script wraps one JSON object in a call's parentheses. The text between the first
    // ( and the last ) is parsed, and its data member is taken.
    return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSObject("data");
  }

  private static String sha256Hex(String input) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Each byte becomes two lower-case hex digits, so the 32-byte digest gives 64 characters.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
    return hex.toString();
  }
}

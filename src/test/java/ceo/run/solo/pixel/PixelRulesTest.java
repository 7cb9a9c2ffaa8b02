/*
 * Checks the rules pixels are built on. RunInstallSource keeps google_play only when the installer
 * is com.android.vending and otherwise reports sideload, while other channels pass through.
 * RunDeviceIdentity rejects blank, all-zero or dash-only identifiers. The uuid depends on the
 * identifier's kind and stays the same across calls when ANDROID_ID is unusable.
 */
package ceo.run.solo.pixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import ceo.run.solo.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the pixel rests on: the reported channel and the device's uuid. */
@RunWith(RobolectricTestRunner.class)
public class PixelRulesTest {

  @Test
  public void googlePlayChannelNeedsThePlayInstaller() {
    assertEquals("sideload", RunInstallSource.resolve("google_play", null));
    assertEquals("google_play", RunInstallSource.resolve("google_play", "com.android.vending"));
    assertEquals("official_apk", RunInstallSource.resolve("official_apk", null));
  }

  @Test
  public void blankAndAllZeroIdentifiersAreNotUsable() {
    assertFalse(RunDeviceIdentity.isUsableIdentifier(null));
    assertFalse(RunDeviceIdentity.isUsableIdentifier(" "));
    // Zeros separated by dashes count as all-zero, and dashes alone are rejected too; a single
    // non-zero digit, as in 00-0a, makes an identifier usable.
    assertFalse(RunDeviceIdentity.isUsableIdentifier("0000-0000"));
    assertFalse(RunDeviceIdentity.isUsableIdentifier("--"));
    assertTrue(RunDeviceIdentity.isUsableIdentifier("00-0a"));
  }

  @Test
  public void uuidHashesTheKindAndKeepsItsSeedWithoutAndroidId() {
    // The kind is part of what is hashed, so the same identifier gives different uuids as
    // androidId and as gpsAdid.
    assertNotEquals(RunDeviceIdentity.uuid32FromIdentifier("androidId", "abc"), RunDeviceIdentity.uuid32FromIdentifier("gpsAdid", "abc"));

    // The app's start-up pixels read the uuid too; they are out before ANDROID_ID changes.
    AppHost.sentSince(0);
    Context app = RuntimeEnvironment.getApplication();
    // An all-zero ANDROID_ID can't be used, so the uuid comes from elsewhere; the two calls
    // agreeing shows that value is kept rather than made anew.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000000");
    String uuid = RunDeviceIdentity.uuid(app);
    assertTrue(uuid.matches("[0-9a-f]{32}"));
    assertEquals(uuid, RunDeviceIdentity.uuid(app));
  }
}

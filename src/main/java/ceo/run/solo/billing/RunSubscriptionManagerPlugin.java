/*
 * Capacitor plugin with one call that opens Google Play's subscription management page in the Play
 * Store app. It checks the requested package against the installed one, builds the URL and
 * confirms an activity can handle it. It then launches that activity and resolves with the scope.
 * Each failed step rejects with its own error code.
 */
package ceo.run.solo.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RunSubscriptionManager")
public class RunSubscriptionManagerPlugin extends Plugin {
  // Opens the Play Store subscription page for this app, or for one product if productId is given
  @PluginMethod
  public void openGooglePlaySubscription(PluginCall call) {
    // Absent arguments default to empty strings, and whitespace-only values become empty after
    // trim.
    String productId = call.getString("productId", "").trim();
    String packageName = call.getString("packageName", "").trim();
    String installedPackage = getContext().getPackageName();
    if (packageName.isEmpty()) {
      call.reject("missing Google Play subscription target", "MISSING_TARGET");
      return;
    }
    // Only the running app's own package is accepted, so the page always concerns this app.
    if (!installedPackage.equals(packageName)) {
      call.reject("subscription package does not match installed app", "PACKAGE_MISMATCH");
      return;
    }

    Uri.Builder uri = new Uri.Builder()
      .scheme("https")
      .authority("play.google.com")
      .path("store/account/subscriptions")
      .appendQueryParameter("package", installedPackage);
    // Without a productId only the package parameter is set, and Play shows all of the app's
    // subscriptions.
    if (!productId.isEmpty()) uri.appendQueryParameter("sku", productId);

    // Pinned to the Play Store package so that a browser cannot take the intent.
    Intent intent = new Intent(Intent.ACTION_VIEW, uri.build()).setPackage("com.android.vending");
    Activity activity = getActivity();
    if (activity == null) {
      call.reject("subscription management has no active Activity", "NO_ACTIVITY");
      return;
    }
    // A null result means no installed activity in that package can handle the URL.
    if (intent.resolveActivity(activity.getPackageManager()) == null) {
      call.reject("Google Play Store is not available", "NO_PLAY_STORE");
      return;
    }
    try {
      activity.startActivity(intent);
    } catch (SecurityException error) {
      call.reject("Google Play subscription management is blocked", "START_FORBIDDEN", error);
      return;
    } catch (RuntimeException error) {
      call.reject("Google Play subscription management failed to start", "START_FAILED", error);
      return;
    }

    JSObject result = new JSObject();
    result.put("ok", true);
    // "general" when no productId was given, "specific" otherwise.
    result.put("scope", productId.isEmpty() ? "general" : "specific");
    call.resolve(result);
  }
}

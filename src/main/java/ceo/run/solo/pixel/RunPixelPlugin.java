/*
 * A Capacitor plugin registered as "RunPixel" that lets the web layer set the identity, send
 * events through RunPixelTracker, and read device IDs. Missing string arguments default to "", and
 * every method resolves the call without rejecting it.
 */
package ceo.run.solo.pixel;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RunPixel")
public class RunPixelPlugin extends Plugin {
    /**
     * Resolves immediately and reads no arguments.
     */
    @PluginMethod
    public void setUserId(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void setIdentity(PluginCall call) {
        RunPixelConfig.setIdentity(
                call.getString("accountIdHash", ""),
                call.getString("identityKey", ""),
                call.getString("loginMethod", ""));
        call.resolve();
    }

    @PluginMethod
    public void track(PluginCall call) {
        String eventType = call.getString("eventType", "");
        String eventSubType = call.getString("eventSubType", "");
        String eventAction = call.getString("eventAction", "");
        String subId = call.getString("subId", "");
        String source = call.getString("source", "");
        RunPixelTracker.track(getContext(), eventType, eventSubType, eventAction, subId, source);
        call.resolve();
    }

    @PluginMethod
    public void trackScreenView(PluginCall call) {
        // A screen view is sent as a Lifecycle/ScreenView/View event, with the screen name in the
        // subId slot.
        String screen = call.getString("screen", "");
        RunPixelTracker.track(getContext(), "Lifecycle", "ScreenView", "View", screen, "");
        call.resolve();
    }

    /**
     * Blank IDs are left out of the result, so JS sees the key missing rather than empty. gpsAdid
     * stays absent until the background prefetch finishes.
     */
    @PluginMethod
    public void getAdjustDeviceIds(PluginCall call) {
        JSObject result = new JSObject();
        putIfPresent(result, "gpsAdid", RunDeviceIdentity.gpsAdId(getContext()));
        putIfPresent(result, "androidId", RunDeviceIdentity.androidId(getContext()));
        putIfPresent(result, "adid", RunDeviceIdentity.adjustAdId(getContext()));
        call.resolve(result);
    }

    private void putIfPresent(JSObject result, String key, String value) {
        String safe = value == null ? "" : value.trim();
        if (!safe.isEmpty()) result.put(key, safe);
    }
}

// Stand-in for the Adjust SDK's config (see Adjust): it keeps the listener the app sets.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
  public static final String ENVIRONMENT_SANDBOX = "sandbox";
  public static final String ENVIRONMENT_PRODUCTION = "production";

  OnAttributionChangedListener onAttributionChangedListener;

  /**
   * The context, app token and environment are ignored here, unlike the SDK's AdjustConfig, which
   * keeps them.
   */
  public AdjustConfig(Context context, String appToken, String environment) {}

  public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
    onAttributionChangedListener = listener;
  }
}

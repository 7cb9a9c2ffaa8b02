// Stand-in for Google Play services' advertising-id client, an ad service that is not part of this
// app (stubs/, on the test and start class path only). Like a device's service, it answers one
// random id, made once per process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public final class AdvertisingIdClient {
  private static final String ID = UUID.randomUUID().toString();

  private AdvertisingIdClient() {}

  /**
   * Never throws here, unlike Play services, whose call can throw when the service is unavailable.
   */
  public static Info getAdvertisingIdInfo(Context context) {
    return new Info(ID);
  }

  public static final class Info {
    private final String id;

    Info(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }
}

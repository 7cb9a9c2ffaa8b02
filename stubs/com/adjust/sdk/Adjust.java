// Stand-in for the Adjust SDK, an ad-attribution service that is not part of this app (stubs/, on
// the test and start class path only). It keeps the config that initSdk gets; the service's part (a
// test, or the start) hands it an attribution or the device's adid with deliverAttribution and
// deliverAdid.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public final class Adjust {
  private static AdjustConfig config;
  private static String adid;
  private static final List<OnAdidReadListener> adidReaders = new ArrayList<>();

  private Adjust() {}

  /**
   * Here initSdk only keeps the config; the SDK's initSdk also starts tracking and talks to
   * Adjust's servers.
   */
  public static synchronized void initSdk(AdjustConfig adjustConfig) {
    config = adjustConfig;
  }

  /** Answers at once when the adid is known, else once the service delivers it. */
  public static void getAdid(OnAdidReadListener listener) {
    String known;
    synchronized (Adjust.class) {
      known = adid;
      if (known == null) adidReaders.add(listener);
    }
    if (known != null) listener.onAdidRead(known);
  }

  /** The service's part: a new attribution, handed to the listener of the config given to initSdk. */
  public static void deliverAttribution(AdjustAttribution attribution) {
    OnAttributionChangedListener listener;
    synchronized (Adjust.class) {
      listener = config == null ? null : config.onAttributionChangedListener;
    }
    if (listener != null) listener.onAttributionChanged(attribution);
  }

  /** The service's part: the adid becomes known, and every waiting reader gets it. */
  public static void deliverAdid(String deviceAdid) {
    List<OnAdidReadListener> readers;
    synchronized (Adjust.class) {
      adid = deviceAdid;
      readers = new ArrayList<>(adidReaders);
      adidReaders.clear();
    }
    for (OnAdidReadListener reader : readers) reader.onAdidRead(deviceAdid);
  }
}

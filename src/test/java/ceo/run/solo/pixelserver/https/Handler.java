/*
 * Records and answers https requests without touching the network. openConnection returns an
 * HttpURLConnection whose connect adds the URL to a shared list once, and whose answer is always
 * 200 with an empty body. requests() creates that list on first use and keeps it in the system
 * properties.
 */
package ceo.run.solo.pixelserver.https;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The pixel server's part, in-process: surefire's -Djava.protocol.handler.pkgs makes this the
 * https handler, so each https request is recorded and answered 200 and none leaves the machine.
 * The record lives in the system properties, which every class loader (Robolectric's too) shares.
 */
public class Handler extends URLStreamHandler {

  @SuppressWarnings("unchecked")
  public static List<String> requests() {
    // Properties' computeIfAbsent creates the list only once even when several threads ask at the
    // same time, and the copy-on-write list lets tests iterate while the tracker adds to it.
    return (List<String>) System.getProperties().computeIfAbsent("pixelserver.requests", k -> new CopyOnWriteArrayList<String>());
  }

  @Override
  protected URLConnection openConnection(URL url) {
    return new HttpURLConnection(url) {
      @Override
      public void connect() {
        // The connected flag means repeated connect, getResponseCode or getInputStream calls on
        // one connection record its URL only once.
        if (!connected) requests().add(url.toString());
        connected = true;
      }

      @Override
      public int getResponseCode() {
        connect();
        return 200;
      }

      @Override
      public InputStream getInputStream() {
        connect();
        return new ByteArrayInputStream(new byte[0]);
      }

      @Override
      public boolean usingProxy() {
        return false;
      }

      @Override
      public void disconnect() {}
    };
  }
}

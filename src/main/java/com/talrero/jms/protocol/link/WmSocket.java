package com.talrero.jms.protocol.link;

import java.io.IOException;
import java.net.Socket;

/**
 * Fallback socket factory for when WmSocket4 is unusable; not instantiable.
 */
public class WmSocket {

  private WmSocket() {
  }

  /** Creates a connected socket; the timeout is not used. */
  public static Socket createInstance(String host, int port, int timeout) throws IOException {
    return new Socket(host,port);
  }

}

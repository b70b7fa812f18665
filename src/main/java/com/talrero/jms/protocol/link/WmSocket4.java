package com.talrero.jms.protocol.link;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Socket factory that honours the connect timeout; not instantiable.
 */
public class WmSocket4 {

  private WmSocket4() {
  }

  /** Creates a socket connected within timeout milliseconds (0 waits without limit). */
  public static Socket createInstance(String host, int port, int timeout) throws IOException {
    Socket sock = new Socket();
    sock.connect(new InetSocketAddress(host, port), timeout);
    return sock;
  }

}

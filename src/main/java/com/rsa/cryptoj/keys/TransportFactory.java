/*
 * Picks a ByteTransform for a CMP server configuration by its class: TCP configurations get
 * TcpTransport and HTTP ones HttpTransport, while any other type, null included, throws
 * IllegalArgumentException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.cmp.CMPServerConfig;
import com.rsa.jsafe.cert.cmp.HttpCMPServerConfig;
import com.rsa.jsafe.cert.cmp.TcpCMPServerConfig;

class TransportFactory
{
  public static ByteTransform createTransport(CMPServerConfig config)
  {
    if ((config instanceof TcpCMPServerConfig)) {
      return new TcpTransport((TcpCMPServerConfig)config);
    }
    if ((config instanceof HttpCMPServerConfig)) {
      return new HttpTransport((HttpCMPServerConfig)config);
    }
    throw new IllegalArgumentException("Unsupported server configuration");
  }
}

package com.lanravex.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's VPN interface (TUN), which Robolectric does not have: a shadow of
 * VpnService.Builder that records the address and route and whose establish() hands the service
 * one end of a connected pair of loopback datagram channels (one write = one packet, like a TUN).
 * A test reads and writes raw IPv4 packets on {@link #peer}.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
  public static String address;
  public static String route;
  public static DatagramChannel peer;
  /** Held so that the garbage collector's cleaner never closes the service's end. */
  private static DatagramChannel app;

  @RealObject private VpnService.Builder real;

  @Implementation
  protected VpnService.Builder addAddress(String ip, int prefix) {
    address = ip + "/" + prefix;
    return real;
  }

  @Implementation
  protected VpnService.Builder addRoute(String ip, int prefix) {
    route = ip + "/" + prefix;
    return real;
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws Exception {
    InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    app = DatagramChannel.open().bind(loopback);
    peer = DatagramChannel.open().bind(loopback);
    peer.connect(app.getLocalAddress());
    app.connect(peer.getLocalAddress());
    Field fd = app.getClass().getDeclaredField("fd");
    fd.setAccessible(true);
    return new ParcelFileDescriptor((FileDescriptor) fd.get(app));
  }
}

/*
 * Runs one VPN connection at a time: onStartCommand first ends any previous connection through
 * halt, then a worker thread parses the saved profile, logs in through VpnSession and retries
 * every 3 s after network drops. The first successful login builds the TUN interface and starts a
 * reader thread. fromTun turns outgoing IPv4 packets into Ethernet frames, finding MACs by ARP,
 * while the worker passes each hub frame to fromHub, which answers ARP and writes IPv4 payloads
 * back to the interface. The static fields publish status to the screens, and the worker field
 * doubles as a cancel token that work and fail compare with their own thread.
 */
package com.lanravex.app;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.lanravex.core.VpnProfile;
import com.lanravex.core.VpnSession;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** خدمة الـ VPN: تدخل على سيرفر SoftEther وتوصّل باكتات الموبايل بالـ Hub كـ Ethernet frames. */
public final class PrVpnService extends VpnService {
  enum State { CONNECTING, CONNECTED, RECONNECTING }

  /**
   * Status read from other threads and by the screens: activeId is the running connection, and
   * failedId and message hold the last refusal or retry text.
   */
  static volatile String activeId;
  static volatile String failedId;
  static volatile String message = "";
  static volatile State state = State.CONNECTING;

  private static final byte[] BROADCAST = {-1, -1, -1, -1, -1, -1};

  /**
   * The current worker; halt sets it to null, and work and fail treat any mismatch with their own
   * thread as having been cancelled.
   */
  private volatile Thread worker;
  private volatile VpnSession session;
  private volatile ParcelFileDescriptor tun;
  private FileOutputStream tunOut;
  /**
   * Maps an IPv4 address to the MAC learned from ARP frames on the hub; waiting holds at most one
   * packet per address until its ARP reply arrives, and a newer packet replaces the older one.
   */
  private final Map<Integer, byte[]> macs = new ConcurrentHashMap<>();
  private final Map<Integer, byte[]> waiting = new ConcurrentHashMap<>();
  private byte[] mac;
  private int ip;
  private int mask;

  static void start(Context ctx, String id) {
    ctx.startService(new Intent(ctx, PrVpnService.class).setAction("start").putExtra("id", id));
  }

  static void stop(Context ctx) {
    ctx.startService(new Intent(ctx, PrVpnService.class).setAction("stop"));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AppLog.init(this);
    // Halting first means a new start or a stop ends the previous worker, session and interface
    // before anything else; any action other than start is handled as a stop.
    halt();
    if ("start".equals(intent.getAction())) {
      String id = intent.getStringExtra("id");
      activeId = id;
      failedId = null;
      message = "";
      state = State.CONNECTING;
      new Connections(this).setLast(id);
      worker = new Thread(() -> work(id), "vpn");
      worker.start();
    } else {
      activeId = null;
      new Connections(this).setLast(null);
      AppLog.add("stopped");
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    halt();
    super.onDestroy();
  }

  private synchronized void halt() {
    Thread w = worker;
    worker = null;
    if (w != null) {
      // The interrupt cuts short the 3 s retry sleep, and closing the session fails a blocked
      // receive, so the worker sees it was replaced and returns.
      w.interrupt();
    }
    if (session != null) {
      session.close();
    }
    if (tun != null) {
      try {
        tun.close();
      } catch (IOException ignored) {
      }
      tun = null;
    }
    macs.clear();
    waiting.clear();
  }

  private synchronized void fail(String id, String reason) {
    // A stale worker, already replaced by halt or a new start, returns without touching the
    // status, so it cannot overwrite the connection that followed it.
    if (worker != Thread.currentThread()) {
      return;
    }
    AppLog.add("refused: " + reason);
    failedId = id;
    message = reason;
    activeId = null;
    halt();
    stopSelf();
  }

  private void work(String id) {
    Thread me = Thread.currentThread();
    Connections store = new Connections(this);
    Connections.Item item = store.get(id);
    VpnProfile profile;
    try {
      profile = VpnProfile.parse(item.profile);
    } catch (VpnProfile.BadProfileException e) {
      fail(id, e.getMessage());
      return;
    }
    ip = toInt(item.ip);
    mask = toInt(item.mask);
    int prefix = Integer.bitCount(mask);
    byte[] machine = store.machineId();
    // A locally administered unicast MAC from the machine id.
    mac = Arrays.copyOf(machine, 6);
    // Clearing bit 0 of the first byte makes the address unicast and setting bit 1 marks it
    // locally administered, e.g. 0x01 becomes 0x02.
    mac[0] = (byte) ((mac[0] & 0xFE) | 0x02);
    while (worker == me) {
      try {
        AppLog.add("connecting to " + profile.host + ":" + profile.port + "/" + profile.hub);
        Socket socket = new Socket();
        // protect keeps this socket's own traffic out of the tunnel, so it must happen before
        // VpnSession connects it.
        protect(socket);
        VpnSession s = new VpnSession(profile, machine, socket);
        session = s;
        // halt may have run during the blocking connect and login, when this session was not yet
        // published, so the new one is closed here rather than left open.
        if (worker != me) {
          s.close();
          return;
        }
        if (tun == null) {
          ParcelFileDescriptor pfd = new Builder().addAddress(item.ip, prefix)
              .addRoute(toText(ip & mask), prefix).setSession(item.name).establish();
          if (pfd == null) {
            fail(id, "إذن الـ VPN مش موجود.");
            return;
          }
          tunOut = new FileOutputStream(pfd.getFileDescriptor());
          tun = pfd;
          new Thread(() -> fromTun(pfd), "tun").start();
        }
        state = State.CONNECTED;
        message = "";
        AppLog.add("connected");
        while (true) {
          fromHub(s.receive());
        }
      } catch (VpnSession.RefusedException e) {
        fail(id, e.getMessage());
        return;
      } catch (IOException e) {
        if (session != null) {
          session.close();
        }
        if (worker != me) {
          return;
        }
        AppLog.add("dropped: " + e.getMessage());
        // A drop after a working session shows as RECONNECTING with no text; a failure while still
        // connecting or retrying shows the retry message with the error.
        if (state == State.CONNECTED) {
          state = State.RECONNECTING;
          message = "";
        } else {
          message = "مش قادر أوصل للسيرفر (" + e.getMessage() + ")، بحاول تاني...";
        }
        try {
          Thread.sleep(3000);
        } catch (InterruptedException stopped) {
          return;
        }
      }
    }
  }

  /** IPv4 packets from the interface go out as Ethernet frames, after ARP when needed. */
  private void fromTun(ParcelFileDescriptor pfd) {
    FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
    byte[] buf = new byte[65536];
    try {
      for (int n = in.read(buf); n > 0 && tun == pfd; n = in.read(buf)) {
        // Only IPv4 packets (version nibble 4) holding at least a 20-byte header go on; the copy
        // is needed because buf is reused while the packet may sit in waiting.
        if (n >= 20 && (buf[0] & 0xF0) == 0x40) {
          toIp(Arrays.copyOf(buf, n));
        }
      }
    } catch (IOException ignored) {
    }
  }

  private void toIp(byte[] packet) {
    int dst = ByteBuffer.wrap(packet).getInt(16);
    byte[] to = dst == -1 || dst == (ip | ~mask) ? BROADCAST : macs.get(dst);
    if (to == null) {
      // With no known MAC, the packet is parked and an ARP request is broadcast; fromHub sends the
      // packet once the answer comes.
      waiting.put(dst, packet);
      arp(1, BROADCAST, dst);
    } else {
      send(to, 0x0800, packet);
    }
  }

  private void fromHub(byte[] f) throws IOException {
    if (f.length < 14) {
      return;
    }
    ByteBuffer b = ByteBuffer.wrap(f);
    int type = b.getShort(12) & 0xFFFF;
    // An ARP frame needs the 14 header bytes plus a 28-byte ARP body: sender MAC at 22, sender IP
    // at 28, opcode at 20 and target IP at 38. Every sender is learned, whether it asked or
    // answered.
    if (type == 0x0806 && f.length >= 42) {
      byte[] from = Arrays.copyOfRange(f, 22, 28);
      int fromIp = b.getInt(28);
      macs.put(fromIp, from);
      if (b.getShort(20) == 1 && b.getInt(38) == ip) {
        arp(2, from, fromIp);
      }
      byte[] packet = waiting.remove(fromIp);
      if (packet != null) {
        toIp(packet);
      }
    } else if (type == 0x0800 && (ByteBuffer.wrap(f, 0, 6).equals(ByteBuffer.wrap(mac))
        || ByteBuffer.wrap(f, 0, 6).equals(ByteBuffer.wrap(BROADCAST)))) {
      // Only IPv4 frames sent to our MAC or to broadcast reach the interface, minus their Ethernet
      // header; a write failure propagates to work as a drop.
      tunOut.write(f, 14, f.length - 14);
    }
  }

  private void arp(int op, byte[] to, int toIp) {
    // The body holds hardware type 1, protocol type IPv4, address lengths 6 and 4, the opcode, our
    // MAC and IP, the target MAC (zeros in a request) and the target IP.
    ByteBuffer a = ByteBuffer.allocate(28).putShort((short) 1).putShort((short) 0x0800)
        .put((byte) 6).put((byte) 4).putShort((short) op).put(mac).putInt(ip)
        .put(op == 1 ? new byte[6] : to).putInt(toIp);
    send(to, 0x0806, a.array());
  }

  private void send(byte[] to, int type, byte[] payload) {
    byte[] f = ByteBuffer.allocate(14 + payload.length).put(to).put(mac).putShort((short) type)
        .put(payload).array();
    // The session is read once, so a failure closes the session that was used even if work swaps
    // in a new one meanwhile; both the tun thread and the worker call this.
    VpnSession s = session;
    try {
      s.send(f, 0, f.length);
    } catch (IOException e) {
      // Closing wakes the reader, which reconnects.
      s.close();
    }
  }

  private static int toInt(String dotted) {
    int v = 0;
    for (String part : dotted.split("\\.")) {
      v = (v << 8) | Integer.parseInt(part);
    }
    return v;
  }

  private static String toText(int v) {
    return (v >>> 24) + "." + ((v >> 16) & 255) + "." + ((v >> 8) & 255) + "." + (v & 255);
  }
}

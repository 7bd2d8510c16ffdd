package com.lanravex.app;

import static com.lanravex.app.ScreensTest.click;
import static com.lanravex.app.ScreensTest.home;
import static com.lanravex.app.ScreensTest.saved;
import static com.lanravex.app.ScreensTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanravex.stubs.ShadowTunBuilder;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/** The tunnel against the real server that .ci/vpnserver runs, through the TUN stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class PrVpnServiceTest {
  final Application app = RuntimeEnvironment.getApplication();
  final Connections store = new Connections(app);
  ServiceController<PrVpnService> service;

  @Before
  public void reset() throws Exception {
    // Clears the service statics through ScreensTest, and clears the recorded address and route so
    // each test checks only its own.
    new ScreensTest().resetStatics();
    ShadowTunBuilder.address = null;
    ShadowTunBuilder.route = null;
  }

  @After
  public void stop() {
    if (service != null) {
      // Destroying runs onDestroy, whose halt stops the worker and closes the sockets before the
      // next test.
      service.destroy();
    }
  }

  /** Runs the intent the app handed the service, on one instance as the system does. */
  void runService() {
    Intent next = shadowOf(app).getNextStartedService();
    if (service == null) {
      // One instance is kept and reused, so a stop intent reaches the service whose worker it must
      // halt.
      service = Robolectric.buildService(PrVpnService.class, next).create();
    }
    service.withIntent(next).startCommand(0, 1);
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    boolean ok = false;
    // Polls up to 400 times at 50 ms, about 20 s, and fails if the condition never held.
    for (int i = 0; i < 400 && !(ok = done.getAsBoolean()); i++) {
      Thread.sleep(50);
    }
    assertTrue(ok);
  }

  static void tick() {
    // Advances the main looper so that UI updates posted in the meantime run before the screen is
    // read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
  }

  MainActivity connect(String profile) throws Exception {
    saved("office", profile);
    // A null prepare result means consent is already given, so Connect starts the service at once.
    ShadowVpnService.setPrepareResult(null);
    MainActivity m = home();
    click(m, "Connect");
    runService();
    return m;
  }

  static void assertPing() throws Exception {
    ByteBuffer p = ByteBuffer.allocate(28).put((byte) 0x45).put((byte) 0).putShort((short) 28)
        .putInt(0).put((byte) 64).put((byte) 1).putShort((short) 0)
        .putInt(0xC0A81E0A).putInt(0xC0A81E01).putLong(0x0800000000010001L);
    // The checksums are filled in once the bytes exist: the header's at offset 10 and the ICMP one
    // at 22.
    p.putShort(10, checksum(p.array(), 0, 20)).putShort(22, checksum(p.array(), 20, 8));
    // Non-blocking, so read returns 0 instead of stalling the polling loop.
    ShadowTunBuilder.peer.configureBlocking(false);
    ShadowTunBuilder.peer.write(p.flip());
    ByteBuffer in = ByteBuffer.allocate(2048);
    await(() -> {
      try {
        in.clear();
        // A match is an ICMP packet (byte 9) of type 0, an echo reply, with source and destination
        // swapped.
        return ShadowTunBuilder.peer.read(in) > 0 && in.get(9) == 1 && in.get(20) == 0
            && in.getInt(12) == 0xC0A81E01 && in.getInt(16) == 0xC0A81E0A;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
  }

  static short checksum(byte[] b, int off, int len) {
    int sum = 0;
    for (int i = off; i < off + len; i += 2) {
      // Sums big-endian 16-bit words; len must be even because b[i + 1] is read.
      sum += ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }
    // Carries are folded in twice and the result is inverted, e.g. a sum of 0x1FFFE folds to
    // 0xFFFF and yields 0.
    sum = (sum & 0xFFFF) + (sum >>> 16);
    return (short) ~(sum + (sum >>> 16));
  }

  @Test
  public void connectPingAndDisconnect() throws Exception {
    MainActivity m = connect("test");
    await(() -> PrVpnService.state == PrVpnService.State.CONNECTED);
    tick();
    assertTrue(shown(m).contains("متصل  192.168.30.10"));
    // The /24 comes from the mask's bit count and the route from ip & mask.
    assertEquals("192.168.30.10/24", ShadowTunBuilder.address);
    assertEquals("192.168.30.0/24", ShadowTunBuilder.route);
    assertPing();
    click(m, "Disconnect");
    runService();
    assertNull(PrVpnService.activeId);
    // Disconnecting also clears the last connection, which is what boot restarts from.
    assertEquals("", store.last());
    tick();
    assertTrue(shown(m).containsAll(java.util.List.of("غير متصل", "Connect")));
  }

  @Test
  public void connectWaitsForConsent() throws Exception {
    String id = saved("office", "test").id;
    MainActivity m = home();
    // The first round cancels and the second accepts; in neither round does the click start the
    // service before the answer.
    for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
      click(m, "Connect");
      assertNull(shadowOf(app).getNextStartedService());
      Intent ask = shadowOf(m).getNextStartedActivityForResult().intent;
      shadowOf(m).receiveResult(ask, result, null);
    }
    // Only the accepted round starts the service, and only once.
    assertEquals(id, shadowOf(app).getNextStartedService().getStringExtra("id"));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void reconnectsAfterTheServerDropsIt() throws Exception {
    MainActivity m = connect("test");
    await(() -> PrVpnService.state == PrVpnService.State.CONNECTED);
    // CSV rows of the hub's sessions: the fourth column is the user and the first is the session
    // name to disconnect.
    for (String line : vpncmd("SessionList").split("\n")) {
      String[] cols = line.split(",");
      if (cols.length > 3 && cols[3].equals("test")) {
        vpncmd("SessionDisconnect", cols[0]);
      }
    }
    await(() -> PrVpnService.state == PrVpnService.State.RECONNECTING);
    tick();
    assertTrue(shown(m).containsAll(java.util.List.of("الاتصال فصل، جاري إعادة الاتصال...", "Cancel")));
    await(() -> PrVpnService.state == PrVpnService.State.CONNECTED);
    // The ping passes again, through the interface kept from the first connection.
    assertPing();
  }

  static String vpncmd(String... cmd) throws Exception {
    ProcessBuilder pb = new ProcessBuilder("vpncmd", "127.0.0.1:5555", "/SERVER", "/HUB:TEST",
        "/CSV", "/CMD");
    pb.command().addAll(java.util.List.of(cmd));
    Process p = pb.redirectErrorStream(true).start();
    // The \A delimiter makes the whole output one token; with no output the result is an empty
    // string.
    try (Scanner out = new Scanner(p.getInputStream()).useDelimiter("\\A")) {
      return out.hasNext() ? out.next() : "";
    }
  }

  @Test
  public void refusedLoginShowsWhyInRed() throws Exception {
    MainActivity m = connect("wrong");
    await(() -> PrVpnService.activeId == null);
    // Error code 9 maps to the wrong username or password message, which the screen shows in red.
    assertEquals(store.findByName("office").id, PrVpnService.failedId);
    String why = "اسم المستخدم أو الباسورد غلط.";
    assertEquals(why, PrVpnService.message);
    tick();
    assertEquals(Ui.RED, ScreensTest.find(m, why).getCurrentTextColor());
  }

  @Test
  public void bootRestartsTheLastOneOnlyWithConsent() throws Exception {
    String id = saved("office", "test").id;
    store.setLast(id);
    Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
    app.sendBroadcast(boot);
    shadowOf(Looper.getMainLooper()).idle();
    // Without consent, the boot broadcast starts nothing.
    assertNull(shadowOf(app).getNextStartedService());
    ShadowVpnService.setPrepareResult(null);
    app.sendBroadcast(boot);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(id, shadowOf(app).getNextStartedService().getStringExtra("id"));
    // Stopping clears the last connection, so the third broadcast starts nothing even with
    // consent.
    PrVpnService.stop(app);
    runService();
    app.sendBroadcast(boot);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedService());
  }
}

/*
 * Logs in to a live SoftEther server with VpnSession, which login builds from a profile that
 * VpnProfile.parse reads from a test-resource .vpn file. It then checks that each auth type logs
 * in, the RefusedException message for refused logins, and an ARP exchange over send and receive.
 */
package com.lanravex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** Against the real SoftEther VPN server that .ci/vpnserver runs on 127.0.0.1:5555. */
public class VpnSessionTest {
    static final byte[] NAT_MAC = {0x5E, 0, 0, 0x30, 0, 1};

    /** A .vpn file from the test resources. */
    public static String vpn(String name) throws IOException {
        // The file is read from the classpath root as UTF-8; a missing resource leaves in null, so
        // readAllBytes throws.
        try (InputStream in = VpnSessionTest.class.getResourceAsStream("/" + name + ".vpn")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static VpnSession login(String text) throws Exception {
        return new VpnSession(VpnProfile.parse(text), new byte[20], new Socket());
    }

    @Test
    public void eachAuthTypeLogsIn() throws Exception {
        for (String name : new String[] {"test", "plain", "anon"}) {
            login(vpn(name)).close();
        }
    }

    @Test
    public void refusalsSayWhy() throws Exception {
        // Each row pairs a profile the server must refuse with the exact RefusedException message.
        String[][] cases = {
            {vpn("wrong"), "اسم المستخدم أو الباسورد غلط."},
            {vpn("test").replace("HubName TEST", "HubName NOPE"), "الـ Hub ده مش موجود على السيرفر."},
        };
        for (String[] c : cases) {
            try {
                login(c[0]);
                fail("logged in");
            } catch (VpnSession.RefusedException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }

    /** Both directions of the data channel, before and after 25 s of silence (keep-alives). */
    @Test
    public void arpIsAnsweredAlsoAfterIdling() throws Exception {
        VpnSession s = login(vpn("test"));
        try {
            assertArrayEquals(NAT_MAC, askArp(s));
            Thread.sleep(25000);
            assertArrayEquals(NAT_MAC, askArp(s));
        } finally {
            s.close();
        }
    }

    private static byte[] askArp(VpnSession s) throws IOException {
        byte[] me = {2, 0, 0, 0, 0, 10};
        ByteBuffer f = ByteBuffer.allocate(42).put(new byte[] {-1, -1, -1, -1, -1, -1}).put(me)
                .putShort((short) 0x0806).putShort((short) 1).putShort((short) 0x0800)
                .put((byte) 6).put((byte) 4).putShort((short) 1).put(me)
                .put(new byte[] {(byte) 192, (byte) 168, 30, 10}).put(new byte[6])
                .put(new byte[] {(byte) 192, (byte) 168, 30, 1});
        s.send(f.array(), 0, 42);
        // Unmatched frames are dropped; with no timeout, a reply that never comes blocks the test.
        while (true) {
            ByteBuffer r = ByteBuffer.wrap(s.receive());
            if (r.getShort(12) == 0x0806 && r.getShort(20) == 2 && r.getInt(28) == 0xC0A81E01
                    && r.getInt(38) == 0xC0A81E0A) {
                // Bytes 22 to 27 hold the MAC of the sender of the reply.
                return Arrays.copyOfRange(r.array(), 22, 28);
            }
        }
    }
}

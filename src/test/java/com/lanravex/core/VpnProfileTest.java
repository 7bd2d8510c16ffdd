/*
 * Tests VpnProfile.parse on .vpn exports loaded through VpnSessionTest.vpn: the fields it reads
 * for each auth type, how it cuts the host, and the exact BadProfileException message for edited
 * exports it must refuse.
 */
package com.lanravex.core;

import static com.lanravex.core.VpnSessionTest.vpn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Base64;

import org.junit.Test;

public class VpnProfileTest {
    /**
     * Expected message for text that is not a usable connection file, as in the bad-port and
     * wrong-declare cases.
     */
    static final String BAD = "ده مش ملف اتصال SoftEther صالح.";
    /**
     * Expected message when the export holds no usable credential, as in the hash, username and
     * plain-password cases.
     */
    static final String NO_PASSWORD =
            "الملف اتصدّر من غير الباسورد. اعمل Export تاني واختار No لما يسألك عن مسح الباسورد.";

    @Test
    public void readsEachAuthTypeFromAnExportWithBomAndCrlf() throws Exception {
        VpnProfile p = VpnProfile.parse(vpn("test"));
        assertEquals("127.0.0.1", p.host);
        assertEquals(5555, p.port);
        assertEquals("TEST", p.hub);
        assertEquals("test", p.user);
        assertEquals(VpnProfile.AUTH_PASSWORD, p.auth);
        // The hash is held as raw bytes, so the expected Base64 text is decoded before comparing.
        assertArrayEquals(Base64.getDecoder().decode("GHfKld7dM6YJiSSOw+ZnZt4UWIf="), p.passwordHash);
        p = VpnProfile.parse(vpn("plain"));
        assertEquals(VpnProfile.AUTH_PLAIN, p.auth);
        assertEquals("testpass", p.plainPassword);
        p = VpnProfile.parse(vpn("anon"));
        assertEquals(VpnProfile.AUTH_ANONYMOUS, p.auth);
        assertNull(p.passwordHash);
    }

    @Test
    public void cutsTheHostAtASlash() throws Exception {
        // Only the part before the slash is kept, so vpn.example/tcp becomes vpn.example.
        assertEquals("vpn.example", VpnProfile.parse(
                vpn("test").replace("Hostname 127.0.0.1", "Hostname vpn.example/tcp")).host);
    }

    @Test
    public void refusesWhatItCannotUse() throws Exception {
        String good = vpn("test");
        // Each row pairs a one-line edit of a working export with the message parse must throw;
        // fail(c[0]) names any input that was wrongly accepted.
        String[][] cases = {
            {good.replace("Port 5555", "Port x"), BAD},
            {good.replace("declare ClientOption", "declare Other"), BAD},
            {good.replace("GHfKld7dM6YJiSSOw+ZnZt4UWIf=", "AAAAAAAAAAAAAAAAAAAAAAAAAAA="), NO_PASSWORD},
            {good.replace("Username test", "Username $"), NO_PASSWORD},
            {vpn("plain").replace("PlainPassword testpass", "PlainPassword $"), NO_PASSWORD},
            {good.replace("AuthType 1", "AuthType 3"), "الاتصال ده بشهادة، والموبايل بيدعم الباسورد بس."},
        };
        for (String[] c : cases) {
            try {
                VpnProfile.parse(c[0]);
                fail(c[0]);
            } catch (VpnProfile.BadProfileException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }
}

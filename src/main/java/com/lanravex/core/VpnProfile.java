package com.lanravex.core;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SoftEther VPN connection-settings file.
 *
 * Accepted when it is:
 *   - "AuthType 0"                                         (anonymous)
 *   - "AuthType 1" with a real "byte HashedPassword"      (password hash)
 *   - "AuthType 2" with a real "string PlainPassword"     (plain password)
 *
 * Anything else (other auth types, missing username, or password blanked out)
 * is rejected with a plain-Arabic message.
 */
public final class VpnProfile {

    public final String host;
    public final int port;
    public final String hub;
    public final String user;
    public final int auth;            // 0=anonymous, 1=password hash, 2=plain
    public final byte[] passwordHash; // AuthType 1 only
    public final String plainPassword;// AuthType 2 only

    public static final int AUTH_ANONYMOUS = 0;
    public static final int AUTH_PASSWORD = 1;
    public static final int AUTH_PLAIN = 2;

    /** Thrown for any profile we won't accept. */
    public static final class BadProfileException extends Exception {
        public BadProfileException(String msg) { super(msg); }
    }

    private VpnProfile(String host, int port, String hub, String user, int auth,
                       byte[] passwordHash, String plainPassword) {
        this.host = host;
        this.port = port;
        this.hub = hub;
        this.user = user;
        this.auth = auth;
        this.passwordHash = passwordHash;
        this.plainPassword = plainPassword;
    }

    private static String value(String content, String type, String key) {
        // Matches per line, allows leading spaces or tabs, and trims trailing blanks and a CR from
        // CRLF files. Only the first match counts. type and key go into the pattern unescaped, so
        // they must be plain words.
        String regex = "(?m)^[ \\t]*" + type + " " + key + "[ \\t]+(.*?)[ \\t]*\\r?$";
        Matcher m = Pattern.compile(regex).matcher(content);
        if (!m.find()) return null;
        String v = m.group(1);
        // A lone "$" stands for an empty value, so "string Username $" gives "".
        return "$".equals(v) ? "" : v;
    }

    public static VpnProfile parse(String content) throws BadProfileException {
        // Strip a leading byte-order mark; otherwise the first line would not match the
        // line-anchored patterns in value().
        if (!content.isEmpty() && content.charAt(0) == '\ufeff') content = content.substring(1);

        String host = value(content, "string", "Hostname");
        String hub = value(content, "string", "HubName");
        String portStr = value(content, "uint", "Port");
        String authType = value(content, "uint", "AuthType");
        String user = value(content, "string", "Username");

        // Only host must be non-empty; an empty hub passes.
        if (!content.contains("declare ClientOption") || host == null || host.isEmpty()
                || hub == null || portStr == null || authType == null) {
            throw new BadProfileException("ده مش ملف اتصال SoftEther صالح.");
        }
        // Drop anything after a '/' in the hostname.
        int slash = host.indexOf('/');
        // Keeps the part before the first '/', so "host/abc" becomes "host". A '/' at index 0
        // leaves the name unchanged.
        if (slash > 0) host = host.substring(0, slash);

        int portVal;
        try {
            portVal = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            throw new BadProfileException("ده مش ملف اتصال SoftEther صالح.");
        }

        if ("0".equals(authType)) {
            return new VpnProfile(host, portVal, hub, user == null ? "" : user,
                    AUTH_ANONYMOUS, null, null);
        }
        // Username is checked before the auth type, so a profile of any other type without a
        // username gets the missing-password message.
        if (user == null || user.isEmpty()) {
            throw new BadProfileException("الملف اتصدّر من غير الباسورد. اعمل Export تاني واختار No لما يسألك عن مسح الباسورد.");
        }
        if ("1".equals(authType)) {
            String b64 = value(content, "byte", "HashedPassword");
            // A HashedPassword equal to this fixed value is treated as blanked out.
            if (b64 == null || b64.equals("AAAAAAAAAAAAAAAAAAAAAAAAAAA=")) {
                throw new BadProfileException("الملف اتصدّر من غير الباسورد. اعمل Export تاني واختار No لما يسألك عن مسح الباسورد.");
            }
            return new VpnProfile(host, portVal, hub, user, AUTH_PASSWORD,
                    decode(b64), null);
        } else if ("2".equals(authType)) {
            String pw = value(content, "string", "PlainPassword");
            if (pw == null || pw.isEmpty()) {
                throw new BadProfileException("الملف اتصدّر من غير الباسورد. اعمل Export تاني واختار No لما يسألك عن مسح الباسورد.");
            }
            return new VpnProfile(host, portVal, hub, user, AUTH_PLAIN, null, pw);
        } else {
            throw new BadProfileException(
                    "الاتصال ده بشهادة، والموبايل بيدعم الباسورد بس.");
        }
    }

    /** Standard Base64 alphabet, used by the lookup-table decoder below. */
    private static final String BASE64_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Characters outside BASE64_ALPHABET, including '=', are skipped. Leftover bits under 8 are
     * dropped, so "TWE=" gives 0x4D 0x61.
     */
    private static byte[] decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char ch : s.toCharArray()) {
            int idx = BASE64_ALPHABET.indexOf(ch);
            if (idx < 0) continue; // skip padding / whitespace / anything else
            buffer = (buffer << 6) | idx;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}

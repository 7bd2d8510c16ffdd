/*
 * Opens TLS over a socket from the caller and logs in with two HTTP POSTs. The first reply is a
 * PACK that carries a random challenge; the second POST sends the login PACK, with the stored
 * password hash mixed with that challenge, and the error code in its reply decides between success
 * and refusal. After login, frames travel as length-prefixed batches: send writes batches of one
 * frame, receive reads them and skips keep-alives, and a daemon thread writes a padded keep-alive
 * every 5 s. send and the keep-alive writer lock on the session so their writes never interleave,
 * and close ends both the keep-alive thread and any blocked receive.
 */
package com.lanravex.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One session with a SoftEther VPN server: TLS, login, then Ethernet frames both ways on the
 * virtual hub, with a keep-alive every 5 s.
 */
public final class VpnSession {

    /** The server refused the login; the message says why in plain Arabic. */
    public static final class RefusedException extends Exception {
        RefusedException(String msg) { super(msg); }
    }

    /**
     * Sent in place of a batch count; as an int it is -1.
     */
    private static final int KEEP_ALIVE = 0xFFFFFFFF;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /**
     * The number of frames still to read from the current batch; only receive touches it, and it
     * has no lock.
     */
    private int batchLeft;

    /**
     * Connects the given unconnected socket (the caller may protect it first) to the profile's
     * server and logs in. Network failures are IOExceptions.
     */
    public VpnSession(VpnProfile p, byte[] uniqueId, Socket raw)
            throws IOException, RefusedException {
        try {
            // Connecting waits at most 10 s. The 30 s read timeout turns silence into a
            // SocketTimeoutException, an IOException that PrVpnService handles as a drop.
            raw.connect(new InetSocketAddress(p.host, p.port), 10000);
            // The server sends keep-alives, so 30 s of silence means the session is gone.
            raw.setSoTimeout(30000);
            SSLContext tls = SSLContext.getInstance("TLS");
            // The profile carries no certificate: the server's self-signed one is accepted.
            tls.init(null, new TrustManager[] {new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] c, String a) { }
                @Override public void checkServerTrusted(X509Certificate[] c, String a) { }
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            // The TLS socket wraps the connected one with autoClose set, so closing it also closes
            // raw.
            socket = tls.getSocketFactory().createSocket(raw, p.host, p.port, true);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            post("connect.cgi", "image/jpeg", "VPNCONNECT".getBytes(StandardCharsets.US_ASCII));
            // The challenge that is mixed into the password hash below.
            byte[] random = (byte[]) reply().get("random");

            // Insertion order is kept so that pack writes the elements in this order.
            Map<String, Object> login = new LinkedHashMap<>();
            login.put("method", "login");
            login.put("hubname", p.hub);
            login.put("username", p.user);
            login.put("authtype", p.auth);
            // secure_password is sha0 of the stored password hash followed by the challenge bytes;
            // auth types other than the two below send no password field.
            if (p.auth == VpnProfile.AUTH_PASSWORD) {
                byte[] both = Arrays.copyOf(p.passwordHash, p.passwordHash.length + random.length);
                System.arraycopy(random, 0, both, p.passwordHash.length, random.length);
                login.put("secure_password", sha0(both));
            } else if (p.auth == VpnProfile.AUTH_PLAIN) {
                login.put("plain_password", p.plainPassword);
            }
            login.put("use_encrypt", 1);
            login.put("use_compress", 0);
            login.put("max_connection", 1);
            login.put("half_connection", 0);
            login.put("qos", 0);
            login.put("client_str", "LanraVex");
            login.put("unique_id", uniqueId);
            post("vpn.cgi", "application/octet-stream", pack(login));
            Object error = reply().get("error");
            // A missing error element counts as success; any nonzero code becomes a
            // RefusedException.
            if (error != null && (Integer) error != 0) {
                throw new RefusedException(reason((Integer) error));
            }
        } catch (IOException | RefusedException | RuntimeException e) {
            // On every failure the raw socket is closed before the exception leaves, and security
            // setup errors surface as IOException, so a failed constructor starts no keep-alive
            // thread.
            raw.close();
            throw e;
        } catch (GeneralSecurityException e) {
            raw.close();
            throw new IOException(e);
        }
        Thread keepAlive = new Thread(this::keepAlive, "keep-alive");
        // A daemon thread never keeps the process alive; it ends when the socket closes or a write
        // fails.
        keepAlive.setDaemon(true);
        keepAlive.start();
    }

    private static String reason(int code) {
        // Codes 7, 8 and 9 get their own messages (login method not allowed, hub missing, wrong
        // user or password); any other code is shown by its number.
        switch (code) {
            case 9: return "اسم المستخدم أو الباسورد غلط.";
            case 8: return "الـ Hub ده مش موجود على السيرفر.";
            case 7: return "السيرفر مش بيسمح بطريقة الدخول دي.";
            default: return "السيرفر رفض الدخول (خطأ " + code + ").";
        }
    }

    /** Sends one Ethernet frame (no FCS). */
    public synchronized void send(byte[] frame, int off, int len) throws IOException {
        // The batch header is a count of 1 and the frame length, so each frame is flushed on its
        // own.
        out.writeInt(1);
        out.writeInt(len);
        out.write(frame, off, len);
        out.flush();
    }

    /** The next Ethernet frame from the hub; keep-alives are skipped. */
    public byte[] receive() throws IOException {
        // A keep-alive record is a length and padding that are read and dropped; a zero count also
        // loops, so only a real batch leaves the loop.
        while (batchLeft == 0) {
            int n = in.readInt();
            if (n == KEEP_ALIVE) {
                in.readFully(new byte[in.readInt()]);
            } else {
                batchLeft = n;
            }
        }
        batchLeft--;
        // Each frame in a batch is its own length followed by its bytes.
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        return frame;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void keepAlive() {
        SecureRandom rnd = new SecureRandom();
        try {
            while (!socket.isClosed()) {
                Thread.sleep(5000);
                // Pads with 1 to 64 random bytes.
                byte[] pad = new byte[1 + rnd.nextInt(64)];
                rnd.nextBytes(pad);
                // The lock is held for the whole record so that a frame from send cannot land
                // between its header and its padding.
                synchronized (this) {
                    out.writeInt(KEEP_ALIVE);
                    out.writeInt(pad.length);
                    out.write(pad);
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // A write failure closes the session, which also fails a blocked receive.
            close();
        }
    }

    private void post(String page, String type, byte[] body) throws IOException {
        // A plain HTTP/1.1 request head in ASCII with a fixed Host value, followed directly by the
        // body.
        out.write(("POST /vpnsvc/" + page + " HTTP/1.1\r\nHost: vpn\r\nContent-Type: " + type
                + "\r\nConnection: Keep-Alive\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** Reads an HTTP response whose body is a PACK. */
    private Map<String, Object> reply() throws IOException {
        String status = line();
        int length = -1;
        // Headers are read until the empty line. Content-Length is matched regardless of case, and
        // substring(15) skips its 15-character name and colon.
        for (String h = line(); !h.isEmpty(); h = line()) {
            if (h.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(h.substring(15).trim());
            }
        }
        // Only a 200 status with a Content-Length is accepted, e.g. "HTTP/1.1 200 OK"; anything
        // else is an IOException.
        if (!status.contains(" 200 ") || length < 0) {
            throw new IOException("server answered " + status);
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return unpack(ByteBuffer.wrap(body));
    }

    private String line() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads byte by byte up to LF and drops every CR, so CRLF and bare LF lines both work; end
        // of stream before LF is an IOException.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString("US-ASCII");
    }

    /** PACK: u32 count, then per element u32 (name length + 1), name, u32 type, u32 1, value. */
    private static byte[] pack(Map<String, Object> values) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(values.size());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // The counted length is one more than the number of name bytes written, and unpack
            // subtracts that one again when reading.
            d.writeInt(e.getKey().length() + 1);
            d.writeBytes(e.getKey());
            Object v = e.getValue();
            byte[] bytes = v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8)
                    : v instanceof byte[] ? (byte[]) v : null;
            // Type 0 is an int, 1 raw bytes and 2 a UTF-8 string; every value must be an Integer,
            // String or byte[], or the cast fails.
            d.writeInt(bytes == null ? 0 : v instanceof String ? 2 : 1);
            // Each element carries exactly one value.
            d.writeInt(1);
            if (bytes == null) {
                d.writeInt((Integer) v);
            } else {
                d.writeInt(bytes.length);
                d.write(bytes);
            }
        }
        return b.toByteArray();
    }

    /** Keeps the first value of each element: Integer, byte[], String or Long. */
    private static Map<String, Object> unpack(ByteBuffer b) {
        Map<String, Object> out = new HashMap<>();
        // A body that ends early makes the ByteBuffer reads throw BufferUnderflowException.
        for (int n = b.getInt(); n > 0; n--) {
            byte[] name = new byte[b.getInt() - 1];
            b.get(name);
            int type = b.getInt();
            for (int count = b.getInt(); count > 0; count--) {
                Object v;
                // Type 0 is an int, 4 a long and 1 raw bytes; every other type becomes a string,
                // and only type 3 drops its last byte.
                if (type == 0) {
                    v = b.getInt();
                } else if (type == 4) {
                    v = b.getLong();
                } else {
                    byte[] data = new byte[b.getInt()];
                    b.get(data);
                    // unistr carries a trailing NUL in its length
                    v = type == 1 ? data : new String(data, 0, data.length - (type == 3 ? 1 : 0),
                            StandardCharsets.UTF_8);
                }
                // putIfAbsent keeps the first value, both among the values of one element and
                // across repeated names.
                out.putIfAbsent(new String(name, StandardCharsets.US_ASCII), v);
            }
        }
        return out;
    }

    /** SHA-0: SHA-1 without the 1-bit rotation in the message schedule. */
    private static byte[] sha0(byte[] data) {
        int[] h = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
        // Rounds the data, the 0x80 byte and the 8-byte length up to whole 64-byte blocks, e.g. 55
        // bytes fit one block of 64 while 56 bytes need 128.
        int size = (data.length + 8) / 64 * 64 + 64;
        ByteBuffer m = ByteBuffer.allocate(size).put(data).put((byte) 0x80);
        // The length is in bits, big-endian, in the last 8 bytes.
        m.putLong(size - 8, data.length * 8L);
        int[] w = new int[80];
        for (int off = 0; off < size; off += 64) {
            for (int t = 0; t < 80; t++) {
                w[t] = t < 16 ? m.getInt(off + 4 * t) : w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            }
            int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
            for (int t = 0; t < 80; t++) {
                // Rounds 0-19, 20-39, 40-59 and 60-79 use choose, parity, majority and parity,
                // each with its own constant.
                int f = t < 20 ? ((b & c) | (~b & d)) + 0x5A827999
                        : t < 40 ? (b ^ c ^ d) + 0x6ED9EBA1
                        : t < 60 ? ((b & c) | (b & d) | (c & d)) + 0x8F1BBCDC
                        : (b ^ c ^ d) + 0xCA62C1D6;
                int next = Integer.rotateLeft(a, 5) + f + e + w[t];
                e = d;
                d = c;
                c = Integer.rotateLeft(b, 30);
                b = a;
                a = next;
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
            h[4] += e;
        }
        // The digest is the five state words, big-endian, 20 bytes in all.
        ByteBuffer out = ByteBuffer.allocate(20);
        for (int x : h) {
            out.putInt(x);
        }
        return out.array();
    }
}

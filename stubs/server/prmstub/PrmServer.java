package prmstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the two servers the PRM app talks to, kept in memory and on loopback only:
 * <ul>
 * <li>the HTTP server of R.string.nds_address ("http://127.0.0.1:PORT/"): POST config.do and
 * enroll.do, whose bodies are single KMPP frames, and a ranged download of the update file;</li>
 * <li>the KMPP chat server on 127.0.0.1:PORT+1, which config.do names in attribute 33: SRP-6
 * login, keep-alive, chat relay (text, voice, receipts, typing), contact matching and portraits.</li>
 * </ul>
 * No phone network exists: a verification code is printed as "SMS to NUMBER: CODE".
 * <p>
 * Run: {@code java stubs/server/prmstub/PrmServer.java [port] [updateFile versionCode]} (port 18090).
 * Tests: {@code new PrmServer(port, updateFile, versionCode).start()} (updateFile may be null) and
 * {@code stop()}; {@code lastSmsCode(number)} and {@code lastCaptcha()} give what a person would read
 * from the SMS and from the captcha image.
 */
public final class PrmServer {
    public static final int DEFAULT_PORT = 18090;
    static final String HOST = "127.0.0.1";
    /** SRP-6 group of core/model/DhParams (g = 2, k = 3). */
    static final BigInteger N = new BigInteger(
            "0EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576"
            + "D674DF7496EA81D3383B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD1"
            + "5DC7D7B46154D6B6CE8EF4AD69B15D4982559B297BCF1885C529F566660E57EC"
            + "68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3", 16);
    static final BigInteger G = BigInteger.valueOf(2), K = BigInteger.valueOf(3);
    static final int KEEPALIVE_SEC = 300, CONFIG_VERSION = 1;
    /** Status bytes (attr 5): bit 7 non-retriable, bits 5-6 type, bits 0-4 condition (12 unauthorized). */
    static final int ST_AUTH_CONTINUE = 0x4C, ST_UNAUTHORIZED = 0x4C, ST_NO_USER = 0x30,
            ST_EXPIRED = 0x2E, ST_NOT_FOUND = 0x10, ST_MALFORMED = 0x05, ST_UNIMPLEMENTED = 0x08,
            ST_UNKNOWN = 0x11;
    /**
     * enroll.do statuses, with the app's codes: 38 bad number (8), -51 wrong captcha or SMS code
     * (2 or 4 by the old key), -106 with a new captcha (1), 37 quick enrolment offered (7).
     */
    static final int ST_BAD_NUMBER = 38, ST_WRONG_CODE = 0xCD, ST_RESTART = 0x96, ST_QUICK = 37;

    private final int port;
    private final File update;
    private final int versionCode;
    private final SecureRandom rnd = new SecureRandom();
    private HttpServer http;
    private ServerSocket kmpp;
    private final Set<Conn> conns = new HashSet<>();

    private final Map<String, User> byNumber = new HashMap<>();
    private final Map<Integer, User> byCuid = new HashMap<>();
    private final Map<String, User> byUuid = new HashMap<>();
    private final Map<String, Step> steps = new HashMap<>();
    private final Map<String, String> smsSent = new HashMap<>();
    private final Map<String, List<Push>> outbox = new HashMap<>();
    private final Set<String> dirty = new LinkedHashSet<>();
    private final Map<String, Voice> voices = new HashMap<>();
    private int nextCuid = 1;
    private String lastCaptcha;
    private int keepAliveSec = KEEPALIVE_SEC, keepAlives;
    private boolean refuseProofs, offerQuick;
    private long updateBytesServed;

    public PrmServer(int port) { this(port, null, 0); }

    /** @param updateFile offered by config.do as version {@code versionCode}; null offers none */
    public PrmServer(int port, File updateFile, int versionCode) {
        this.port = port;
        this.update = updateFile;
        this.versionCode = versionCode;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File file = args.length > 2 ? new File(args[1]) : null;
        new PrmServer(port, file, file != null ? Integer.parseInt(args[2]) : 0).start();
    }

    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getByName(HOST);
        kmpp = new ServerSocket();
        kmpp.setReuseAddress(true); // a restart in the same test run finds the old port in TIME_WAIT
        kmpp.bind(new InetSocketAddress(lo, port == 0 ? 0 : port + 1));
        http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        http.createContext("/", this::serve);
        http.start();
        Thread acceptor = new Thread(this::accept, "prm-kmpp-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        log("http " + HOST + ":" + httpPort() + ", kmpp " + HOST + ":" + kmppPort()
                + (update != null ? ", update " + update.getName() + " v" + versionCode : ""));
    }

    /** Not synchronized: http.stop waits for a running handler, which may wait for this lock. */
    public void stop() {
        if (http != null) http.stop(0);
        try {
            if (kmpp != null) kmpp.close();
        } catch (IOException ignored) { // already closed
        }
        List<Conn> open;
        synchronized (this) {
            open = new ArrayList<>(conns);
        }
        for (Conn c : open) c.close();
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int kmppPort() { return kmpp.getLocalPort(); }

    /** The last verification code "sent" to this number, or null. */
    public synchronized String lastSmsCode(String number) { return smsSent.get(number); }

    /** Bytes of the update file sent so far, over all (ranged) downloads and restarts. */
    public synchronized long updateBytesServed() { return updateBytesServed; }

    /** The code drawn in the last captcha image handed out, or null. */
    public synchronized String lastCaptcha() { return lastCaptcha; }

    /** The portrait this number uploaded last (USR), or null. */
    public synchronized byte[] portrait(String number) {
        User u = byNumber.get(number);
        return u == null ? null : u.portrait;
    }

    /** The keep-alive interval (seconds) that later logins are given. */
    public synchronized void keepAliveSeconds(int sec) { keepAliveSec = sec; }

    /** How many keep-alives of logged-in links were answered. */
    public synchronized int keepAlives() { return keepAlives; }

    /** While set, a captcha request gets status 37 instead: the app offers its quick form (number, then SMS). */
    public synchronized void offerQuickEnrolment(boolean offer) { offerQuick = offer; }

    /** While set, every login proof (Reg2) is refused as wrong. */
    public synchronized void refuseProofs(boolean refuse) { refuseProofs = refuse; }

    private static void log(String s) { System.out.println("[prm] " + s); }

    // ---------------------------------------------------------------- KMPP codec

    /** A KMPP packet: header, attributes (tag to data) and children; a raw TLV child has tlv != 0xFF. */
    public static final class Pkt {
        final int hdr, tlv;
        final byte[] raw;
        final Map<Integer, byte[]> attrs = new LinkedHashMap<>();
        final List<Pkt> kids = new ArrayList<>();

        public Pkt(int hdr) { this(hdr, 0xFF, null); }

        private Pkt(int hdr, int tlv, byte[] raw) {
            this.hdr = hdr;
            this.tlv = tlv;
            this.raw = raw;
        }

        static Pkt raw(int tlv, byte[] data) { return new Pkt(0, tlv, data); }
        public Pkt put(int tag, byte[] v) { attrs.put(tag, v); return this; }
        Pkt putInt(int tag, int v) { return put(tag, encInt(v)); }
        Pkt putStr(int tag, String s) { return put(tag, (s == null ? "" : s).getBytes(UTF_8)); }
        Pkt add(Pkt kid) { kids.add(kid); return this; }
        public byte[] get(int tag) { return attrs.get(tag); }
        boolean has(int tag) { return attrs.containsKey(tag); }
        Integer intOf(int tag) { byte[] v = attrs.get(tag); return v == null ? null : decInt(v); }
        int intOr(int tag, int def) { Integer v = intOf(tag); return v == null ? def : v; }
        String str(int tag) { byte[] v = attrs.get(tag); return v == null ? null : new String(v, UTF_8); }

        /** First nested packet with this header, or first raw child of this TLV type when raw. */
        Pkt kid(int hdr, boolean raw) {
            for (Pkt k : kids) {
                if (raw ? k.tlv == hdr : k.tlv == 0xFF && k.hdr == hdr) return k;
            }
            return null;
        }

        /** FF varint(len) body; the body is the header, the attributes, then the children. */
        public byte[] frame() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(hdr);
            for (Map.Entry<Integer, byte[]> a : attrs.entrySet()) {
                byte[] v = new byte[a.getValue().length + 1];
                v[0] = (byte) (int) a.getKey();
                System.arraycopy(a.getValue(), 0, v, 1, v.length - 1);
                b.writeBytes(tlv(0xFE, v));
            }
            for (Pkt k : kids) b.writeBytes(k.tlv == 0xFF ? k.frame() : tlv(k.tlv, k.raw));
            return tlv(0xFF, b.toByteArray());
        }

        /** Parses a packet body; attributes are read while the next TLV is FE. */
        static Pkt parse(byte[] body) {
            if (body.length == 0) throw new IllegalArgumentException("empty packet");
            Pkt p = new Pkt(body[0] & 0xFF);
            int[] at = {1};
            while (at[0] < body.length) {
                int type = body[at[0]++] & 0xFF;
                int len = readVar(body, at);
                if (len < 0 || at[0] + len > body.length) throw new IllegalArgumentException("short TLV");
                byte[] v = Arrays.copyOfRange(body, at[0], at[0] + len);
                at[0] += len;
                if (type == 0xFE && p.kids.isEmpty()) {
                    if (len == 0) throw new IllegalArgumentException("empty attribute");
                    p.attrs.putIfAbsent(v[0] & 0x3F, Arrays.copyOfRange(v, 1, len));
                } else {
                    p.kids.add(type == 0xFF ? parse(v) : raw(type, v));
                }
            }
            return p;
        }
    }

    /** Length varint: 7 bits a byte, most significant group first, 0x80 on all but the last. */
    static byte[] tlv(int type, byte[] v) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(type);
        int n = 1;
        while (n < 5 && (v.length >>> (7 * n)) != 0) n++;
        for (int i = n - 1; i >= 0; i--) b.write((v.length >>> (7 * i)) & 0x7F | (i > 0 ? 0x80 : 0));
        b.writeBytes(v);
        return b.toByteArray();
    }

    static int readVar(byte[] b, int[] at) {
        int v = 0, c;
        do {
            if (at[0] >= b.length) return -1;
            c = b[at[0]++];
            v = (v << 7) | (c & 0x7F);
        } while ((c & 0x80) != 0);
        return v;
    }

    /** Next whole frame from a stream (blocking reads reassemble split frames); null at end. */
    public static Pkt readFrame(InputStream in) throws IOException {
        while (true) {
            int type = in.read();
            if (type < 0) return null;
            int len = 0, c;
            do {
                if ((c = in.read()) < 0) throw new EOFException();
                len = (len << 7) | (c & 0x7F);
            } while ((c & 0x80) != 0);
            byte[] body = new byte[len];
            new DataInputStream(in).readFully(body);
            if (type == 0xFF) return Pkt.parse(body);
            log("skipped a frame of type " + Integer.toHexString(type));
        }
    }

    /** Ints: minimal two's complement, big-endian (the client sign-extends the first byte). */
    static byte[] encInt(int v) {
        int n = 1;
        while (n < 4 && (v < -(1 << (8 * n - 1)) || v >= (1 << (8 * n - 1)))) n++;
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * (n - 1 - i)));
        return b;
    }

    static int decInt(byte[] v) {
        int r = v.length == 0 ? 0 : v[0];
        for (int i = 1; i < v.length; i++) r = (r << 8) | (v[i] & 0xFF);
        return r;
    }

    /** CID address: big-endian with the top two bits of the first byte set. */
    static byte[] cid(int v) {
        int n = 1;
        while (n < 4 && v >= 1 << (8 * n - 2)) n++;
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * (n - 1 - i)));
        b[0] |= (byte) 0xC0;
        return b;
    }

    /** The mobile number a TO address names: a CID of a user, or a number as a string. */
    private String numberOf(byte[] to) {
        if (to == null || to.length == 0) return null;
        if ((to[0] & 0xC0) != 0xC0) return new String(to, UTF_8);
        int v = to[0] & 0x3F;
        for (int i = 1; i < to.length; i++) v = (v << 8) | (to[i] & 0xFF);
        User u = byCuid.get(v);
        return u == null ? null : u.number;
    }

    static byte[] st(int status) { return new byte[] {(byte) status}; }

    static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Unsigned big-endian bytes, as the client's toUnsignedBytes(x.toByteArray()). */
    static byte[] unsigned(BigInteger x) {
        byte[] b = x.toByteArray();
        return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    static String hex(byte[] b) { return HexFormat.of().formatHex(b); }

    /** Users are found by the GUID in FROM, whose first byte goes out as 10xxxxxx. */
    static String guidKey(byte[] guid) {
        byte[] g = Arrays.copyOf(guid, 16);
        g[0] = (byte) (g[0] & 0x3F | 0x80);
        return hex(g);
    }

    /** The user whose GUID leads the FROM attribute, or null. */
    private User userOf(byte[] from) {
        return from != null && from.length >= 16 ? byUuid.get(guidKey(from)) : null;
    }

    private byte[] random(int n) {
        byte[] b = new byte[n];
        rnd.nextBytes(b);
        return b;
    }

    private String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append((char) ('0' + rnd.nextInt(10)));
        return s.toString();
    }

    // ---------------------------------------------------------------- state

    /** An enrolled number; version counts its profile (portrait) uploads. */
    static final class User {
        final String number;
        final int cuid;
        byte[] uuid, portrait, lastA, lastM, lastProof;
        BigInteger verifier;
        int version, contactVersion;
        /** Uploaded address book: number to {name, alias}. */
        final Map<String, String[]> uploads = new LinkedHashMap<>();
        Conn conn;

        User(String number, int cuid) { this.number = number; this.cuid = cuid; }
    }

    /** An enrolment step behind a key: a captcha to answer, or an SMS code sent to a number. */
    record Step(String captcha, String number, String sms) {
    }

    /** A server push held for a number until its user is online and acknowledges it. */
    static final class Push {
        final Pkt pkt;
        Conn conn;
        int tid;

        Push(Pkt pkt) { this.pkt = pkt; }
    }

    /** A voice message relayed in chunks, kept for the addressee to fetch. */
    static final class Voice {
        final User from;
        final String to;
        final int msgId, kind;
        /** Chunk data by sequence number; the final chunk sits under Integer.MAX_VALUE. */
        final TreeMap<Integer, byte[]> parts = new TreeMap<>();
        Integer seconds;

        Voice(User from, String to, int msgId, int kind) {
            this.from = from;
            this.to = to;
            this.msgId = msgId;
            this.kind = kind;
        }
    }

    private void queue(String number, Pkt pkt) {
        outbox.computeIfAbsent(number, k -> new ArrayList<>()).add(new Push(pkt));
        dirty.add(number);
    }

    /** Sends held pushes that the addressee's current link has not had yet, with negative TIDs. */
    private void flushDirty() {
        for (String number : dirty) {
            User u = byNumber.get(number);
            if (u == null || u.conn == null) continue;
            for (Push p : outbox.getOrDefault(number, List.of())) {
                if (p.conn == u.conn) continue;
                p.conn = u.conn;
                p.tid = u.conn.nextTid();
                u.conn.send(p.pkt.putInt(4, p.tid));
            }
        }
        dirty.clear();
    }

    /**
     * A text stored by its addressee is acknowledged with a32 = 10 (Received): its sender then
     * gets that as a status notify, the delivery report (SessionBase.changeMsgStatus).
     */
    private void acked(Conn c, int tid, int status) {
        List<Push> held = c.user == null ? null : outbox.get(c.user.number);
        if (held == null) return;
        for (Push p : List.copyOf(held)) {
            if (p.conn != c || p.tid != tid) continue;
            held.remove(p);
            String from = p.pkt.hdr == 0x01 && !p.pkt.has(1) ? numberOf(p.pkt.get(3)) : null;
            if (status == 10 && from != null && (p.pkt.intOr(22, 0) & 0x10) == 0) {
                queue(from, new Pkt(0x01).putInt(1, 2).put(3, cid(c.user.cuid))
                        .putInt(16, p.pkt.intOr(16, 0)).putInt(32, 10));
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            byte[] body = x.getRequestBody().readAllBytes();
            if (path.equals("/config.do") || path.equals("/enroll.do")) {
                byte[] out;
                try {
                    Pkt q = Objects.requireNonNull(readFrame(new ByteArrayInputStream(body)), "no frame");
                    out = path.equals("/config.do") ? config(q) : enroll(q);
                } catch (IOException | RuntimeException e) {
                    log(path + " rejected: " + e);
                    x.sendResponseHeaders(400, -1);
                    return;
                }
                x.getResponseHeaders().set("Content-Type", "application/octet-stream");
                x.sendResponseHeaders(200, out.length);
                x.getResponseBody().write(out);
            } else if (update != null && path.equals("/" + update.getName())) {
                download(x); // any method: the app's connection has doOutput set
            } else {
                x.sendResponseHeaders(404, -1);
            }
        }
    }

    private byte[] config(Pkt q) {
        Pkt r = new Pkt(0x83).putInt(32, CONFIG_VERSION).putStr(33, HOST + ":" + kmppPort());
        // groups, tags, ids: ';'-separated lists that the app keeps in its cached config
        r.putStr(34, "0").putStr(35, "0").putStr(36, "0");
        if (q.has(4)) r.put(4, q.get(4));
        if (update != null) {
            String url = "http://" + HOST + ":" + httpPort() + "/" + update.getName();
            r.putStr(18, String.valueOf(versionCode));
            r.add(new Pkt(16).putStr(16, update.getName()).putInt(17, (int) update.length())
                    .putStr(18, url).putStr(19, url));
            r.add(Pkt.raw(0, ("d=PRM " + versionCode).getBytes(UTF_8))); // the offer's notes
        }
        return r.frame();
    }

    /** Ranged GET: 206 with Content-Range "bytes s-e/total"; without Range the whole file. */
    private void download(HttpExchange x) throws IOException {
        long total = update.length(), s = 0, e = total - 1;
        int code = 200;
        String range = x.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
        if (m.matches()) {
            s = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) e = Math.min(e, Long.parseLong(m.group(2)));
            if (s > e) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + total);
                x.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + s + "-" + e + "/" + total);
        }
        byte[] b = new byte[(int) Math.max(0, e - s + 1)];
        try (RandomAccessFile f = new RandomAccessFile(update, "r")) {
            f.seek(s);
            f.readFully(b);
        }
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        synchronized (this) {
            updateBytesServed += b.length;
        }
    }

    /**
     * enroll.do. No key: without a number a captcha (key 1...) or the quick offer (37), with a
     * number the SMS step (key 2..., quick enrolment). Key 1 plus number and captcha text: the SMS
     * step, or status -51 with a new captcha. Key 2 plus SMS code and verifier (attr 27): the user
     * is enrolled and gets a uuid (attr 2), or status -51. A bad number gets 38, an unknown key
     * -106 with a new captcha.
     */
    private synchronized byte[] enroll(Pkt q) {
        Pkt r = new Pkt(0x83);
        if (q.has(4)) r.put(4, q.get(4));
        String phone = q.str(17), answer = q.str(25);
        byte[] key = q.get(24);
        if (key == null || key.length == 0) {
            if (phone == null || phone.isBlank()) {
                if (offerQuick) r.put(5, st(ST_QUICK));
                else captcha(r, 0);
            }
            else if (!validNumber(phone)) r.put(5, st(ST_BAD_NUMBER));
            else smsStep(r, phone);
            return r.frame();
        }
        Step s = steps.remove(hex(key));
        if (s == null) {
            captcha(r, ST_RESTART);
        } else if (s.captcha() != null) {
            if (!validNumber(phone)) {
                steps.put(hex(key), s);
                r.put(5, st(ST_BAD_NUMBER));
            } else if (s.captcha().equalsIgnoreCase(answer)) {
                smsStep(r, phone);
            } else {
                captcha(r, ST_WRONG_CODE);
            }
        } else if (s.sms().equals(answer) && q.get(27) != null && q.get(27).length > 0) {
            r.put(2, enrol(s.number(), new BigInteger(1, q.get(27))));
        } else {
            steps.put(hex(key), s);
            r.put(5, st(ST_WRONG_CODE));
        }
        flushDirty();
        return r.frame();
    }

    static boolean validNumber(String phone) { return phone != null && phone.matches("1\\d{10}"); }

    private byte[] newKey(int step, Step s) {
        byte[] key = random(16);
        key[0] = (byte) step;
        steps.put(hex(key), s);
        return key;
    }

    private void captcha(Pkt r, int status) {
        String code = digits(4);
        lastCaptcha = code;
        if (status != 0) r.put(5, st(status));
        r.put(24, newKey(1, new Step(code, null, null))).put(25, captchaPng(code));
    }

    private void smsStep(Pkt r, String phone) {
        String code = digits(4);
        smsSent.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        r.put(24, newKey(2, new Step(null, phone, code)));
    }

    /** Stores the number with its verifier v = g^x mod N under a new uuid; a known number keeps its cuid. */
    private byte[] enrol(String number, BigInteger verifier) {
        User u = byNumber.get(number);
        if (u == null) {
            if (nextCuid > 32767) throw new IllegalStateException("no cuid left");
            u = new User(number, nextCuid++);
            byNumber.put(number, u);
            byCuid.put(u.cuid, u);
            tellUploaders(u);
        } else {
            byUuid.remove(guidKey(u.uuid));
        }
        u.uuid = random(16);
        u.uuid[0] = (byte) (u.uuid[0] & 0x3F | 0x80);
        u.verifier = verifier;
        u.lastA = u.lastM = u.lastProof = null;
        byUuid.put(guidKey(u.uuid), u);
        log("enrolled " + number + " as cuid " + u.cuid);
        return u.uuid;
    }

    /** 5x7 digit glyphs, one int per row, bit 4 the leftmost column. */
    private static final int[][] GLYPHS = {
            {0x0E, 0x11, 0x13, 0x15, 0x19, 0x11, 0x0E}, {0x04, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x0E},
            {0x0E, 0x11, 0x01, 0x02, 0x04, 0x08, 0x1F}, {0x1F, 0x02, 0x04, 0x02, 0x01, 0x11, 0x0E},
            {0x02, 0x06, 0x0A, 0x12, 0x1F, 0x02, 0x02}, {0x1F, 0x10, 0x1E, 0x01, 0x01, 0x11, 0x0E},
            {0x06, 0x08, 0x10, 0x1E, 0x11, 0x11, 0x0E}, {0x1F, 0x01, 0x02, 0x04, 0x08, 0x08, 0x08},
            {0x0E, 0x11, 0x11, 0x0E, 0x11, 0x11, 0x0E}, {0x0E, 0x11, 0x11, 0x0F, 0x01, 0x02, 0x0C}};

    /** A PNG of the code: scaled glyphs with a little jitter on a speckled background. */
    private byte[] captchaPng(String code) {
        int scale = 4, w = code.length() * 6 * scale + 2 * scale, h = 11 * scale;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) img.setRGB(x, y, rnd.nextInt(9) == 0 ? 0xB0B0C0 : 0xF4F4F0);
        }
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < code.length(); i++) {
            int[] glyph = GLYPHS[code.charAt(i) - '0'];
            int x0 = scale + i * 6 * scale + rnd.nextInt(scale), y0 = scale + rnd.nextInt(3 * scale);
            g.setColor(new Color(0x20 + rnd.nextInt(0x60), 0x20, 0x60));
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    if ((glyph[row] >> (4 - col) & 1) == 0) continue;
                    g.fillRect(x0 + col * scale, y0 + row * scale, scale, scale);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    // ---------------------------------------------------------------- KMPP server

    private void accept() {
        while (!kmpp.isClosed()) {
            try {
                Conn c = new Conn(kmpp.accept());
                synchronized (this) {
                    conns.add(c);
                }
                Thread t = new Thread(c, "prm-kmpp-" + c.sock.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!kmpp.isClosed()) log("accept failed: " + e);
            }
        }
    }

    /** One client link: its reader thread, its login state and its push TIDs. */
    final class Conn implements Runnable {
        final Socket sock;
        final OutputStream out;
        User user;
        /** Reg1 state: the user, the client's A and EPID, our b and B. */
        User pending;
        byte[] a, bBytes, epid;
        BigInteger b;
        int pushTid;

        Conn(Socket sock) throws IOException {
            this.sock = sock;
            sock.setTcpNoDelay(true);
            this.out = sock.getOutputStream();
        }

        int nextTid() { pushTid = pushTid <= -32768 ? -1 : pushTid - 1; return pushTid; }

        void send(Pkt p) {
            try {
                synchronized (out) {
                    out.write(p.frame());
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                sock.close();
            } catch (IOException ignored) { // already closed
            }
        }

        @Override
        public void run() {
            try {
                InputStream in = new BufferedInputStream(sock.getInputStream());
                Pkt p;
                while ((p = readFrame(in)) != null) onPacket(this, p);
            } catch (IOException | RuntimeException e) {
                if (!sock.isClosed()) log("link dropped: " + e);
            } finally {
                close();
                dropped(this);
            }
        }
    }

    private synchronized void dropped(Conn c) {
        conns.remove(c);
        if (c.user != null && c.user.conn == c) c.user.conn = null;
    }

    /** Answers every request at once (same type | 0x80, same TID), then sends the pushes it caused. */
    private synchronized void onPacket(Conn c, Pkt p) {
        if ((p.hdr & 0x80) != 0) {
            acked(c, p.intOr(4, 0), p.intOr(32, 0));
            flushDirty();
            return;
        }
        Pkt r = new Pkt(p.hdr & 0x3F | 0x80);
        if (p.has(4)) r.put(4, p.get(4));
        try {
            int type = p.hdr & 0x3F;
            if (type == 0) onReg(c, p, r);
            else if (c.user == null) r.put(5, st(ST_UNAUTHORIZED));
            else if (type == 1) onMsg(c.user, p, r);
            else if (type == 4) onUsr(c.user, p, r);
            else if (type == 5) onRxt(c.user, p, r);
            else r.put(5, st(ST_UNIMPLEMENTED));
        } catch (RuntimeException e) {
            log("request failed: " + e);
            r.attrs.keySet().retainAll(Set.of(4));
            r.kids.clear();
            r.put(5, st(ST_UNKNOWN));
        }
        c.send(r);
        flushDirty();
    }

    /** REG: Reg1 (A), Reg2 (M), quick login (A and H(A|M)), keep-alive (TID only). */
    private void onReg(Conn c, Pkt p, Pkt r) {
        byte[] from = p.get(3), a = p.get(19), m = p.get(18);
        if (a != null && m == null) {
            User u = userOf(from);
            if (u == null || new BigInteger(1, a).mod(N).signum() == 0) {
                r.put(5, st(ST_NO_USER));
                return;
            }
            c.pending = u;
            c.a = a;
            c.epid = Arrays.copyOfRange(from, 16, from.length);
            c.b = new BigInteger(256, rnd);
            c.bBytes = unsigned(K.multiply(u.verifier).add(G.modPow(c.b, N)).mod(N));
            r.put(5, st(ST_AUTH_CONTINUE)).put(19, c.bBytes).put(20, random(16));
        } else if (m != null && a == null) {
            User u = c.pending;
            c.pending = null;
            if (u == null) {
                r.put(5, st(ST_UNAUTHORIZED));
                return;
            }
            BigInteger scramble = new BigInteger(1, sha1(c.a, c.bBytes));
            BigInteger s = new BigInteger(1, c.a).multiply(u.verifier.modPow(scramble, N)).modPow(c.b, N);
            byte[] key = sha1(unsigned(s));
            byte[] expected = sha1(sha1(u.uuid, c.epid), c.a, c.bBytes, key);
            if (refuseProofs || !MessageDigest.isEqual(expected, m)) {
                log("login refused for " + u.number);
                r.put(5, st(ST_UNAUTHORIZED));
                return;
            }
            u.lastA = c.a;
            u.lastM = m;
            u.lastProof = sha1(c.a, m, key);
            r.putInt(16, keepAliveSec).putInt(17, 0).put(18, u.lastProof);
            bind(c, u);
        } else if (m != null) {
            User u = userOf(from);
            if (u == null || u.lastA == null || !Arrays.equals(u.lastA, a)
                    || !MessageDigest.isEqual(sha1(u.lastA, u.lastM), m)) {
                r.put(5, st(ST_EXPIRED));
                return;
            }
            byte[] nonce = random(16);
            r.putInt(16, keepAliveSec).put(19, nonce).put(18, sha1(nonce, u.lastProof));
            bind(c, u);
        } else {
            if (c.user != null) keepAlives++;
            r.putInt(16, c.user != null ? keepAliveSec : 0);
        }
    }

    /** Makes c the user's link; an older link is kicked and closed; held pushes go out again. */
    private void bind(Conn c, User u) {
        Conn old = u.conn;
        if (old != null && old != c) {
            old.user = null;
            old.send(new Pkt(0x00).putInt(4, old.nextTid()).putInt(16, 0).putInt(21, 1).putInt(22, 60));
            old.close();
        }
        c.user = u;
        u.conn = c;
        resendHeld(u.number);
        log("login " + u.number + " (cuid " + u.cuid + ")");
    }

    /** The pushes held for the number go out again at the next flush. */
    private void resendHeld(String number) {
        for (Push p : outbox.getOrDefault(number, List.of())) p.conn = null;
        dirty.add(number);
    }

    /** MSG: a1 absent sends text or a voice chunk (packet 35); 2 status, 3 fetch voice, 4 typing. */
    private void onMsg(User me, Pkt p, Pkt r) {
        int action = p.intOr(1, 0);
        String to = numberOf(p.get(2));
        if (action != 3 && to == null) {
            r.put(5, st(ST_NOT_FOUND));
            return;
        }
        if (action == 0) {
            int msgId = p.intOr(16, 0), kind = p.intOr(22, 0);
            Pkt chunk = p.kid(35, false);
            if (chunk == null) {
                Pkt text = p.kid(0, true);
                queue(to, notify(me, msgId, kind).add(Pkt.raw(0, text != null ? text.raw : new byte[0])));
            } else if (chunk.get(16) == null) {
                r.put(5, st(ST_MALFORMED));
                return;
            } else {
                byte[] id = chunk.get(16);
                Voice v = voices.computeIfAbsent(hex(id), k -> new Voice(me, to, msgId, kind));
                byte[] data = chunk.get(19) != null ? chunk.get(19) : new byte[0];
                Integer seq = chunk.intOf(17);
                if (seq != null) {
                    v.parts.put(seq, data);
                } else if (v.seconds == null) {
                    v.parts.put(Integer.MAX_VALUE, data);
                    v.seconds = chunk.intOr(20, 0);
                    queue(to, notify(me, msgId, kind).add(new Pkt(35).put(16, id).putInt(20, v.seconds)));
                }
            }
            r.putInt(32, 1);
        } else if (action == 2) {
            queue(to, new Pkt(0x01).putInt(1, 2).put(3, cid(me.cuid)).putInt(16, p.intOr(16, 0))
                    .putInt(18, p.intOr(17, 0)).putInt(32, p.intOr(32, 10)));
        } else if (action == 3) {
            Pkt ask = p.kid(35, false);
            if (ask == null || ask.get(16) == null) {
                resendHeld(me.number);
                return;
            }
            Voice v = voices.get(hex(ask.get(16)));
            if (v == null || !v.to.equals(me.number)) {
                r.put(5, st(ST_NOT_FOUND));
                return;
            }
            for (Map.Entry<Integer, byte[]> part : v.parts.entrySet()) {
                Pkt vp = new Pkt(35).put(16, ask.get(16));
                boolean last = part.getKey() == Integer.MAX_VALUE;
                if (!last) vp.putInt(17, part.getKey());
                vp.put(19, part.getValue());
                if (last) vp.putInt(20, v.seconds);
                queue(me.number, notify(v.from, v.msgId, v.kind).add(vp));
            }
        } else if (action == 4) {
            User u = byNumber.get(to);
            if (u != null && u.conn != null) {
                u.conn.send(new Pkt(0x01).putInt(1, 4).putInt(4, u.conn.nextTid()).put(3, cid(me.cuid))
                        .putInt(32, p.intOr(32, 1)));
            }
        } else {
            r.put(5, st(ST_UNIMPLEMENTED));
        }
    }

    private static Pkt notify(User from, int msgId, int kind) {
        return new Pkt(0x01).put(3, cid(from.cuid)).putInt(16, msgId).putInt(22, kind);
    }

    /**
     * USR: stores the uploaded profile blob (the portrait), answers the profile version and tells
     * the users who have the number in their address book (ContactsManager fetches a portrait
     * again when its version changes).
     */
    private void onUsr(User me, Pkt p, Pkt r) {
        Pkt blob = p.kid(0x80, true);
        if (blob != null && blob.raw.length > 0) {
            me.portrait = blob.raw;
            me.version++;
            tellUploaders(me);
        }
        r.putInt(16, me.version);
    }

    /** Whose address book holds the user's number learns of it (a new user, a new portrait). */
    private void tellUploaders(User u) {
        for (User o : byNumber.values()) {
            if (o != u && o.uploads.containsKey(u.number)) {
                o.contactVersion++;
                queue(o.number, contactNotify(o, List.of(u.number)));
            }
        }
    }

    /** RXT: a1 = 2 fetches a user's portrait, otherwise an address-book upload to match. */
    private void onRxt(User me, Pkt p, Pkt r) {
        if (p.intOr(1, 0) == 2) {
            String number = numberOf(p.get(2));
            User u = number == null ? null : byNumber.get(number);
            if (u == null || u.portrait == null) r.put(5, st(ST_NOT_FOUND));
            else r.putInt(16, u.version).put(32, u.portrait);
            return;
        }
        byte flag = me.uuid[15];
        List<String> matched = new ArrayList<>();
        for (Pkt contact : p.kids) {
            if (contact.tlv != 0xFF) continue;
            String number = null, alias = null;
            for (Pkt entry : contact.kids) {
                if (entry.tlv != 0xFF || entry.get(18) == null) continue;
                int kind = entry.intOr(16, -1);
                if (kind == 1) alias = entry.str(18);
                else if (kind == 0 && number == null) {
                    byte[] token = entry.get(17);
                    byte t = token != null && token.length > 0 ? token[0] : 0;
                    number = new String(mask(entry.get(18), t, flag), UTF_8);
                }
            }
            if (number == null) continue;
            me.uploads.put(number, new String[] {contact.str(18), alias});
            if (byNumber.containsKey(number)) matched.add(number);
        }
        me.contactVersion++;
        r.putInt(16, me.contactVersion);
        for (String number : matched) {
            r.add(new Pkt(16).putInt(17, byNumber.get(number).cuid).putStr(18, me.uploads.get(number)[0]));
        }
        if (!matched.isEmpty()) queue(me.number, contactNotify(me, matched));
    }

    /** Numbers travel as UTF-8 bytes ^ token ^ flag, flag being the last byte of the owner's uuid. */
    static byte[] mask(byte[] b, byte token, byte flag) {
        byte[] out = b.clone();
        for (int i = 0; i < out.length; i++) out[i] ^= token ^ flag;
        return out;
    }

    /** RXT push: the enrolled users of the owner's address book, with cuids and portrait versions. */
    private Pkt contactNotify(User owner, List<String> numbers) {
        Pkt n = new Pkt(0x05).putInt(16, owner.contactVersion);
        for (String number : numbers) {
            User u = byNumber.get(number);
            String[] up = owner.uploads.get(number);
            byte token = (byte) rnd.nextInt(256);
            Pkt mobile = new Pkt(16).putInt(16, 0).put(17, new byte[] {token})
                    .put(18, mask(number.getBytes(UTF_8), token, owner.uuid[15])).putInt(21, u.cuid);
            if (u.version != 0) mobile.putInt(22, u.version);
            Pkt contact = new Pkt(16).putInt(17, u.cuid).putStr(18, up[0]).add(mobile);
            if (up[1] != null) contact.add(new Pkt(16).putInt(16, 1).putStr(18, up[1]));
            n.add(contact);
        }
        return n;
    }
}

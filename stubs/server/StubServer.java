// Stand-in for the app's backend, which can't be had here: the voice server, VoIP router, file server
// and info service on a base port (BinaryServices) and the HTTPS activation/top-up/account site
// (WebPages), all on loopback. It keeps accounts, sessions, registrations and messages in memory and
// answers every request from them. Tests start it in-process; main() starts it alone so that several
// app processes can share one.
package server;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubServer implements AutoCloseable {
    public static final int DEFAULT_BASE_PORT = 3000;
    public static final int DEFAULT_HTTPS_PORT = 3443;
    /** R.string.app_protocol_link: the quick-register page hands the app this link with its token. */
    public static final String APP_LINK = "rallator://";
    /** R.integer.Preference_Default_Country_Code: the app drops it from a long SIM number. */
    public static final String COUNTRY_CODE = "62";
    /** Message kinds, each fetched on the file-server port by its own instruction. */
    public static final int TEXT = 0, VOICEMAIL = 1, DATA = 2;

    // Rates every account starts with (currency units, as UserInfoGeneric reads them). The balance
    // starts at 0, so billing stays unpaid until a test's own call adds credit. Log-in, sync and the
    // look-ups are free (TCP/UDP units 0) and receiving is free (no MT coefficients).
    static final float DATA_COEF = 1f, TEXT_UNITS = 0.05f, SMS_UNITS = 0.2f, VMAIL_UNITS = 0.1f;
    static final int MAX_UPLOAD = 524288;
    static final String KEY_PASSWORD = "stubserver";

    public final int basePort, httpsPort;
    final String keystore;
    final SecureRandom random = new SecureRandom();
    final Map<Long, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, Long> tokens = new ConcurrentHashMap<>();
    final Map<String, Long> spentTokens = new ConcurrentHashMap<>();
    final Map<String, Integer> vouchers = new ConcurrentHashMap<>();
    final List<Message> messages = new CopyOnWriteArrayList<>();
    final AtomicLong nextBilling = new AtomicLong(1001);
    private BinaryServices binary;
    private WebPages web;

    public static final class Account {
        public final long ext;
        public volatile long pin, billing, tk1, tk2, tk3, alias;
        public volatile String terminal;
        /** Credit in cents. */
        public volatile int balance;
        /** Push channels the app has opened for this number (RequestClientRegister). */
        public volatile int registrations;
        /** See setStatus and block. */
        volatile String status = "active";
        volatile boolean blocked, tracking;
        /** The sessions of the latest log-ins: the app may log in from two threads at once. */
        final java.util.Deque<byte[]> sessions = new java.util.concurrent.ConcurrentLinkedDeque<>();

        Account(long ext) { this.ext = ext; }

        void addSession(byte[] session) {
            sessions.addFirst(session);
            while (sessions.size() > 4) sessions.pollLast();
        }

        boolean hasSession(byte[] session) {
            for (byte[] s : sessions) if (java.util.Arrays.equals(s, session)) return true;
            return false;
        }
    }

    public static final class Message {
        public final long from, to, time = System.currentTimeMillis();
        public final int kind;
        public final byte[] body;
        /** Offered on a push or handed out, and not yet acknowledged. */
        volatile boolean offered;
        public volatile boolean delivered;

        Message(long from, long to, int kind, byte[] body) {
            this.from = from; this.to = to; this.kind = kind; this.body = body;
        }

        /** The primary segment type of a data message (the app's cost class); 0 text, 1 voicemail. */
        public byte type() {
            return kind == DATA ? (body.length > 2 && body[1] > 0 ? body[2] : 0x7F) : (byte) kind;
        }

        /** The text of a text message, or of a data message's text or SMS segment; else null. */
        public String text() {
            byte[] b = kind == TEXT ? body : kind == DATA ? segment(body, 0) : null;
            if (b == null && kind == DATA) b = segment(body, 2);
            return b == null ? null : new String(b, StandardCharsets.UTF_8);
        }
    }

    public StubServer() { this(DEFAULT_BASE_PORT, DEFAULT_HTTPS_PORT); }

    public StubServer(int basePort, int httpsPort) { this(basePort, httpsPort, System.getProperty("stubserver.keystore")); }

    /** keystore: a PKCS12 file (password "stubserver"); null takes stub-server.p12 from the class path. */
    public StubServer(int basePort, int httpsPort, String keystore) {
        this.basePort = basePort; this.httpsPort = httpsPort; this.keystore = keystore;
    }

    public synchronized StubServer start() throws Exception {
        binary = new BinaryServices(this);
        web = new WebPages(this);
        try {
            binary.start();
            web.start();
        } catch (Exception e) {
            stop();
            throw e;
        }
        return this;
    }

    public synchronized void stop() {
        if (web != null) web.stop();
        if (binary != null) binary.stop();
        web = null; binary = null;
    }

    @Override public void close() { stop(); }

    // ---- what tests (and the start command) may call ----

    /** Issues (or re-issues) credentials for a number, as the activation page does for its token. */
    public String activate(long number) {
        Account a = accounts.computeIfAbsent(number, Account::new);
        synchronized (a) {
            if (a.billing == 0) { a.billing = nextBilling.getAndIncrement(); a.alias = a.billing; }
            a.pin = 100000 + random.nextInt(900000);
            a.terminal = String.format("T%09d", random.nextInt(1000000000)).substring(0, terminalLength); // 10 bytes at most (see Header)
            a.tk1 = random.nextLong(); a.tk2 = random.nextLong(); a.tk3 = random.nextLong();
            a.sessions.clear();
            return a.ext + ";" + a.pin + ";" + a.terminal + ";" + a.billing + ";" + a.tk1 + ";" + a.tk2 + ";" + a.tk3
                    + ";IPV4=127.0.0.1;" + basePort + ";1;0;0;1";
        }
    }

    public Account account(long ext) { return accounts.get(ext); }

    /** Credit is only ever added by a test's own call (or a voucher it set up). */
    public void addCredit(long ext, int cents) {
        Account a = accounts.get(ext);
        synchronized (a) { a.balance += cents; }
    }

    public int balance(long ext) { return accounts.get(ext).balance; }

    /**
     * The account's state from now on: "active", "grace", "suspended", "terminated" or "quarantined"
     * go to the client in the log-in's generic data (field 10); "expired" refuses the log-in (reply 2).
     */
    public void setStatus(long ext, String status) { accounts.get(ext).status = status; }

    /** Blocks the account (generic data field 13) until the user-details page is confirmed. */
    public void block(long ext) { accounts.get(ext).blocked = true; }

    /** Lets the account's app report its location (generic data field 3). */
    public void allowTracking(long ext) { accounts.get(ext).tracking = true; }

    /** Activations the page answers TRYAGAIN (busy) before it serves the next. */
    public volatile int busyActivations;

    /** The lowest MiniHeader version the log-in takes; an older client is answered 203 (wrong version). */
    public volatile int minClientVersion = BinaryServices.VERSION;

    /** Pushes and call offers reach the app in pieces (BinaryServices.Registration.head). */
    public volatile boolean segmentedPushes;

    /** The log-in's generic data in place of the account's own (another server's version or length), if set. */
    public volatile String loginGenericData;

    /** The length of the terminal ids issued from now on; the app's headers hold up to 10 bytes. */
    public volatile int terminalLength = 10;

    /** A voucher code the top-up page credits once. */
    public void addVoucher(String code, int cents) { vouchers.put(code, cents); }

    /** Every message stored for a recipient, delivered or still waiting, oldest first. */
    public List<Message> messagesFor(long ext) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) if (m.to == ext) list.add(m);
        return list;
    }

    /** Another phone, registered under this number (activated if new): it takes and places calls (FarPhone). */
    public FarPhone phone(long number) { return binary.calls.phone(number); }

    public boolean isRegistered(long ext) { BinaryServices b = binary; return b != null && b.online.containsKey(ext); }

    /** A text from another phone: stored as a data message and pushed if the recipient is online. */
    public Message sendText(long from, long to, String text) {
        return deliver(from, to, DATA, dataMessage(0, text.getBytes(StandardCharsets.UTF_8)));
    }

    public Message deliver(long from, long to, int kind, byte[] body) {
        Message m = new Message(from, to, kind, body);
        messages.add(m);
        BinaryServices b = binary;
        if (b != null) b.offer(m);
        return m;
    }

    /** The SSL context a client (the WebView stand-in) uses to trust this server's key. */
    public static SSLContext clientSslContext() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore(System.getProperty("stubserver.keystore")));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        int base = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_BASE_PORT;
        int https = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_HTTPS_PORT;
        new StubServer(base, https).start();
        System.out.println("Stub server on 127.0.0.1: base port " + base + " (voice " + (base + 2) + ", router "
                + (base + 3) + ", file " + (base + 4) + ", info/UDP " + (base + 99) + "), HTTPS " + https);
        Thread.currentThread().join();
    }

    // ---- shared by the services ----

    /** The number a token was issued for; each token works once. */
    Long redeem(String token) {
        Long number = token == null ? null : tokens.remove(token);
        if (number != null) spentTokens.put(token, number);
        return number;
    }

    String issueToken(long number) {
        String token = Long.toString(100000000000L + Math.floorMod(random.nextLong(), 900000000000L)); // 12 digits
        tokens.put(token, number);
        return token;
    }

    /** Waiting messages of one kind for a recipient, not counting those on offer. */
    int waiting(long ext, int kind) {
        int n = 0;
        for (Message m : messages) if (m.to == ext && m.kind == kind && !m.delivered && !m.offered) n++;
        return n;
    }

    /** Reserves the oldest waiting message of a kind; the caller clears offered when done. */
    synchronized Message take(long ext, int kind) {
        for (Message m : messages) {
            if (m.to == ext && m.kind == kind && !m.delivered && !m.offered) { m.offered = true; return m; }
        }
        return null;
    }

    /** Cents a message costs its sender, as UserInfoGeneric.GetDataCost reckons it. */
    static int cost(float units, int bytes) {
        if (units == 0) return 0;
        return Math.round(Math.max(bytes * DATA_COEF / 1048576f, units) * 100);
    }

    /** ServerHub.GetDataMessageCoef's rate for a data-message type. */
    static float units(int type) {
        switch (type) {
            case 10: return 0;
            case 0: return TEXT_UNITS;
            case 2: return SMS_UNITS;
            case 11: case 12: case 14: return 0;
            default: return VMAIL_UNITS;
        }
    }

    /** Log-in generic data, version 5 with all 18 fields (the count ServerHub.ParseGenericData reads). */
    String genericData(Account a) {
        if (loginGenericData != null) return loginGenericData;
        return "5;0;" + MAX_UPLOAD + ";" + (a.tracking ? 1 : 0) + ";100;0;1;2;0;No package;" + a.status + ";-1;0;" + (a.blocked ? 1 : 0) + ";1;800;24;0";
    }

    /** RawDataMessage layout: version 0, segment count, then type, i32 length (with its 5-byte head), data. */
    public static byte[] dataMessage(int type, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(7 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0).put((byte) 1).put((byte) type).putInt(5 + payload.length).put(payload);
        return b.array();
    }

    /** The payload of a data message's segment of the given type, or null. */
    static byte[] segment(byte[] body, int type) {
        if (body.length < 2 || body[0] != 0) return null;
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        b.position(2);
        for (int i = 0; i < (body[1] & 0xFF) && b.remaining() >= 5; i++) {
            int t = b.get(), len = b.getInt() - 5;
            if (len < 0 || len > b.remaining()) return null;
            byte[] d = new byte[len];
            b.get(d);
            if (t == type) return d;
        }
        return null;
    }

    static KeyStore keyStore(String path) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = path != null ? Files.newInputStream(Paths.get(path))
                : StubServer.class.getResourceAsStream("/stub-server.p12")) {
            if (in == null) throw new IllegalStateException("stub-server.p12 is not on the class path (built by pom.xml)");
            ks.load(in, KEY_PASSWORD.toCharArray());
        }
        return ks;
    }

    SSLContext serverSslContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(keystore), KEY_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}

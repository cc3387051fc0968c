// Stand-in for the backend's binary services on the base port (network/ServerHub and
// asynctask/RegistrationThread are the clients): the voice server (log-in, app-user check, alias look-up),
// the VoIP router (registration with its push channel, unregister, "is registered", put text/SMS/
// voicemail/data messages) and the file server (get messages) over TCP, and the info service (sync) over
// UDP. Every TCP request opens with a MiniHeader; the handler registered for its port and instruction
// reads the rest. Call routing, calling, ringing and the calls' UDP relay are in Calls.
package server;

import com.branotec.android.protocol.LibSec;
import com.branotec.android.protocol.Reply;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import server.StubServer.Account;
import server.StubServer.Message;

final class BinaryServices {
    // Port offsets from the base port (ServerHub.SetBasePort).
    static final int PHONE = 0, LINE = 1, VOICE = 2, ROUTER = 3, FILE = 4, INFO = 99;
    static final byte[] MAGIC = {(byte) 0x9E, (byte) 0x8E, (byte) 0x9E, (byte) 0x8C};
    static final byte VERSION = 7; // R.integer.Preference_L_Version
    static final int ACK = 0xC8, DECLINE = 0x05, PING = 0xFF;
    static final int NO_ROUTE_CHARGE = 1000000000; // ServerHub.NO_ROUTE_CHARGE
    static final long CREDIT_NUMBER = 9995; // DataMessageUploader.CreditManagementNumber

    interface Handler { void handle(Conn c, int instruction) throws Exception; }

    final StubServer s;
    /**
     * Every listener, the info socket and each call relay bind to this loopback address, so unlike
     * a deployed backend the stub only answers clients on the same machine.
     */
    final InetAddress loopback = InetAddress.getLoopbackAddress();
    final Map<Integer, Map<Integer, Handler>> handlers = new HashMap<>();
    final Map<Long, Registration> online = new ConcurrentHashMap<>();
    final Set<Socket> open = ConcurrentHashMap.newKeySet();
    final List<ServerSocket> listeners = new ArrayList<>();
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    DatagramSocket info;
    final Calls calls = new Calls(this);

    BinaryServices(StubServer s) {
        this.s = s;
        on(ROUTER, 0x4B, calls::route);
        on(ROUTER, 0x4C, calls::route);
        on(PHONE, 0x03, calls::calling);
        on(LINE, 0x03, calls::calling);
        on(PHONE, 0x04, calls::ringing);
        on(LINE, 0x04, calls::ringing);
        on(VOICE, 0x4C, this::login);
        on(VOICE, 0x06, this::checkUserExt);
        on(VOICE, 0x07, this::resolveAlias);
        on(ROUTER, 0x00, this::register);
        on(ROUTER, 0x02, this::unregister);
        on(ROUTER, 0x13, this::checkIfRegistered);
        on(ROUTER, 0x51, this::put);
        on(ROUTER, 0x52, this::put);
        on(ROUTER, 0x54, this::put);
        on(ROUTER, 0x55, this::put);
        on(FILE, 0x41, this::get);
        on(FILE, 0x44, this::get);
        on(FILE, 0x48, this::get);
    }

    void on(int port, int instruction, Handler h) {
        handlers.computeIfAbsent(port, p -> new HashMap<>()).put(instruction, h);
    }

    void start() throws IOException {
        info = new DatagramSocket(new InetSocketAddress(loopback, s.basePort + INFO));
        pool.execute(this::serveInfo);
        for (int port : handlers.keySet()) {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(loopback, s.basePort + port));
            listeners.add(ss);
            pool.execute(() -> {
                while (!ss.isClosed()) {
                    try {
                        Socket so = ss.accept();
                        pool.execute(() -> serve(port, so));
                    } catch (IOException e) { /* closed */ }
                }
            });
        }
    }

    void stop() {
        for (ServerSocket ss : listeners) close(ss);
        if (info != null) info.close();
        calls.stop();
        for (Socket so : open) close(so);
        pool.shutdownNow();
    }

    void serve(int port, Socket so) {
        open.add(so);
        try {
            so.setSoTimeout(15000);
            so.setTcpNoDelay(true);
            Conn c = new Conn(so);
            byte[] head = c.read(6);
            c.version = head[4];
            Handler h = handlers.get(port).get(head[5] & 0xFF);
            if (!Arrays.equals(Arrays.copyOf(head, 4), MAGIC)) c.reply(Reply.WrongRequest);
            else if (h == null) c.reply(Reply.WrongInstruction);
            else h.handle(c, head[5] & 0xFF);
            // Let the client read the reply and close first, so unread bytes can't reset the connection.
            so.shutdownOutput();
            so.setSoTimeout(2000);
            while (so.getInputStream().read() >= 0) { }
        } catch (Exception e) {
            if (!(e instanceof IOException)) e.printStackTrace();
        } finally {
            open.remove(so);
            close(so);
        }
    }

    // ---- voice server ----

    /** GetUserInfoMobileGeneric: HeaderSec(12), salt, signed PIN, then the 76-byte UserInfoGeneric. */
    void login(Conn c, int instruction) throws Exception {
        ByteBuffer h = c.le(26);
        long ext = h.getLong();
        String terminal = ascii(h, 10);
        long billing = h.getLong();
        Account a = s.account(ext);
        if (c.version < s.minClientVersion) { c.reply(Reply.WrongVersion); return; }
        if (a == null || a.billing != billing || !a.terminal.equals(terminal)) { c.reply(Reply.TerminalNotRegistered); return; }
        int salt = c.salt();
        byte[] sig = c.read(20);
        c.read(c.le(2).getShort() & 0xFFFF); // the client's generic data (device details), not kept
        if (!Arrays.equals(sig, LibSec.CreateUserInfoSignature(a.tk1, a.tk2, a.tk3, salt, a.billing, a.pin))) {
            c.reply(3); // LoginThread: wrong PIN
            return;
        }
        if ("expired".equals(a.status)) { c.reply(2); return; } // LoginThread: expired
        byte[] session = new byte[8];
        s.random.nextBytes(session);
        a.addSession(session);
        byte[] generic = s.genericData(a).getBytes(StandardCharsets.UTF_8);
        ByteBuffer u = le(1 + 76 + generic.length);
        u.put((byte) Reply.OK);
        u.put((byte) Reply.OK).putInt(a.balance).putInt(1); // status, balance (cents), origin > 0: prepaid
        u.putFloat(StubServer.DATA_COEF).putFloat(0).putFloat(0).putFloat(StubServer.VMAIL_UNITS); // data, tcp, udp, vmail
        u.put((byte) Math.min(255, s.waiting(ext, StubServer.VOICEMAIL))).putLong(0).put(session);
        u.put((byte) Math.min(255, s.waiting(ext, StubServer.TEXT)));
        u.putFloat(StubServer.TEXT_UNITS).putFloat(StubServer.SMS_UNITS);
        u.put((byte) Calls.MIN_TIME).put((byte) Calls.INCREMENT); // call minimum and incremental time (s)
        u.putFloat(0).putFloat(0).putFloat(0); // MT coefficients: receiving is free
        u.put((byte) Math.min(255, s.waiting(ext, StubServer.DATA))).putLong(-1L); // every segment type allowed
        u.putShort((short) generic.length).put(generic);
        c.send(u.array());
    }

    /** CheckUserExt (one number: 1 app user, 3 not) or CheckUserExts (several: each number or 0). */
    void checkUserExt(Conn c, int instruction) throws Exception {
        if (session(c) == null) return;
        List<Long> numbers = new ArrayList<>();
        do numbers.add(c.le(8).getLong()); while (c.in.available() >= 8);
        if (numbers.size() == 1) {
            c.send(new byte[]{(byte) Reply.OK, (byte) (s.account(numbers.get(0)) != null ? 1 : 3)});
            return;
        }
        ByteBuffer r = le(1 + 8 * numbers.size()).put((byte) Reply.OK);
        for (long n : numbers) r.putLong(s.account(n) != null ? n : 0);
        c.send(r.array());
    }

    /** ResolveAlias: the account whose alias was dialled after ##. */
    void resolveAlias(Conn c, int instruction) throws Exception {
        if (session(c) == null) return;
        long alias = c.le(8).getLong();
        for (Account a : s.accounts.values()) {
            if (a.alias == alias) { c.send(le(9).put((byte) Reply.OK).putLong(a.ext).array()); return; }
        }
        c.reply(Reply.NoRoute);
    }

    // ---- router ----

    /** RequestClientRegister: the connection then stays open as the user's push channel. */
    void register(Conn c, int instruction) throws Exception {
        Account a = session(c);
        if (a == null) return;
        c.read(12); // count, ext (the session's own), then flags/lat/lon
        if (c.in.available() > 0) c.read(1);
        Registration r = new Registration(a, c);
        a.registrations++;
        Registration old = online.put(a.ext, r);
        if (old != null) old.close();
        c.reply(Reply.OK);
        r.serve();
    }

    void unregister(Conn c, int instruction) throws Exception {
        Account a = session(c);
        if (a == null) return;
        c.read(10);
        Registration r = online.remove(a.ext);
        if (r != null) r.close();
        c.reply(Reply.OK);
    }

    /** CheckIfRegistered: each number that is online now, else 0. */
    void checkIfRegistered(Conn c, int instruction) throws Exception {
        if (session(c) == null) return;
        int count = c.read();
        ByteBuffer in = c.le(8 * count), r = le(1 + 8 * count).put((byte) Reply.OK);
        for (int i = 0; i < count; i++) {
            long n = in.getLong();
            r.putLong(online.containsKey(n) || calls.phones.containsKey(n) ? n : 0); // a FarPhone is registered too
        }
        c.send(r.array());
    }

    /** Put voicemail (0x51), text (0x52), SMS (0x54) or data message (0x55): salt, signed destination, body. */
    void put(Conn c, int instruction) throws Exception {
        Account a = session(c);
        if (a == null) return;
        int salt = c.salt();
        ByteBuffer h = c.le(28);
        long dest = h.getLong();
        byte[] sig = new byte[20];
        h.get(sig);
        boolean data = instruction == 0x55;
        byte[] body = c.read(data ? c.le(4).getInt() : c.le(2).getShort() & 0xFFFF);
        byte[] sig2 = data && StubServer.segment(body, 12) != null ? c.read(20) : null; // credit transfer signs twice
        if (!Arrays.equals(sig, LibSec.CreateSignature(a.tk1, a.tk2, a.tk3, salt, dest))
                || (sig2 != null && !Arrays.equals(sig2, LibSec.CreateSignature2(a.tk1, a.tk2, a.tk3, salt, body)))) {
            c.reply(Reply.NotTrusted);
            return;
        }
        int kind = instruction == 0x51 ? StubServer.VOICEMAIL : data ? StubServer.DATA : StubServer.TEXT;
        int type = data ? new Message(0, 0, kind, body).type() : instruction == 0x54 ? 2 : kind;
        if (sig2 != null && dest == CREDIT_NUMBER) { transfer(c, a, StubServer.segment(body, 12)); return; }
        Account to = s.account(dest);
        synchronized (a) {
            int cost = StubServer.cost(StubServer.units(type), body.length);
            if (a.balance < cost) { c.reply(Reply.OutOfCredit); return; }
            if (to == null) { // no such app user and no SMS gateway here
                if (data) c.send(le(5).put((byte) Reply.OK_ExtraCost).putInt(NO_ROUTE_CHARGE).array());
                else c.reply(Reply.NoRoute);
                return;
            }
            a.balance -= cost;
        }
        if (data && type == 2) body[2] = 0; // an SMS to an app user arrives as a text
        c.reply(Reply.OK);
        s.deliver(a.ext, dest, kind, body);
    }

    /**
     * Credit transfer (AlertDialogEntryCreditTransfer): a type-12 segment, target (i64) and amount in
     * cents (i32), sent to the credit number moves the amount; the reply's charge (201 and i32) is what
     * PutUserDataMessage takes off the client's balance.
     */
    void transfer(Conn c, Account a, byte[] t) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(t).order(ByteOrder.LITTLE_ENDIAN);
        Account to = t.length == 12 ? s.account(b.getLong()) : null;
        int amount = t.length == 12 ? b.getInt() : 0;
        if (to == null || to == a || amount <= 0) { c.reply(Reply.NoRoute); return; }
        synchronized (a) {
            if (a.balance < amount) { c.reply(Reply.OutOfCredit); return; }
            a.balance -= amount;
        }
        synchronized (to) { to.balance += amount; }
        c.send(le(5).put((byte) Reply.OK_ExtraCost).putInt(amount).array());
    }

    /** Offers a new message on the recipient's push channel if the recipient is online. */
    void offer(Message m) {
        Registration r = online.get(m.to);
        if (r != null && !m.offered) {
            m.offered = true;
            r.pushes.add(m);
        }
    }

    // ---- file server ----

    /** Get voicemail (0x41), text (0x44) or data message (0x48): the oldest waiting one of that kind. */
    void get(Conn c, int instruction) throws Exception {
        Account a = session(c);
        if (a == null) return;
        int salt = c.salt();
        ByteBuffer h = c.le(28);
        long ext = h.getLong();
        byte[] sig = new byte[20];
        h.get(sig);
        if (ext != a.ext || !Arrays.equals(sig, LibSec.CreateSignature(a.tk1, a.tk2, a.tk3, salt, ext))) {
            c.reply(Reply.NotTrusted);
            return;
        }
        int kind = instruction == 0x41 ? StubServer.VOICEMAIL : instruction == 0x44 ? StubServer.TEXT : StubServer.DATA;
        Message m = s.take(a.ext, kind);
        if (m == null) { c.reply(Reply.NoRoute); return; }
        try {
            ByteBuffer tail = le(24).putLong(m.from).putLong(ticks(m.time)).putLong(0); // sender, date, group author
            if (kind == StubServer.DATA) {
                c.send(le(6).put((byte) Reply.OK).putInt(m.body.length).put(m.type()).array());
                if (c.read() != ACK) return; // declined: stays waiting
                c.send(m.body, tail.array());
            } else {
                c.send(le(3).put((byte) Reply.OK).putShort((short) m.body.length).array(), m.body, tail.array());
            }
            if (c.read() == ACK) m.delivered = true;
        } finally {
            m.offered = false;
        }
    }

    // ---- info service (UDP) ----

    /** GetUserNewsMobileGeneric: balance and waiting-message counts for the session's account. */
    void serveInfo() {
        byte[] buf = new byte[2048];
        while (!info.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                info.receive(p);
                ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
                byte[] reply;
                if (p.getLength() < 40 || !Arrays.equals(Arrays.copyOf(buf, 4), MAGIC) || buf[5] != 13) {
                    reply = new byte[]{(byte) Reply.WrongInstruction};
                } else {
                    b.position(6);
                    Account a = sessionOf(b);
                    if (a == null) {
                        reply = new byte[]{(byte) Reply.WrongSession};
                    } else {
                        reply = le(19).put((byte) Reply.OK).putInt(a.balance)
                                .put((byte) Math.min(127, s.waiting(a.ext, StubServer.VOICEMAIL))).put((byte) 0)
                                .putLong(ticks(System.currentTimeMillis()))
                                .put((byte) Math.min(127, s.waiting(a.ext, StubServer.TEXT)))
                                .put((byte) Math.min(127, s.waiting(a.ext, StubServer.DATA)))
                                .putShort((short) 0).array();
                    }
                }
                info.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) { /* closed */ }
        }
    }

    // ---- the push channel ----

    /** A registered user's connection; pushes are written one exchange at a time, whole unless segmentedPushes (head). */
    final class Registration {
        final Account a;
        final Conn c;
        final BlockingQueue<Message> pushes = new LinkedBlockingQueue<>();
        final BlockingQueue<Calls.Call> calls = new LinkedBlockingQueue<>();
        volatile boolean closed;

        Registration(Account a, Conn c) { this.a = a; this.c = c; }

        void serve() throws IOException {
            try {
                c.socket.setSoTimeout(100);
                while (!closed) {
                    Message m = pushes.poll();
                    if (m != null) { push(m); continue; }
                    Calls.Call k = calls.poll();
                    if (k != null) { BinaryServices.this.calls.offer(this, k); continue; }
                    try {
                        if (c.in.read() < 0) break; // the client's 0xFF keep-alive bytes are skipped
                    } catch (SocketTimeoutException e) { /* idle */ }
                }
            } finally {
                online.remove(a.ext, this);
                for (Message m : pushes) m.offered = false;
                for (Calls.Call k : calls) k.answer.complete(Reply.PhoneNotRegistered);
                close();
            }
        }

        /** RegistrationThread.ProcessData: offer (instr 7 text, 5 voicemail, 8 data), 0xC8, body and from, 0xC8. */
        void push(Message m) throws IOException {
            try {
                boolean data = m.kind == StubServer.DATA;
                ByteBuffer o = le(data ? 19 : 16).put(MAGIC).put(VERSION)
                        .put((byte) (data ? 8 : m.kind == StubServer.TEXT ? 7 : 5)).putLong(m.from);
                if (data) o.putInt(m.body.length).put(m.type());
                else o.putShort((short) m.body.length);
                head(o.array());
                if (answer() != ACK) return; // declined: the app fetches it later
                c.send(m.body, new byte[8]); // "from" is the author of a group message, else 0
                if (answer() == ACK) m.delivered = true;
            } finally {
                m.offered = false;
                c.socket.setSoTimeout(100);
            }
        }

        /** A push's or call offer's head: whole, or with segmentedPushes as a slow network may give it (MiniHeader, 4 bytes, the rest). */
        void head(byte[] b) throws IOException {
            if (!s.segmentedPushes) { c.send(b); return; }
            int[] cuts = { 0, 6, 10, b.length };
            for (int i = 1; i < cuts.length; i++) {
                if (i > 1) try { Thread.sleep(200); } catch (InterruptedException e) { throw new java.io.InterruptedIOException(); }
                c.send(Arrays.copyOfRange(b, cuts[i - 1], cuts[i]));
            }
        }

        int answer() throws IOException {
            c.socket.setSoTimeout(15000);
            int b;
            do b = c.read(); while (b == PING);
            return b;
        }

        void close() {
            closed = true;
            BinaryServices.close(c.socket);
        }
    }

    // ---- plumbing ----

    /** The rest of a SessionHeader (after its MiniHeader); a stale or unknown session is answered 9. */
    Account session(Conn c) throws IOException {
        Account a = sessionOf(c.le(34));
        if (a == null) c.reply(Reply.WrongSession);
        return a;
    }

    Account sessionOf(ByteBuffer b) {
        long ext = b.getLong();
        String terminal = ascii(b, 10);
        long billing = b.getLong();
        byte[] session = new byte[8];
        b.get(session);
        Account a = s.account(ext);
        return a != null && a.billing == billing && terminal.equals(a.terminal) && a.hasSession(session) ? a : null;
    }

    static String ascii(ByteBuffer b, int n) {
        byte[] t = new byte[n];
        b.get(t);
        return new String(t, StandardCharsets.US_ASCII).trim();
    }

    /** .NET DateTime ticks, as ServerHub.ConvertDotNetToJavaDate reads them. */
    static long ticks(long millis) { return millis * 10000 + 621355968000000000L; }

    static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    static void close(java.io.Closeable c) {
        try { c.close(); } catch (IOException e) { /* already closed */ }
    }

    static final class Conn {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        int version; // the request's MiniHeader version

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        byte[] read(int n) throws IOException {
            byte[] b = new byte[n];
            in.readFully(b);
            return b;
        }

        ByteBuffer le(int n) throws IOException { return ByteBuffer.wrap(read(n)).order(ByteOrder.LITTLE_ENDIAN); }

        int read() throws IOException {
            int b = in.read();
            if (b < 0) throw new EOFException();
            return b;
        }

        void reply(int code) throws IOException { send(new byte[]{(byte) code}); }

        /** Writes the parts as one write, so each reply or push arrives whole. */
        synchronized void send(byte[]... parts) throws IOException {
            int n = 0;
            for (byte[] p : parts) n += p.length;
            ByteBuffer all = ByteBuffer.allocate(n);
            for (byte[] p : parts) all.put(p);
            out.write(all.array());
            out.flush();
        }

        /** 200 and a fresh salt (i32, little-endian), for the signed part that follows. */
        int salt() throws IOException {
            int salt = java.util.concurrent.ThreadLocalRandom.current().nextInt();
            send(BinaryServices.le(5).put((byte) Reply.OK).putInt(salt).array());
            return salt;
        }
    }
}

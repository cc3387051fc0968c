// Stand-in for the backend's call path (network/ServerHub and asynctask/RegistrationThread are the
// clients): the VoIP router's call routing (ClientRoutingSec, 0x4B phone / 0x4C line call), the voice
// server's calling (ClientCalling, 0x03, the caller) and ringing (Ringing, 0x04, the callee) exchanges on
// the phone and line ports, the incoming-call offer on the callee's registration socket, and the relay of
// each call's UDP packets between its two parties, which bills a routed call to its caller. A FarPhone
// stands in for the other phone of a call.
package server;

import com.branotec.android.protocol.LibSec;
import com.branotec.android.protocol.Reply;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;

import server.BinaryServices.Conn;
import server.BinaryServices.Registration;
import server.StubServer.Account;

final class Calls {
    /** ReplyClientCalling and ReplyRinging add the port offset to 3100, whatever the base port. */
    static final int UDP_BASE = 3100;
    /** Cost per minute (currency units) at quality low, medium, high, as ReplyClientRouting reads them. */
    static final float[] RATES = {0.05f, 0.1f, 0.2f};
    /** The minimum time charged when a call is answered, then the increment charged as each begins (s), as the log-in gives them. */
    static final int MIN_TIME = 60, INCREMENT = 60;
    static final int TALK = Reply.Talking, BUSY = Reply.Busy, CANCEL = Reply.Cancel, STOP = 255;
    /**
     * Route replies and incoming-call offers always name this loopback address as the server to
     * use next, so the app's follow-up connections come back to this same process rather than to a
     * separate voice server host.
     */
    static final byte[] IP = {127, 0, 0, 1};

    final BinaryServices b;
    /** Routes handed out, by caller, until the caller's ClientCalling. */
    final Map<Long, Call> routed = new ConcurrentHashMap<>();
    /** Calls offered to a callee, by call id, until its Ringing. */
    final Map<Long, Call> offered = new ConcurrentHashMap<>();
    final Map<Long, FarPhone> phones = new ConcurrentHashMap<>();
    final Set<Call> live = ConcurrentHashMap.newKeySet();
    final AtomicInteger nextOffset = new AtomicInteger();

    Calls(BinaryServices b) { this.b = b; }

    /** A call between two numbers: its answer (3 talk, 4 busy, 5 cancelled, or an error) and its UDP relay. */
    final class Call {
        final long id = b.s.random.nextLong(), from, to;
        final boolean line;
        int quality, cidType;
        long cid;
        /** Routed to the app's caller, who pays: the units counted so far and when the next increment begins. */
        boolean paid;
        float units;
        long due;
        final CompletableFuture<Integer> answer = new CompletableFuture<>();
        DatagramSocket udp;
        int offset;
        volatile SocketAddress caller, callee;

        Call(long from, long to, boolean line) { this.from = from; this.to = to; this.line = line; }

        byte convId() { return (byte) offset; } // 0..127, never 0xFF ("none")
    }

    /** ClientRoutingSec: salt, signed number, lat/lon; 2, the voice server's IP and the rates, or why not. */
    void route(Conn c, int instruction) throws Exception {
        Account a = b.session(c);
        if (a == null) return;
        int salt = c.salt();
        ByteBuffer m = c.le(30);
        long number = m.getLong();
        byte[] sig = new byte[20];
        m.get(sig);
        if (!Arrays.equals(sig, LibSec.CreateSignature(a.tk1, a.tk2, a.tk3, salt, number))) c.reply(Reply.NotTrusted);
        else if (b.s.account(number) == null) c.reply(Reply.NoRoute); // not a user, and no gateway here
        else if (!b.online.containsKey(number) && !phones.containsKey(number)) c.reply(Reply.PhoneNotRegistered);
        else if (a.balance <= 0) c.reply(Reply.OutOfCredit);
        else {
            Call k = new Call(a.ext, number, instruction == 0x4C);
            k.paid = true;
            routed.put(a.ext, k);
            ByteBuffer r = BinaryServices.le(17).put((byte) Reply.Reserved).put(IP);
            for (float f : RATES) r.putFloat(f);
            c.send(r.array());
        }
    }

    /** ClientCalling (caller): login session, quality, caller id; then 3, port offset (and conversation id). */
    void calling(Conn c, int instruction) throws Exception {
        ByteBuffer q = c.le(18);
        byte[] session = new byte[8];
        q.get(session);
        Call k = null;
        for (Account a : b.s.accounts.values()) if (a.hasSession(session)) k = routed.remove(a.ext);
        if (k == null) { c.reply(Reply.WrongSession); return; }
        k.quality = q.get();
        k.cidType = q.get();
        k.cid = q.getLong();
        start(k);
        int answer = await(k, c, x -> CANCEL); // the caller hangs up (0x05) or goes
        if (answer == TALK) c.send(k.line ? new byte[]{TALK, (byte) k.offset} : new byte[]{TALK, (byte) k.offset, k.convId()});
        else if (answer != CANCEL) c.reply(answer);
    }

    /** Ringing (callee): the call id; 200 and the call's details, then the callee's 3 or 4, or the caller's 5. */
    void ringing(Conn c, int instruction) throws Exception {
        Call k = offered.remove(c.le(8).getLong());
        if (k == null) { c.reply(Reply.NoRoute); return; }
        c.send(BinaryServices.le(13).put((byte) Reply.OK).put((byte) k.offset).put((byte) k.quality)
                .put((byte) k.cidType).putLong(k.cid).put(k.convId()).array());
        if (await(k, c, x -> x == TALK ? TALK : BUSY) == CANCEL) c.reply(CANCEL); // a missed call
    }

    /** Opens the call's relay and offers it to the callee: a FarPhone, or a registered app by its push channel. */
    void start(Call k) throws IOException {
        for (int i = 0; i < 128 && k.udp == null; i++) {
            int offset = nextOffset.getAndIncrement() & 127; // ReplyRinging reads the offset signed
            try {
                k.udp = new DatagramSocket(new InetSocketAddress(b.loopback, UDP_BASE + offset));
                k.offset = offset;
            } catch (BindException e) { /* taken */ }
        }
        if (k.udp == null) { k.answer.complete(Reply.UnableToJoin); return; }
        live.add(k);
        b.pool.execute(() -> relay(k));
        FarPhone p = phones.get(k.to);
        Registration r = b.online.get(k.to);
        if (p != null) p.ring(k);
        else if (r != null) r.calls.add(k);
        else k.answer.complete(Reply.PhoneNotRegistered);
    }

    /** On the callee's registration socket (RegistrationThread.HandleIncomingCall): 0x02 it rings, 0x04 busy. */
    void offer(Registration r, Call k) throws IOException {
        offered.put(k.id, k);
        try {
            r.head(BinaryServices.le(34).put(BinaryServices.MAGIC).put(BinaryServices.VERSION).put((byte) 1) // phone port
                    .putLong(k.from).put(IP).putLong(k.id).putLong(k.to).array());
            if (r.answer() != 0x02) k.answer.complete(BUSY);
        } catch (IOException e) {
            k.answer.complete(BUSY);
            throw e;
        } finally {
            if (k.answer.isDone()) offered.remove(k.id);
            r.c.socket.setSoTimeout(100);
        }
    }

    /** Waits for the call's answer, reading what this party sends meanwhile; ends unanswered after 110 s. */
    int await(Call k, Conn c, IntUnaryOperator onByte) throws IOException {
        c.socket.setSoTimeout(100);
        for (int i = 0; !k.answer.isDone(); i++) {
            try {
                int x = c.in.read();
                k.answer.complete(onByte.applyAsInt(x));
            } catch (SocketTimeoutException e) {
                if (i > 1100) k.answer.complete(Reply.NoProgress); // before the caller's own 120 s
            } catch (IOException e) {
                k.answer.complete(onByte.applyAsInt(-1));
            }
        }
        return k.answer.join();
    }

    /**
     * Forwards each datagram to the other party, as it is. Parties are learnt from their source
     * addresses: the opening packet [conversation id, role] names the role (0 caller, 1 callee); a line
     * call's caller sends none. Ends on a hang-up or out-of-credit meta packet, or 20 s without packets.
     */
    void relay(Call k) {
        byte[] buf = new byte[2048];
        try (DatagramSocket udp = k.udp) {
            udp.setSoTimeout(500);
            for (int idle = 0; idle < 40; ) {
                charge(k);
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    udp.receive(p);
                    idle = 0;
                } catch (SocketTimeoutException e) {
                    if (k.answer.isDone() && k.answer.join() != TALK) break;
                    if (k.answer.isDone()) idle++;
                    continue;
                }
                SocketAddress from = p.getSocketAddress();
                if (p.getLength() == 2 && buf[0] == k.convId()) {
                    if (buf[1] == 0) k.caller = from; else k.callee = from;
                    continue;
                }
                if (k.caller == null && !from.equals(k.callee)) k.caller = from;
                else if (k.callee == null && !from.equals(k.caller)) k.callee = from;
                SocketAddress to = from.equals(k.caller) ? k.callee : from.equals(k.callee) ? k.caller : null;
                if (to != null) udp.send(new DatagramPacket(buf, p.getLength(), to));
                if (p.getLength() == 229 && buf[0] >= 0 && buf[0] <= 9) k.quality = buf[0]; // both ends take it
                if (p.getLength() == 229 && (buf[0] & 0xFF) >= 254) return;
            }
            byte[] stop = new byte[229]; // neither side is heard from: tell both the call is over
            stop[0] = (byte) STOP;
            for (SocketAddress to : new SocketAddress[]{k.caller, k.callee})
                if (to != null) udp.send(new DatagramPacket(stop, stop.length, to));
        } catch (IOException e) {
            /* closed */
        } finally {
            live.remove(k);
            charge(k);
            Account a = b.s.account(k.from);
            synchronized (a) { a.balance -= Math.round(k.units * 100); }
        }
    }

    /**
     * Counts a paid call as IpPhone counts it on the call screen: the minimum time once answered, then
     * each increment as it begins, at the route's rate for the quality then.
     */
    void charge(Call k) {
        if (!k.paid || k.answer.getNow(0) != TALK) return;
        long now = System.currentTimeMillis();
        if (k.due == 0) k.due = now;
        for (int time; now >= k.due; k.due += time * 1000L) {
            time = k.units == 0 ? MIN_TIME : INCREMENT;
            k.units += RATES[Math.min(k.quality, 2)] * time / 60f;
        }
    }

    void stop() {
        for (Call k : live) { k.answer.complete(Reply.Cancel); k.udp.close(); }
    }

    FarPhone phone(long number) {
        if (b.s.account(number) == null) b.s.activate(number);
        return phones.computeIfAbsent(number, n -> new FarPhone(this, n));
    }
}

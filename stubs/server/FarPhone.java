// Stand-in for the other phone of a call (a device, not this app): a registered number that answers
// the app's calls after a moment's ringing, rings the app, and in a call sends back each voice packet it
// receives through the call's UDP relay, keeping the meta commands (quality, DTMF, hang-up) the app sends.
package server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class FarPhone {
    public final long number;
    /** The meta commands received in calls: quality 0-9, DTMF 10-21, 253 stand-by, 254/255 the end. */
    public final List<Integer> meta = new CopyOnWriteArrayList<>();
    /** Voice packets received (and sent back). */
    public final AtomicInteger voice = new AtomicInteger();
    final Calls calls;
    volatile Calls.Call current;
    volatile DatagramSocket media;

    FarPhone(Calls calls, long number) { this.calls = calls; this.number = number; }

    /**
     * Calls a registered number; completes with the answer: 3 answered (talking from then on), 4 busy or
     * rejected, 5 when this phone hung up first, 13 not registered.
     */
    public CompletableFuture<Integer> call(long to) throws IOException {
        Calls.Call k = calls.new Call(number, to, false);
        k.quality = 1;
        k.cid = number;
        current = k;
        calls.start(k);
        return k.answer.thenApply(x -> {
            if (x == Calls.TALK) calls.b.pool.execute(() -> talk(k, 0));
            return x;
        });
    }

    /** Hangs up: stops ringing, or ends the call in progress with a hang-up packet. */
    public void hangUp() throws IOException {
        Calls.Call k = current;
        if (k == null || k.answer.complete(Calls.CANCEL)) return;
        DatagramSocket so = media;
        if (so != null) {
            byte[] stop = new byte[229];
            stop[0] = (byte) Calls.STOP;
            so.send(new DatagramPacket(stop, stop.length, new InetSocketAddress(calls.b.loopback, Calls.UDP_BASE + k.offset)));
            so.close();
        }
    }

    /** A call for this phone: it rings a moment, then answers. */
    void ring(Calls.Call k) {
        current = k;
        calls.b.pool.execute(() -> {
            try { Thread.sleep(300); } catch (InterruptedException e) { return; }
            if (k.answer.complete(Calls.TALK)) talk(k, 1);
        });
    }

    /** The call's audio: the opening packet, then each voice packet back to where it came from. */
    void talk(Calls.Call k, int role) {
        InetSocketAddress relay = new InetSocketAddress(calls.b.loopback, Calls.UDP_BASE + k.offset);
        byte[] buf = new byte[2048];
        try (DatagramSocket so = new DatagramSocket(new InetSocketAddress(calls.b.loopback, 0))) {
            media = so;
            so.setSoTimeout(500);
            so.send(new DatagramPacket(new byte[]{k.convId(), (byte) role}, 2, relay));
            while (!k.udp.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try { so.receive(p); } catch (SocketTimeoutException e) { continue; }
                if (p.getLength() == 229) {
                    meta.add(buf[0] & 0xFF);
                    if ((buf[0] & 0xFF) >= 254) break;
                } else {
                    if (p.getLength() >= 9) voice.incrementAndGet();
                    so.send(new DatagramPacket(buf, p.getLength(), relay));
                }
            }
        } catch (IOException e) {
            /* hung up */
        } finally {
            media = null;
        }
    }
}

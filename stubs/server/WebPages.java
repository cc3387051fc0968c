// Stand-in for the backend's HTTPS site (R.string.activation_host:activation_port): quick register
// (RallaTorRegisterActivity), registration (ProvisioningActivity's "no SMS" page), activation by token
// (ProvisioningActivity), active subscriptions (GetActiveSubsInfoTask), voucher top-up (TopUpActivity)
// and the plain account, purchase (with a blocked account's user-details step), greeting, FAQ,
// credit-card, instant top-up and link pages. Each page
// is plain text the way a WebView shows it (a <pre> in an empty head), which is what the app strips off.
package server;

import com.branotec.android.protocol.LibSec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import server.StubServer.Account;

final class WebPages {
    static final String HEAD = "<html><head></head><body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">";
    static final String TAIL = "</pre></body></html>";

    final StubServer s;
    HttpsServer http;
    ExecutorService pool;

    WebPages(StubServer s) { this.s = s; }

    void start() throws Exception {
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), s.httpsPort), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(s.serverSslContext()));
        http.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server-https");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), query = x.getRequestURI().getQuery();
        Map<String, String> q = new HashMap<>();
        if (query != null) for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), kv.substring(i + 1));
        }
        String body;
        try {
            body = page(path, query, q);
        } catch (Exception e) {
            body = "ERROR;" + e;
        }
        byte[] out = body == null ? new byte[0] : (HEAD + body + TAIL).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        x.sendResponseHeaders(body == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    String page(String path, String query, Map<String, String> q) throws Exception {
        Account a = account(q.get("cli"), q.getOrDefault("pin", "")); // a missing PIN is a wrong one
        switch (path) {
            case "/quick_register":
            case "/registration":
                return register(q);
            case "/activation": {
                String token = q.get("token");
                if (s.busyActivations > 0) { s.busyActivations--; return "TRYAGAIN"; }
                if (token != null && s.spentTokens.containsKey(token)) return "TOKENEXPIRED";
                Long number = s.redeem(token);
                return number == null ? "WRONGTOKEN" : s.activate(number);
            }
            case "/active_subs":
                return a == null ? "WRONGPARAMETERS;Unknown number or PIN" : "OK;active;" + a.balance;
            case "/topup":
                return topUp(query, q);
            case "/account":
                return a == null ? "Unknown number or PIN." : "Account +" + a.ext + "\nBalance " + money(a.balance)
                        + "\nStatus " + a.status + "\nAlias ##" + a.alias;
            case "/account/purchase":
                if (a != null && a.blocked) // the app keeps opening this page until its userdetails link
                    return "Your details are needed before you go on: <a href=\"/account/userdetails?cli=" + a.ext
                            + "&pin=" + a.pin + "\">Confirm my details</a>";
                return a == null ? "Unknown number or PIN." : "Packages for +" + a.ext + ": none on sale here."
                        + "\nBalance " + money(a.balance) + "; credit comes by voucher top-up.";
            case "/account/userdetails":
                if (a == null) return "Unknown number or PIN.";
                a.blocked = false;
                return "Details confirmed. <a href=\"" + StubServer.APP_LINK + "userdetails\">Back to the app</a>";
            case "/account/greeting":
                return a == null ? "Unknown number or PIN." : "Welcome, +" + a.ext + ". Your account is active.";
            case "/faq":
                return "Frequently asked questions\nHow do I add credit? Top up with a voucher from the status tab.";
            case "/credit_card":
            case "/gpc": {
                String n = q.getOrDefault("msisdn", q.get("userextension"));
                return "Card and instant payments are not taken for +" + n + "; use a voucher.";
            }
            case "/link":
                return "RallaTor";
            default:
                return null;
        }
    }

    /** A fresh token for the number, as the app's own provisioning link (and as text to type in). */
    String register(Map<String, String> q) {
        String n = q.getOrDefault("cli", "").replaceAll("[^0-9]", "").replaceFirst("^0+", "");
        if (n.isEmpty()) {
            return "</pre><form action=\"/quick_register\" method=\"get\">Mobile number: <input name=\"cli\"/>"
                    + "<input type=\"submit\" value=\"Register\"/></form><pre>";
        }
        String prefix = q.getOrDefault("pf", "");
        if (prefix.isEmpty()) prefix = StubServer.COUNTRY_CODE; // the app drops it from a long SIM number
        long number = Long.parseLong(n.startsWith(prefix) ? n : prefix + n);
        String token = s.issueToken(number);
        String link = StubServer.APP_LINK + "provision?webtoken=" + token;
        return "Activate +" + number + ": <a href=\"" + link + "\">" + link + "</a>\nToken: " + token;
    }

    /** TopUpActivity.ProcessVoucher: cli, vc, tid signed with the terminal keys. */
    String topUp(String query, Map<String, String> q) throws Exception {
        Account a = account(q.get("cli"), null);
        int i = query == null ? -1 : query.indexOf("&sig=");
        if (a == null || i < 0 || !a.terminal.equals(q.get("tid"))) return "WRONGPARAMETERS;Unknown number or terminal";
        if (!hex(LibSec.CreateSignature("?" + query.substring(0, i), a.tk1, a.tk2, a.tk3)).equals(q.get("sig"))) {
            return "WRONGREQUEST;The request signature does not match";
        }
        String code = q.getOrDefault("vc", "");
        Integer cents = s.vouchers.remove(code);
        if (cents == null) return "WRONGVOUCHER;Voucher " + code + " is not valid";
        synchronized (a) { a.balance += cents; }
        return "OK;Voucher accepted: " + money(cents) + " added;" + cents;
    }

    /** The account of cli if pin is its PIN; a null pin only for a request signed with the terminal keys instead. */
    Account account(String cli, String pin) {
        try {
            Account a = s.account(Long.parseLong(cli));
            return a != null && (pin == null || a.pin == Long.parseLong(pin)) ? a : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String money(int cents) { return String.format("%d.%02d", cents / 100, Math.abs(cents % 100)); }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }
}

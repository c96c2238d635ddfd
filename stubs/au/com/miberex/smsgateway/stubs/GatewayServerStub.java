/*
 * Stand-in for a connected system's gateway server, written from GatewayClient's calls: a JDK
 * HttpsServer on localhost that holds one bearer token and a queue of SMS. Its port is chosen
 * when it first starts; stop and start take it down and back up on that port, keeping its state.
 * GET /api/sms-gateway/claim.php hands each queued SMS out once; POST
 * /api/sms-gateway/status.php records each report against its message. Any other token gets
 * HTTP 401. Its TLS key is the one keytool makes under target/ at build time, which the test JVM
 * also trusts (javax.net.ssl.trustStore).
 */
package au.com.miberex.smsgateway.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class GatewayServerStub implements AutoCloseable {
    private final SSLContext tls = SSLContext.getInstance("TLS");
    private HttpsServer server;
    private int port;
    private final Deque<JSONObject> queue = new ArrayDeque<>();
    private final Map<Long, List<JSONObject>> reports = new HashMap<>();
    private volatile String token;

    public GatewayServerStub(String token) throws Exception {
        this.token = token;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        tls.init(managers.getKeyManagers(), null, null);
        start();
    }

    public void start() throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/sms-gateway/claim.php", exchange -> serve(exchange, this::claim));
        server.createContext("/api/sms-gateway/status.php", exchange -> serve(exchange, this::status));
        server.start();
        port = server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }

    public String url() { return "https://localhost:" + port; }

    /** A new token: the old one is refused from now on. */
    public void token(String value) { token = value; }

    public synchronized void queue(long id, String to, String body) throws Exception {
        queue.add(new JSONObject().put("id", id).put("to", to).put("body", body));
    }

    public synchronized int queued() { return queue.size(); }

    /** The reports recorded for a message, in the order they came. */
    public synchronized List<JSONObject> reports(long messageId) {
        return new ArrayList<>(reports.getOrDefault(messageId, new ArrayList<>()));
    }

    @Override public void close() { stop(); }

    private interface Answer { JSONObject answer(HttpExchange exchange) throws Exception; }

    private void serve(HttpExchange exchange, Answer answer) throws IOException {
        try {
            int code = 200;
            JSONObject body;
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                body = new JSONObject().put("ok", false).put("error", "unauthorized");
            } else body = answer.answer(exchange);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONObject claim(HttpExchange exchange) throws Exception {
        JSONObject next = queue.poll();
        if (next != null) reports.put(next.getLong("id"), new ArrayList<>());
        return next == null ? new JSONObject().put("ok", true).put("queue_empty", true)
                : new JSONObject().put("ok", true).put("message", next);
    }

    private synchronized JSONObject status(HttpExchange exchange) throws Exception {
        JSONObject report = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        List<JSONObject> list = reports.get(report.getLong("message_id"));
        if (list == null) return new JSONObject().put("ok", false).put("error", "unknown message");
        list.add(report);
        return new JSONObject().put("ok", true);
    }
}

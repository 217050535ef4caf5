/*
 * Stand-in for the app's backend (https://www.backend.example/api/consumer/), which can't be had
 * here. It serves HTTPS on this machine's loopback, port 443, with the key that the build made
 * (target/backend.p12); the test JVM's hosts file (stubs/hosts) points the app's host at it, and its
 * trust store trusts that key (pom.xml). The accounts are those of stubs/accounts.json; what the app
 * posts is kept and can be read back. Only the calls the app's tasks make are served.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    private static final String API = "/api/consumer/";

    private final HttpsServer server;
    private final JSONArray accounts;
    private final Map<String, JSONObject> accountsByToken = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> recordsByUser = new ConcurrentHashMap<>();
    private final List<JSONObject> statuses = new CopyOnWriteArrayList<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Map<String, String> answersInstead = new ConcurrentHashMap<>();

    private Backend() throws Exception {
        accounts = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/accounts.json")), StandardCharsets.UTF_8));
        char[] password = System.getProperty("backend.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                // Offers HTTP/1.1 by ALPN, as the app's HTTP client asks.
                SSLParameters parameters = ssl.getDefaultSSLParameters();
                parameters.setApplicationProtocols(new String[] {"http/1.1"});
                params.setSSLParameters(parameters);
            }
        });
        server.createContext(API, this::handle);
    }

    public static Backend start() throws Exception {
        Backend backend = new Backend();
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** The waste records the app uploaded for this account, oldest first. */
    public JSONArray records(String username) {
        return recordsByUser.getOrDefault(username, new JSONArray());
    }

    /** The status reports the app posted, oldest first. */
    public List<JSONObject> statuses() {
        return statuses;
    }

    /** Each request answered, as "METHOD call -> status". */
    public List<String> log() {
        return log;
    }

    /**
     * From now on the answer to this call reaches the app as 200 with this body and without the
     * token header, as a captive portal or a proxy between the app and the backend may rewrite it.
     */
    public void answerInstead(String call, String body) {
        answersInstead.put(call, body);
    }

    /** The account as this backend keeps it (a run may change it), or null. */
    public JSONObject account(String username) throws Exception {
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("username").equals(username)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String call = exchange.getRequestURI().getPath().substring(API.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = exchange.getRequestHeaders().getFirst("permanent-token");
        JSONObject account = token == null ? null : accountsByToken.get(token);
        int status = 403;
        String reply = "";
        try {
            switch (call) {
                case "get_permanent_token.php":
                    JSONObject credentials = new JSONObject(body);
                    account = account(credentials.optString("username"));
                    if (account != null && account.getString("password").equals(credentials.optString("password"))) {
                        token = UUID.randomUUID().toString();
                        accountsByToken.put(token, account);
                        exchange.getResponseHeaders().set("permanent-token", token);
                        status = 200;
                    }
                    break;
                case "get_sample_v2.php":
                    if (account != null) {
                        reply = new JSONObject().put("wss_devices", account.getJSONArray("wss_devices"))
                                .put("food_waste_categories", account.getJSONArray("food_waste_categories")).toString();
                        status = 200;
                    }
                    break;
                case "sync_weight_scale_v2.php":
                    if (account != null) {
                        JSONArray posted = new JSONArray(body);
                        JSONArray kept = recordsByUser.computeIfAbsent(account.getString("username"), user -> new JSONArray());
                        for (int i = 0; i < posted.length(); i++) {
                            kept.put(posted.getJSONObject(i));
                        }
                        status = 200;
                    }
                    break;
                case "mobile_app_status.php":
                    statuses.add(new JSONObject(body));
                    status = 200;
                    break;
                default:
                    status = 404;
            }
        } catch (Exception e) {
            status = 400;
        }
        if (answersInstead.containsKey(call)) {
            status = 200;
            reply = answersInstead.get(call);
            exchange.getResponseHeaders().remove("permanent-token");
        }
        log.add(exchange.getRequestMethod() + " " + call + " -> " + status);
        System.out.println("backend: " + log.get(log.size() - 1));
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

// Stand-in for the app's backend and feedback servers: a local HTTPS server, reached through a
// small CONNECT proxy on this machine, that keeps accounts, push tokens, invites and feedback in
// memory. Its certificate, self-signed for both host names, is the JVM's trust store.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import vn.talrolor.vpnpro.crypto.AESCrypt;

public class Backend {
    private static final String DATA_FILE = "stubs/server/backend/servers.json";
    private static final long FREE_TRAFFIC = 500L * 1024 * 1024;
    private static final long SHARE_TRAFFIC = 100L * 1024 * 1024;
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String SKU = "vn.talrolor.vpnpro.";

    /** An account as the app reads it; the field names are the JSON keys. */
    public static class Account {
        public int isvip;
        public int sale;
        public long expireTime;
        public long totalUse;
        public long totalFreeTraffic = FREE_TRAFFIC;

        Account copy() {
            Account a = new Account();
            a.isvip = isvip;
            a.sale = sale;
            a.expireTime = expireTime;
            a.totalUse = totalUse;
            a.totalFreeTraffic = totalFreeTraffic;
            return a;
        }
    }

    public static class Feedback {
        public final String message;

        Feedback(String message) {
            this.message = message;
        }
    }

    private static class Country {
        String countryShort;
        String countryLong;
        List<Server> servers;
    }

    private static class Server {
        String host;
        int port;
        String proto;
    }

    private final Gson gson = new Gson();
    private final List<Country> countries;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, String> inviters = new HashMap<>();
    private final List<Feedback> feedback = new ArrayList<>();
    private HttpsServer server;
    private ServerSocket proxy;

    private Backend(List<Country> countries) {
        this.countries = countries;
    }

    public static Backend start() {
        try {
            String json = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
            Backend backend = new Backend(Arrays.asList(new Gson().fromJson(json, Country[].class)));
            backend.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            backend.server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
            backend.server.createContext("/", backend::handle);
            backend.server.start();
            backend.proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            daemon(backend::acceptTunnels);
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The proxy's port: each CONNECT, whatever its host, is tunnelled to the HTTPS server. */
    public int getPort() {
        return proxy.getLocalPort();
    }

    /** The servers' key, from the key store that the JVM trusts (made by the build with keytool). */
    private static SSLContext serverContext() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptTunnels() {
        while (true) {
            try {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers the CONNECT request, then passes bytes both ways between the app and the server. */
    private void tunnel(Socket client) {
        try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            // The request line and headers end with an empty line.
            int lineEnds = 0;
            while (lineEnds < 4) {
                int b = in.read();
                if (b == -1) {
                    return;
                }
                lineEnds = b == '\r' || b == '\n' ? lineEnds + 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> {
                try {
                    in.transferTo(target.getOutputStream());
                    target.shutdownOutput();
                } catch (IOException e) {
                    // The other direction closes both sockets.
                }
            });
            target.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException e) {
            // The app or the server closed the connection.
        }
    }

    // Test accessors. Accounts are keyed by login (loginkeys) when there is one, else by uuid.

    /** A copy of the account, or null if there is none. */
    public synchronized Account getAccount(String key) {
        return accounts.containsKey(key) ? account(key).copy() : null;
    }

    public synchronized void setSale(String key, int sale) {
        account(key).sale = sale;
    }

    public synchronized void setVip(String key, int isvip, long expireTime) {
        Account a = account(key);
        a.isvip = isvip;
        a.expireTime = expireTime;
    }

    public synchronized String getPushToken(String uuid) {
        return pushTokens.get(uuid);
    }

    public synchronized String getInviter(String uuid) {
        return inviters.get(uuid);
    }

    public synchronized List<Feedback> getFeedback() {
        return new ArrayList<>(feedback);
    }

    /** The account for key, created free if new; an expired time-limited VIP turns free again. */
    private Account account(String key) {
        Account a = accounts.computeIfAbsent(key, k -> new Account());
        if (a.isvip == 1 && a.expireTime < System.currentTimeMillis()) {
            a.isvip = 0;
        }
        return a;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = readParams(exchange);
            JsonObject answer;
            switch (path) {
                case "/vpn/api/listServer.htm":
                    answer = listServer();
                    break;
                case "/vpn/api/userData.htm":
                    answer = userData(params);
                    break;
                case "/vpn/api/checkShare.htm":
                    answer = checkShare(params);
                    break;
                case "/vpn/api/getVpn.htm":
                    answer = getVpn(params);
                    break;
                case "/download/services/app.htm":
                    answer = feedback(params);
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    return;
            }
            byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private JsonObject listServer() {
        JsonArray list = new JsonArray();
        for (Country c : countries) {
            JsonObject item = new JsonObject();
            item.addProperty("countryShort", c.countryShort);
            item.addProperty("countryLong", c.countryLong);
            list.add(item);
        }
        return withData(error(0, null), list);
    }

    private JsonObject userData(Map<String, String> p) {
        String uuid = p.get("uuid");
        if (isEmpty(uuid)) {
            return error(1, "Unknown device");
        }
        Long usedata = null;
        if (p.containsKey("usedata")) {
            try {
                usedata = Long.parseLong(p.get("usedata"));
            } catch (NumberFormatException e) {
                return error(1, "Bad request");
            }
        }
        String sku = p.get("sku");
        int days = 0;
        if (sku != null || p.containsKey("token")) {
            days = skuDays(sku);
            if (isEmpty(p.get("token")) || days == 0) {
                return error(2, "Invalid purchase");
            }
        }

        if (!isEmpty(p.get("notifykeys"))) {
            pushTokens.put(uuid, p.get("notifykeys"));
        }
        String send = p.get("send");
        if (!isEmpty(send) && !send.equals(uuid) && !inviters.containsKey(uuid)) {
            inviters.put(uuid, send);
        }
        String login = p.get("loginkeys");
        Account a = account(isEmpty(login) ? uuid : login);
        if (usedata != null) {
            a.totalUse = usedata;
        }
        long now = System.currentTimeMillis();
        if (days > 0 && sku.startsWith(SKU + "subscribe_")) {
            a.isvip = 2;
            a.expireTime = now + days * DAY;
        } else if (days > 0) {
            a.isvip = 1;
            a.expireTime = Math.max(now, a.expireTime) + days * DAY;
        }

        JsonArray details = new JsonArray();
        details.add(gson.toJsonTree(a));
        return withData(error(0, ""), details);
    }

    /** Days of VIP a SKU buys; 0 for an unknown SKU. */
    private static int skuDays(String sku) {
        if (sku == null) {
            return 0;
        }
        switch (sku) {
            case SKU + "consume_1_month":
            case SKU + "consume_1_month_renew":
            case SKU + "consume_1_month_saleoff":
            case SKU + "subscribe_monthly":
            case SKU + "subscribe_monthly2":
                return 30;
            case SKU + "consume_3_month":
            case SKU + "consume_3_month_renew":
            case SKU + "consume_3_month_saleoff":
                return 90;
            default:
                return 0;
        }
    }

    private JsonObject checkShare(Map<String, String> p) {
        String uuid = p.get("uuid");
        if (isEmpty(uuid)) {
            return error(1, "Unknown device");
        }
        account(uuid).totalFreeTraffic += SHARE_TRAFFIC;
        return error(0, null);
    }

    private JsonObject getVpn(Map<String, String> p) {
        String code = p.get("country");
        for (Country c : countries) {
            if (c.countryShort.equals(code)) {
                StringBuilder profile = new StringBuilder("client\ndev tun\nnobind\n");
                for (Server s : c.servers) {
                    profile.append("remote ").append(s.host).append(' ').append(s.port)
                            .append(' ').append(s.proto).append('\n');
                }
                profile.append("resolv-retry infinite\npersist-key\npersist-tun\nverb 3\n");
                JsonObject answer = error(0, "");
                answer.addProperty("data", profile.toString());
                return answer;
            }
        }
        return error(1, "No server for " + (code == null ? "" : code));
    }

    private JsonObject feedback(Map<String, String> p) {
        String message = p.get("message");
        if (isEmpty(message)) {
            return error(1, "Empty feedback");
        }
        feedback.add(new Feedback(message));
        return error(0, null);
    }

    /** The decrypted parameters of the request's data; none if there is nothing to decrypt. */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        String form = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        String data = parse(form == null ? "" : form).get("data");
        try {
            byte[] message = Base64.getUrlDecoder().decode(data);
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest(AESCrypt.PASSWORD.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance(AESCrypt.TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(message, 0, AESCrypt.IV_LENGTH));
            byte[] plain = cipher.doFinal(message, AESCrypt.IV_LENGTH, message.length - AESCrypt.IV_LENGTH);
            return parse(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    /** Splits k=v&k=v, URL-decoding values; a value of "null" counts as absent. */
    private static Map<String, String> parse(String text) {
        Map<String, String> params = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // not encoded after all: keep it as it is
            }
            if (!value.equals("null")) {
                params.put(pair.substring(0, eq), value);
            }
        }
        return params;
    }

    private static JsonObject error(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", code);
        if (message != null) {
            answer.addProperty("message", message);
        }
        return answer;
    }

    /** Adds "data":[{"data":list}] to the answer. */
    private static JsonObject withData(JsonObject answer, JsonArray list) {
        JsonObject inner = new JsonObject();
        inner.add("data", list);
        JsonArray outer = new JsonArray();
        outer.add(inner);
        answer.add("data", outer);
        return answer;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

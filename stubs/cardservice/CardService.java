/*
 * Stand-in for the HTTPS card service that NetCall calls (www.cardservice.example), which cannot
 * be had here. It serves ice/ice_auth_2.jsp, cb05n/amount_2.jsp and ice/ice_regist.jsp on
 * 127.0.0.1:443 (stubs/hosts points the host here) and answers from the cards in stubs/cards.txt.
 */
package cardservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardService {
    private static final String KEYSTORE = "target/cardservice.p12";
    private static final String PASSWORD = "cardservice";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpsServer server;
    /** The service's TLS context, set by start(). */
    public static SSLContext ssl;
    private static final Map<String, String[]> cards = new LinkedHashMap<>();
    private static final Map<String, Integer> updateCounts = new HashMap<>();

    /** Starts the service once for the whole run; the cards start afresh from stubs/cards.txt. */
    public static synchronized void start() throws Exception {
        cards.clear();
        updateCounts.clear();
        for (String line : Files.readAllLines(Paths.get("stubs/cards.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] card = line.trim().split("\\s+");
                cards.put(card[0], card);
            }
        }
        if (server != null) return;
        if (!new File(KEYSTORE).exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "cardservice", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=www.cardservice.example", "-ext", "SAN=dns:www.cardservice.example",
                    "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/cbj/smartphone/", CardService::handle);
        server.start();
    }

    /** Stops the service, so that NetCall finds it unreachable. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String serial = query.get("serial");
        int status = 200;
        String body;
        try {
            if (serial == null || serial.isBlank()) {
                status = 400;
                body = "serial is required";
            } else {
                String path = exchange.getRequestURI().getPath();
                if (path.endsWith("/ice/ice_auth_2.jsp")) {
                    body = auth(cards.get(serial), query.get("pin")).toString();
                } else if (path.endsWith("/cb05n/amount_2.jsp")) {
                    String[] card = cards.get(serial);
                    body = card == null ? "{}" : new JSONObject().put("AMOUNT", card[7]).toString();
                } else if (path.endsWith("/ice/ice_regist.jsp")) {
                    body = regist(cards.get(serial), query.get("phone_number")).toString();
                } else {
                    status = 404;
                    body = "not found";
                }
            }
        } catch (JSONException e) {
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized JSONObject auth(String[] card, String pin) throws JSONException {
        if (card == null || !card[1].equals(pin)) return new JSONObject().put("AUTH", "NO");
        int count = updateCounts.merge(card[0], 1, Integer::sum);
        JSONArray dns = new JSONArray();
        if (!card[9].equals("-")) {
            for (String dn : card[9].split(",")) {
                String[] f = dn.split(":");
                dns.put(new JSONObject().put("DN_NUMBER", f[0]).put("DISPLAY_NAME", f[1]).put("SORT", f[2]));
            }
        }
        return new JSONObject().put("AUTH", "YES").put("USER_ID", card[2]).put("UPDATE_COUNT", String.valueOf(count))
                .put("SERVER", card[3]).put("USER_PWD", card[4]).put("IPPHONE_DN", card[5])
                .put("DN_COUNT", String.valueOf(dns.length())).put("SERVICE", card[8])
                .put("PHONE_NUMBER", card[6].equals("-") ? "" : card[6]).put("AMOUNT", card[7]).put("DN", dns);
    }

    /** A number is free when no other card holds it; the card then holds it. */
    private static synchronized JSONObject regist(String[] card, String number) throws JSONException {
        boolean free = card != null && number != null && number.matches("\\d{10,11}");
        for (String[] other : cards.values()) {
            if (free && other != card && other[6].equals(number)) free = false;
        }
        if (!free) return new JSONObject().put("DN", "NO");
        card[6] = number;
        return new JSONObject().put("DN", "YES").put("PASSWD", String.format("%08d", RANDOM.nextInt(100000000)));
    }
}

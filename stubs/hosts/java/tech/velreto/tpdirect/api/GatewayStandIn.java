/*
 * Stand-in for the payment gateway's HTTPS service (every TPDUrls host and path: card, wallet and
 * LINE Pay primes, fraud id, LINE Pay confirm, log). It runs on 127.0.0.1 at a free port with a
 * self-signed certificate made by the JDK's keytool at run time, trusted through the JVM's
 * javax.net.ssl.trustStore settings, and points TPDUrls at itself.
 */
package tech.velreto.tpdirect.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayStandIn {
    private static final String PASSWORD = "standin";

    /** Every request body, in arrival order, with its path under "path". */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Log entries received on the log path. */
    public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Map<String, String> c1ByIdentifier = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> primes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> linePayByUrlId = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    /** Starts the gateway and points every TPDUrls base at it. */
    public static GatewayStandIn start() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn();
        File keys = keyStore();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        gateway.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        gateway.server.createContext("/", gateway::handle);
        // A connection that shook hands and sent nothing (a pinned client refusing the
        // certificate) blocks its thread, so each exchange gets its own.
        gateway.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway-standin");
            t.setDaemon(true);
            return t;
        }));
        gateway.server.start();

        String base = "https://127.0.0.1:" + gateway.server.getAddress().getPort();
        // These static fields are overwritten for the whole JVM, so clients that read TPDUrls
        // afterwards reach this server instead of the gateway; a later start moves them to that
        // newer server.
        TPDUrls.SANDBOX_URL = base + "/sandbox";
        TPDUrls.PRODUCTION_URL = base + "/production";
        TPDUrls.LOG_PRODUCTION_URL = base + "/js";
        TPDUrls.FRAUD_PRODUCTION_URL = base + "/fraud";
        TPDUrls.REDIRECT_SANDBOX_URL = base + "/sandbox-redirect";
        TPDUrls.REDIRECT_PRODUCTION_URL = base + "/production-redirect";
        return gateway;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Plays LINE's page sending the user back to the app without paying: the merchant app
     * launch URI with the action and url_id the confirm call takes.
     */
    public String returnUri(String linePayPrime) throws Exception {
        for (Map.Entry<String, JSONObject> e : linePayByUrlId.entrySet()) {
            if (e.getValue().getString("prime").equals(linePayPrime)) {
                String launchUri = e.getValue().getString("launch_uri");
                return launchUri + (launchUri.contains("?") ? "&" : "?") + "action=confirm&url_id=" + e.getKey();
            }
        }
        throw new IllegalArgumentException("No LINE Pay prime " + linePayPrime);
    }

    /** Plays the user paying on LINE's page; returns the URI that brings them back. */
    public String pay(String linePayPrime) throws Exception {
        String uri = returnUri(linePayPrime);
        // The 7 skips "url_id=": for a URI ending url_id=ab12cd34 the key is ab12cd34. Unlike a
        // real LINE Pay payment, only the paid flag changes, which confirm then reads.
        linePayByUrlId.get(uri.substring(uri.indexOf("url_id=") + 7)).put("paid", true);
        return uri;
    }

    /** The c1 issued for a device identifier, or null. */
    public String c1For(String identifier) {
        return c1ByIdentifier.get(identifier);
    }

    /** The request that obtained a prime, or null. */
    public JSONObject primeRequest(String prime) {
        return primes.get(prime);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] in = exchange.getRequestBody().readAllBytes();
            JSONObject request = new JSONObject(new String(in, StandardCharsets.UTF_8));
            requests.add(new JSONObject(request.toString()).put("path", path));
            JSONObject reply = answer(path, request);
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(400, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String path, JSONObject request) throws Exception {
        if (path.endsWith(TPDUrls.GET_PRIME_URL)) return cardPrime(request);
        if (path.endsWith(TPDUrls.GET_FRAUD_ID_URL)) {
            String identifier = request.getJSONObject("ids").optString("identifier", "");
            if (identifier.isEmpty()) return result(2, "Identifier missing");
            // The value is random, not from a fraud service, but kept per identifier, so asking
            // again with the same identifier returns the same one.
            String c1 = c1ByIdentifier.computeIfAbsent(identifier, k -> "c1_" + token(12));
            return result(0, "Success").put("c1", c1);
        }
        if (path.endsWith(TPDUrls.GET_LINE_PAY_PRIME_URL)) {
            String launchUri = request.optString("merchant_app_launch_uri", "");
            if (launchUri.isEmpty()) return result(3, "merchant_app_launch_uri missing");
            String prime = issuePrime("ln_", request);
            linePayByUrlId.put(token(8), new JSONObject().put("prime", prime).put("launch_uri", launchUri).put("paid", false));
            return result(0, "Success").put("prime", prime).put("cs_key", "cs_" + token(12));
        }
        if (path.endsWith(TPDUrls.CONFIRM_LINE_PAY_URL)) {
            JSONObject payment = linePayByUrlId.get(request.optString("url_id"));
            if (payment == null) return result(4, "Unknown url_id");
            if (!payment.getBoolean("paid")) return result(924, "Order canceled");
            // The three ids come from the prime's hashCode rather than being issued, so one prime
            // always yields the same trio; a hash of 42 gives D42, B42 and O42.
            int n = Math.abs(payment.getString("prime").hashCode());
            return result(0, "Success").put("rec_trade_id", "D" + n).put("bank_transaction_id", "B" + n)
                    .put("order_number", "O" + n);
        }
        if (path.endsWith(TPDUrls.GET_ANDROID_PAY_PRIME_URL) || path.endsWith(TPDUrls.GET_GOOGLE_PAY_PRIME_URL)
                || path.endsWith(TPDUrls.GET_SAMSUNG_PAY_PRIME_URL)) {
            return result(0, "Success").put("prime", issuePrime("wl_", request));
        }
        if (path.endsWith(TPDUrls.LOG_URL)) {
            logs.add(request);
            return result(0, "Logged");
        }
        throw new IllegalArgumentException(path);
    }

    private JSONObject cardPrime(JSONObject request) throws Exception {
        String number = request.getString("cardnumber");
        String due = request.getString("cardduedate");
        if (!number.matches("\\d{15,16}") || !luhn(number)) return result(10003, "Invalid card number");
        Calendar now = Calendar.getInstance();
        // Expiry is compared as a YYYYMM number: in March 2030 the floor is 203003, so 203002 is
        // refused and 203003 passes.
        if (!due.matches("\\d{6}") || Integer.parseInt(due) < now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH) + 1) {
            return result(10004, "Card expired");
        }
        // The type is read from the leading digits alone, and the remaining cardinfo fields are
        // fixed (empty text, funding 0) rather than looked up for the card.
        int type = number.startsWith("35") ? 1 : number.startsWith("4") ? 2
                : number.matches("5[1-5].*|2[2-7].*") ? 3 : number.matches("3[47].*") ? 4 : 0;
        JSONObject cardInfo = new JSONObject().put("bincode", number.substring(0, 6))
                .put("lastfour", number.substring(number.length() - 4)).put("issuer", "").put("type", type)
                .put("funding", 0).put("level", "").put("country", "").put("countrycode", "");
        return result(0, "Success").put("card", new JSONObject().put("prime", issuePrime("cd_", request)))
                .put("cardinfo", cardInfo);
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private String issuePrime(String prefix, JSONObject request) {
        String prime = prefix + token(24);
        primes.put(prime, request);
        return prime;
    }

    private static JSONObject result(int status, String msg) throws Exception {
        return new JSONObject().put("status", status).put("msg", msg);
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * Makes the key pair once per JVM with keytool, and a trust store holding its certificate,
     * and names that trust store in the JVM's trust store settings. The key store's place is kept
     * in a system property, so every Robolectric sandbox reuses the certificate the JVM trusts.
     */
    private static synchronized File keyStore() throws Exception {
        String made = System.getProperty("gateway.standin.keystore");
        if (made != null) return new File(made);
        File dir = Files.createTempDirectory("gateway-standin").toFile();
        File keys = new File(dir, "gateway.p12");
        File cert = new File(dir, "gateway.cer");
        File trust = new File(dir, "trust.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        keytool(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool(keytool, "-exportcert", "-alias", "gateway", "-keystore", keys.getPath(), "-storepass", PASSWORD,
                "-file", cert.getPath());
        keytool(keytool, "-importcert", "-noprompt", "-alias", "gateway", "-file", cert.getPath(),
                "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("gateway.standin.keystore", keys.getPath());
        return keys;
    }

    private static void keytool(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
    }
}

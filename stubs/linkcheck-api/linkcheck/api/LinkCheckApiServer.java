// Stand-in for the LinkCheck API (https://linkcheck.example/api.php), which can't be reached here:
// a small JDK-only HTTP server that works a verdict out from the link it is sent.
// Start: java stubs/linkcheck-api/linkcheck/api/LinkCheckApiServer.java PORT [API_KEY]
package linkcheck.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class LinkCheckApiServer {
    /** The key that the app ships. */
    public static final String DEFAULT_KEY = "YOUR_API_KEY";

    /** This stand-in's own list of known phishing domains. */
    private static final Set<String> PHISHING_DOMAINS = Set.of(
            "hp-paket-dostava.top",
            "zaba-sigurnost-prijava.xyz",
            "porezna-povrat-novca.click",
            "paypal-racun-potvrda.online");

    /** Keyword in a host, the institution it names, and that institution's own domain. */
    private static final String[][] INSTITUTIONS = {
            {"zaba", "Zagrebačka banka", "zaba.hr"},
            {"pbz", "Privredna banka Zagreb", "pbz.hr"},
            {"erste", "Erste banka", "erstebank.hr"},
            {"posta", "Hrvatska pošta", "posta.hr"},
            {"porezna", "Porezna uprava", "porezna-uprava.gov.hr"},
            {"paypal", "PayPal", "paypal.com"},
    };

    private static final Set<String> USUAL_TLDS = Set.of(
            "com", "org", "net", "edu", "gov", "hr", "eu", "de", "at", "it", "uk", "ba", "rs", "si");
    private static final List<String> BAIT_WORDS = List.of("login", "verify", "secure", "account", "update");

    private final HttpServer server;
    private final String apiKey;
    private final AtomicInteger requests = new AtomicInteger();

    public LinkCheckApiServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api.php", this::handle);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    /** Requests answered so far, whatever the answer. */
    public int requests() { return requests.get(); }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String domain = form.getOrDefault("domain", "").trim();
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
            respond(exchange, 401, "{\"error\":\"invalid API key\"}");
        } else if (domain.isEmpty()) {
            respond(exchange, 400, "{\"error\":\"missing domain\"}");
        } else {
            respond(exchange, 200, verdict(domain));
        }
    }

    private static void respond(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String verdict(String link) {
        String host = hostOf(link);
        if (PHISHING_DOMAINS.contains(host)) {
            return json("phishing", true, 100, "Domena je na popisu poznatih phishing domena.", "", host);
        }
        for (String[] institution : INSTITUTIONS) {
            String own = institution[2];
            if (host.equals(own) || host.endsWith("." + own)) {
                return json("safe", false, 0, "Službena domena: " + institution[1] + ".", "", host);
            }
            if (host.contains(institution[0])) {
                return json("phishing", false, 90, "Domena imitira: " + institution[1] + ".",
                        "Imitira " + institution[1] + " (" + own + ")", host);
            }
        }
        int score = 0;
        List<String> found = new ArrayList<>();
        String tld = host.substring(host.lastIndexOf('.') + 1);
        if (!USUAL_TLDS.contains(tld)) {
            score += 30;
            found.add("neobična vršna domena ." + tld);
        }
        if (host.contains("-")) {
            score += 15;
            found.add("crtice u domeni");
        }
        if (host.chars().anyMatch(Character::isDigit)) {
            score += 15;
            found.add("brojke u domeni");
        }
        String lower = link.toLowerCase();
        for (String word : BAIT_WORDS) {
            if (lower.contains(word)) {
                score += 20;
                found.add("riječ \"" + word + "\"");
            }
        }
        String reason = found.isEmpty() ? "" : "Sumnjive značajke: " + String.join(", ", found) + ".";
        return json("unknown", false, Math.min(score, 100), reason, "", host);
    }

    /** Host of a link: no scheme, userinfo, path, port or "www.". */
    static String hostOf(String link) {
        String host = link.toLowerCase();
        int scheme = host.indexOf("://");
        if (scheme >= 0) host = host.substring(scheme + 3);
        host = host.split("[/?#]", 2)[0];
        host = host.substring(host.lastIndexOf('@') + 1);
        host = host.split(":", 2)[0];
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    private static String json(String status, boolean foundInDb, int score, String reason,
                               String matchedPattern, String finalDomain) {
        return "{\"status\":" + quote(status) + ",\"found_in_db\":" + foundInDb + ",\"score\":" + score
                + ",\"reason\":" + quote(reason) + ",\"matched_pattern\":" + quote(matchedPattern)
                + ",\"final_domain\":" + quote(finalDomain) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        LinkCheckApiServer server = new LinkCheckApiServer(
                Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_KEY);
        server.start();
        System.out.println("LinkCheck API stand-in: http://127.0.0.1:" + server.port() + "/api.php");
    }
}

/*
 * Stand-in for the login report server of the app's analytics (https://analytics.example/log/login.php).
 * A small HTTP server on 127.0.0.1 that takes the form-encoded POST of Analytics.reportLoginInfo,
 * checks that every field it needs is there (ee, c, cv, p, cc, lc, iid, did, a), keeps each
 * accepted report in order and answers {"err":"0"}; a missing or empty field gives {"err":"1"},
 * a request that is not a POST gives {"err":"2"}.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LoginReportServer {
    public static final String HOST = "analytics.example";
    static final String[] FIELDS = {"ee", "c", "cv", "p", "cc", "lc", "iid", "did", "a"};

    private final HttpServer server;
    private final List<Map<String, String>> reports = new ArrayList<>();

    private LoginReportServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on a free loopback port and sends https://analytics.example/... to it. */
    public static LoginReportServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            LoginReportServer stand = new LoginReportServer(http);
            http.createContext("/log/login.php", stand::handle);
            http.start();
            StubHosts.route(HOST, http.getAddress().getPort());
            return stand;
        } catch (IOException e) {
            throw new IllegalStateException("login report server did not start", e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The accepted reports, in the order they came. */
    public synchronized List<Map<String, String>> getReports() {
        return new ArrayList<>(reports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String err;
        if (!"POST".equals(exchange.getRequestMethod())) {
            err = "2";
        } else {
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            err = "0";
            for (String field : FIELDS) {
                if (form.get(field) == null || form.get(field).isEmpty()) {
                    err = "1";
                    break;
                }
            }
            if ("0".equals(err)) {
                synchronized (this) {
                    reports.add(Collections.unmodifiableMap(form));
                }
            }
        }
        byte[] body = ("{\"err\":\"" + err + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }
}

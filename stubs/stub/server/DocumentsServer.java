/*
 * Stand-in for the documents API that FirestoreClient talks to
 * (https://api.cloud.example/api/documents/...), which is not in this code: a small HTTP server on
 * loopback. Under /api/documents/users/<uid>/ it answers a collection GET with
 * {"documents":[{"name","fields"}]}, a document GET with {"name","fields"}, a PATCH that creates
 * or replaces a document's fields, and a DELETE. Each request needs Basic auth with the user and
 * password it was started with (401 otherwise). Typed values (stringValue, integerValue,
 * arrayValue, ...) are kept as sent. A document id is the rest of the path after the collection:
 * the app's device ids are base64 text and can hold '/'.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DocumentsServer {
    private static final String PREFIX = "/api/documents/";

    private final HttpServer server;
    private final String authorization;
    /** "users/<uid>/<collection>" -> document id -> fields, in the order the documents came. */
    private final Map<String, Map<String, JsonObject>> collections = new LinkedHashMap<>();

    private DocumentsServer(String user, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    /** Starts the server and sends the app's https://api.cloud.example URLs to it. */
    public static DocumentsServer start(String user, String password) {
        try {
            DocumentsServer documentsServer = new DocumentsServer(user, password);
            StubHosts.route("api.cloud.example", documentsServer.server.getAddress().getPort());
            return documentsServer;
        } catch (IOException e) {
            throw new IllegalStateException("documents server did not start", e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Creates or replaces a document's fields as a PATCH does; path is users/<uid>/<collection>/<id>. */
    public synchronized void putDocument(String path, String fieldsJson) {
        String[] parts = path.split("/", 4);
        collection(parts[0] + "/" + parts[1] + "/" + parts[2]).put(parts[3],
                JsonParser.parseString(fieldsJson).getAsJsonObject());
    }

    /** The fields of a document as kept (JSON), or null when there is no such document. */
    public synchronized String getDocument(String path) {
        String[] parts = path.split("/", 4);
        Map<String, JsonObject> documents = collections.get(parts[0] + "/" + parts[1] + "/" + parts[2]);
        JsonObject fields = documents == null ? null : documents.get(parts[3]);
        return fields == null ? null : fields.toString();
    }

    private Map<String, JsonObject> collection(String key) {
        Map<String, JsonObject> documents = collections.get(key);
        if (documents == null) {
            documents = new LinkedHashMap<>();
            collections.put(key, documents);
        }
        return documents;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, error(401, "UNAUTHENTICATED"));
                return;
            }
            String[] parts = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/", 4);
            if (!"users".equals(parts[0]) || parts.length < 3 || parts.length > 4) {
                answer(exchange, 404, error(404, "NOT_FOUND"));
                return;
            }
            String method = exchange.getRequestMethod();
            String body = read(exchange.getRequestBody());
            String key = parts[0] + "/" + parts[1] + "/" + parts[2];
            synchronized (this) {
                if (parts.length == 3) {
                    if (!"GET".equals(method)) {
                        answer(exchange, 405, error(405, "METHOD_NOT_ALLOWED"));
                        return;
                    }
                    JsonArray list = new JsonArray();
                    for (Map.Entry<String, JsonObject> entry : collection(key).entrySet()) {
                        list.add(document(entry.getKey(), entry.getValue()));
                    }
                    JsonObject result = new JsonObject();
                    result.add("documents", list);
                    answer(exchange, 200, result);
                    return;
                }
                Map<String, JsonObject> documents = collection(key);
                String id = parts[3];
                if ("PATCH".equals(method)) {
                    JsonElement sent = JsonParser.parseString(body.isEmpty() ? "{}" : body);
                    JsonObject fields = sent.isJsonObject() && sent.getAsJsonObject().has("fields")
                            ? sent.getAsJsonObject().getAsJsonObject("fields") : new JsonObject();
                    documents.put(id, fields);
                    answer(exchange, 200, document(id, fields));
                } else if (!documents.containsKey(id)) {
                    answer(exchange, 404, error(404, "NOT_FOUND"));
                } else if ("GET".equals(method)) {
                    answer(exchange, 200, document(id, documents.get(id)));
                } else if ("DELETE".equals(method)) {
                    documents.remove(id);
                    answer(exchange, 200, new JsonObject());
                } else {
                    answer(exchange, 405, error(405, "METHOD_NOT_ALLOWED"));
                }
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, error(400, "INVALID_ARGUMENT"));
        } finally {
            exchange.close();
        }
    }

    private static JsonObject document(String id, JsonObject fields) {
        JsonObject document = new JsonObject();
        document.addProperty("name", id);
        // a document with no fields comes without "fields", as Firestore answers it
        if (fields.size() > 0) {
            document.add("fields", fields);
        }
        return document;
    }

    private static JsonObject error(int code, String status) {
        JsonObject detail = new JsonObject();
        detail.addProperty("code", code);
        detail.addProperty("status", status);
        JsonObject error = new JsonObject();
        error.add("error", detail);
        return error;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}

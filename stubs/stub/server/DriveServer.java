/*
 * Stand-in for Google Drive's v3 files API (www.googleapis.com), not part of the app: a small
 * HTTP server on 127.0.0.1 that keeps the files it is sent in memory and answers from them.
 * It serves what DriveApi and GoogleDriveStorage use: list (q with name=, 'id' in parents,
 * trashed=, mimeType contains/=, joined by and/or; pageSize, fields, orderBy createdTime),
 * create folder, resumable upload (session URL in Location, chunks with Content-Range answered
 * 308 with Range until complete), media upload (PATCH), rename (PATCH), download with Range,
 * delete. A request without the server's bearer token is answered 401.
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DriveServer {
    /** The host the app calls; session URLs point there (StubHosts routes it here). */
    private static final String PUBLIC_BASE = "https://www.googleapis.com";
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    private static final List<String> DEFAULT_FIELDS = Arrays.asList("kind", "id", "name", "mimeType");

    /** A file as the server keeps it. */
    public static final class DriveFile {
        public final String id;
        public String name;
        public String mimeType;
        public List<String> parents;
        public boolean trashed;
        public byte[] content;
        final long createdTime;

        DriveFile(String id, long createdTime) {
            this.id = id;
            this.createdTime = createdTime;
        }
    }

    private static final class Session {
        String name;
        String mimeType;
        List<String> parents;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private final HttpServer server;
    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String> requestLog = new ArrayList<>();
    private long counter;
    private volatile String accessToken = UUID.randomUUID().toString();

    private DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static DriveServer start() throws IOException {
        DriveServer drive = new DriveServer();
        drive.server.start();
        StubHosts.route("www.googleapis.com", drive.port());
        return drive;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The bearer token this server accepts (the run stores it as the app's access token). */
    public String accessToken() {
        return accessToken;
    }

    /** The current token expires: requests with it are answered 401; returns the new one. */
    public String expireToken() {
        accessToken = UUID.randomUUID().toString();
        return accessToken;
    }

    /** Puts a file there as another device would; returns its id. */
    public synchronized String addFile(String name, String parentId, String mimeType, byte[] content) {
        DriveFile file = newFile(name, mimeType, parentId == null ? null : Collections.singletonList(parentId));
        file.content = content;
        return file.id;
    }

    public synchronized List<DriveFile> files() {
        return new ArrayList<>(files.values());
    }

    /** The first kept file of that name, or null. */
    public synchronized DriveFile find(String name) {
        List<DriveFile> found = findAll(name);
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized List<DriveFile> findAll(String name) {
        List<DriveFile> found = new ArrayList<>();
        for (DriveFile file : files.values()) {
            if (file.name.equals(name)) {
                found.add(file);
            }
        }
        return found;
    }

    /** "METHOD path [Content-Range|Range] -> status" for each request, in order. */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    private DriveFile newFile(String name, String mimeType, List<String> parents) {
        DriveFile file = new DriveFile("f" + (++counter) + UUID.randomUUID().toString().substring(0, 8), counter);
        file.name = name;
        file.mimeType = mimeType == null ? "application/octet-stream" : mimeType;
        file.parents = parents == null ? new ArrayList<String>() : new ArrayList<>(parents);
        files.put(file.id, file);
        return file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        if (range == null) {
            range = exchange.getRequestHeaders().getFirst("Range");
        }
        int status;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                status = answer(exchange, method, path, query(exchange.getRequestURI().getRawQuery()), body);
            }
        } catch (RuntimeException e) {
            status = send(exchange, 400, error(400, "Invalid Value: " + e.getMessage()));
        }
        synchronized (this) {
            requestLog.add(method + " " + path + (range == null ? "" : " " + range) + " -> " + status);
        }
        exchange.close();
    }

    private int answer(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] body) throws IOException {
        if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return send(exchange, 401, error(401, "Invalid Credentials"));
        }
        if (path.equals("/drive/v3/files")) {
            if (method.equals("GET")) {
                return send(exchange, 200, list(query));
            }
            if (method.equals("POST")) {
                JsonObject meta = json(body);
                return send(exchange, 200, describe(newFile(string(meta, "name"), string(meta, "mimeType"), parents(meta)), DEFAULT_FIELDS));
            }
        } else if (path.equals("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
            if (method.equals("POST")) {
                return openSession(exchange, body);
            }
            if (method.equals("PUT")) {
                return putChunk(exchange, query.get("upload_id"), body);
            }
        } else if (path.startsWith("/drive/v3/files/") || path.startsWith("/upload/drive/v3/files/")) {
            DriveFile file = files.get(path.substring(path.lastIndexOf('/') + 1));
            if (file == null) {
                return send(exchange, 404, error(404, "File not found"));
            }
            boolean upload = path.startsWith("/upload/");
            if (method.equals("GET") && !upload && "media".equals(query.get("alt"))) {
                return download(exchange, file);
            }
            if (method.equals("PATCH") && upload && "media".equals(query.get("uploadType"))) {
                file.content = body;
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                file.mimeType = type == null ? file.mimeType : type;
                return send(exchange, 200, describe(file, DEFAULT_FIELDS));
            }
            if (method.equals("PATCH") && !upload) {
                JsonObject meta = json(body);
                file.name = meta.has("name") ? string(meta, "name") : file.name;
                return send(exchange, 200, describe(file, DEFAULT_FIELDS));
            }
            if (method.equals("DELETE") && !upload) {
                files.remove(file.id);
                return send(exchange, 204, null);
            }
        }
        return send(exchange, 404, error(404, "Not Found"));
    }

    private String list(Map<String, String> query) {
        List<List<String[]>> condition = parseQuery(query.get("q"));
        List<DriveFile> found = new ArrayList<>();
        for (DriveFile file : files.values()) {
            if (matches(condition, file)) {
                found.add(file);
            }
        }
        String orderBy = query.get("orderBy");
        if (orderBy != null && orderBy.startsWith("createdTime")) {
            boolean descending = orderBy.endsWith(" desc");
            found.sort((a, b) -> descending ? Long.compare(b.createdTime, a.createdTime) : Long.compare(a.createdTime, b.createdTime));
        }
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        List<String> fields = DEFAULT_FIELDS;
        Matcher matcher = Pattern.compile("files\\(([^)]*)\\)").matcher(query.containsKey("fields") ? query.get("fields") : "");
        if (matcher.find()) {
            fields = Arrays.asList(matcher.group(1).split(","));
        }
        JsonArray array = new JsonArray();
        for (DriveFile file : found.subList(0, Math.min(pageSize, found.size()))) {
            array.add(describe(file, fields));
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.add("files", array);
        return result.toString();
    }

    private int openSession(HttpExchange exchange, byte[] body) throws IOException {
        JsonObject meta = json(body);
        Session session = new Session();
        session.name = string(meta, "name");
        session.parents = parents(meta);
        session.mimeType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
        String uploadId = UUID.randomUUID().toString();
        sessions.put(uploadId, session);
        exchange.getResponseHeaders().set("Location", PUBLIC_BASE + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
        return send(exchange, 200, null);
    }

    /**
     * Content-Range "bytes first-last/total" adds a chunk; a body without it is the whole file.
     * A chunk that does not start where the held bytes end is not taken. Until the total is held
     * the answer is 308 with Range "bytes=0-last held", then the new file.
     */
    private int putChunk(HttpExchange exchange, String uploadId, byte[] body) throws IOException {
        Session session = sessions.get(uploadId);
        if (session == null) {
            return send(exchange, 404, error(404, "Upload session not found"));
        }
        String contentRange = exchange.getRequestHeaders().getFirst("Content-Range");
        long first = 0;
        long total = body.length;
        if (contentRange != null) {
            Matcher matcher = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(contentRange);
            if (!matcher.matches() || Long.parseLong(matcher.group(2)) - Long.parseLong(matcher.group(1)) + 1 != body.length) {
                return send(exchange, 400, error(400, "Bad Content-Range " + contentRange));
            }
            first = Long.parseLong(matcher.group(1));
            total = Long.parseLong(matcher.group(3));
        }
        if (first == session.data.size()) {
            session.data.write(body);
        }
        if (session.data.size() < total) {
            if (session.data.size() > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (session.data.size() - 1));
            }
            return send(exchange, 308, null);
        }
        sessions.remove(uploadId);
        DriveFile file = newFile(session.name, session.mimeType, session.parents);
        file.content = session.data.toByteArray();
        return send(exchange, 200, describe(file, DEFAULT_FIELDS));
    }

    /** Range "bytes=first-last" answers 206 with those bytes; no Range answers the whole file. */
    private int download(HttpExchange exchange, DriveFile file) throws IOException {
        byte[] content = file.content == null ? new byte[0] : file.content;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null) {
            return send(exchange, 200, content);
        }
        Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (!matcher.matches() || Integer.parseInt(matcher.group(1)) >= content.length) {
            return send(exchange, 416, error(416, "Requested range not satisfiable"));
        }
        int first = Integer.parseInt(matcher.group(1));
        int last = matcher.group(2).isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(matcher.group(2)), content.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
        return send(exchange, 206, Arrays.copyOfRange(content, first, last + 1));
    }

    /** q as OR groups of AND terms {field, operator, value}; and binds tighter than or. */
    static List<List<String[]>> parseQuery(String q) {
        List<List<String[]>> groups = new ArrayList<>();
        if (q == null || q.trim().isEmpty()) {
            return groups;
        }
        List<String> tokens = new ArrayList<>();
        Matcher matcher = Pattern.compile("\\s*('(?:[^'\\\\]|\\\\.)*'|!=|=|[A-Za-z0-9_.]+)").matcher(q);
        int end = 0;
        while (end < q.length() && matcher.find(end) && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (!q.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("q at " + q.substring(end));
        }
        List<String[]> group = new ArrayList<>();
        groups.add(group);
        for (int i = 0; i < tokens.size(); i += 3) {
            if (i + 2 >= tokens.size()) {
                throw new IllegalArgumentException("q ends early: " + q);
            }
            String[] term = {tokens.get(i), tokens.get(i + 1), tokens.get(i + 2)};
            if (term[1].equals("in") && term[2].equals("parents")) {
                group.add(new String[]{"parents", "in", unquote(term[0])});
            } else if (Arrays.asList("name", "mimeType", "trashed").contains(term[0]) && Arrays.asList("=", "!=", "contains").contains(term[1])) {
                group.add(new String[]{term[0], term[1], unquote(term[2])});
            } else {
                throw new IllegalArgumentException("term " + String.join(" ", term));
            }
            if (i + 3 < tokens.size()) {
                String join = tokens.get(i + 3);
                if (join.equals("or")) {
                    group = new ArrayList<>();
                    groups.add(group);
                } else if (!join.equals("and")) {
                    throw new IllegalArgumentException("join " + join);
                }
                i++;
            }
        }
        return groups;
    }

    private static boolean matches(List<List<String[]>> groups, DriveFile file) {
        if (groups.isEmpty()) {
            return true;
        }
        for (List<String[]> group : groups) {
            boolean all = true;
            for (String[] term : group) {
                all &= holds(term, file);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(String[] term, DriveFile file) {
        if (term[1].equals("in")) {
            return file.parents.contains(term[2]);
        }
        String value = term[0].equals("name") ? file.name : term[0].equals("mimeType") ? file.mimeType : String.valueOf(file.trashed);
        switch (term[1]) {
            case "=":
                return value.equals(term[2]);
            case "!=":
                return !value.equals(term[2]);
            default:
                return value.contains(term[2]);
        }
    }

    private static String unquote(String token) {
        if (token.startsWith("'") && token.endsWith("'") && token.length() >= 2) {
            return token.substring(1, token.length() - 1).replace("\\'", "'").replace("\\\\", "\\");
        }
        return token;
    }

    private static JsonObject describe(DriveFile file, List<String> fields) {
        JsonObject object = new JsonObject();
        for (String field : fields) {
            switch (field.trim()) {
                case "kind": object.addProperty("kind", "drive#file"); break;
                case "id": object.addProperty("id", file.id); break;
                case "name": object.addProperty("name", file.name); break;
                case "mimeType": object.addProperty("mimeType", file.mimeType); break;
                case "trashed": object.addProperty("trashed", file.trashed); break;
                case "size":
                    if (!FOLDER_TYPE.equals(file.mimeType)) {
                        object.addProperty("size", String.valueOf(file.content == null ? 0 : file.content.length));
                    }
                    break;
                case "parents":
                    JsonArray parents = new JsonArray();
                    file.parents.forEach(parents::add);
                    object.add("parents", parents);
                    break;
                default:
                    break;
            }
        }
        return object;
    }

    private static List<String> parents(JsonObject meta) {
        List<String> parents = new ArrayList<>();
        if (meta.has("parents")) {
            for (JsonElement parent : meta.getAsJsonArray("parents")) {
                parents.add(parent.getAsString());
            }
        }
        return parents;
    }

    private static String string(JsonObject meta, String name) {
        return meta.has(name) ? meta.get(name).getAsString() : null;
    }

    private static JsonObject json(byte[] body) {
        return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":\"" + message.replace("\"", "'") + "\"}}";
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static int send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body == null ? null : body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes != null && !(body instanceof byte[])) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, bytes == null || bytes.length == 0 ? -1 : bytes.length);
        if (bytes != null && bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        return status;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

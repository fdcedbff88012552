/*
 * Stand-in for Google Drive's v3 files API (www.googleapis.com), not part of the app: an HTTP
 * server on 127.0.0.1 that keeps the files it is sent in memory and answers from them: list
 * (q: name=, 'id' in parents, trashed=, mimeType contains, joined by and/or, grouped by
 * parentheses; pageSize, fields, orderBy createdTime), create folder, resumable upload (session
 * URL in Location; chunks with Content-Range answered 308 with Range until complete), media upload
 * and rename (PATCH), download with Range, delete; 401 without its bearer token.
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers Drive v3 file requests from in-memory maps, building each answer under the server's
 * lock, so a run can check what the app stored through find, findAll and requestLog; a resumable
 * upload stays in the session maps until its last byte arrives and only then joins the kept files.
 */
public final class DriveServer {
    private static final List<String> DEFAULT_FIELDS = Arrays.asList("kind", "id", "name", "mimeType");
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^'\\\\]|\\\\.)*'|=|[()]|[A-Za-z0-9_.]+)");

    /** A file as the server keeps it. */
    public static final class DriveFile {
        public final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        public String name;
        public String mimeType;
        public List<String> parents = new ArrayList<>();
        public boolean trashed;
        public byte[] content;
        long createdTime;
    }

    private final HttpServer server;
    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    /** upload id -> the file being uploaded; upload id -> the bytes held */
    private final Map<String, DriveFile> sessions = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> sessionData = new HashMap<>();
    private final List<String> requestLog = new ArrayList<>();
    private long clock;
    private volatile String accessToken = UUID.randomUUID().toString();

    private DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static DriveServer start() throws IOException {
        DriveServer drive = new DriveServer();
        drive.server.start();
        StubHosts.route("www.googleapis.com", drive.server.getAddress().getPort());
        return drive;
    }

    public void stop() {
        server.stop(0);
    }

    /** The bearer token this server accepts (a run stores it as the app's access token). */
    public String accessToken() {
        return accessToken;
    }

    /** The token expires: requests with it are answered 401 from now on. */
    public void expireToken() {
        accessToken = UUID.randomUUID().toString();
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

    /** "METHOD path [Content-Range|Range] -> status" of each request, in order. */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String range = exchange.getRequestHeaders().getFirst(method.equals("GET") ? "Range" : "Content-Range");
        Object[] answer;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                answer = answer(exchange, method, path, query(exchange.getRequestURI().getRawQuery()), body);
            }
        } catch (RuntimeException e) {
            answer = error(400, "Invalid Value: " + e.getMessage());
        }
        int status = (Integer) answer[0];
        synchronized (this) {
            requestLog.add(method + " " + path + (range == null ? "" : " " + range) + " -> " + status);
        }
        byte[] bytes = answer[1] instanceof byte[] ? (byte[]) answer[1] : answer[1] == null ? new byte[0] : answer[1].toString().getBytes(StandardCharsets.UTF_8);
        if (answer[1] != null && !(answer[1] instanceof byte[])) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    /** {status, body (byte[], JSON or null)}; headers go on the exchange. */
    private Object[] answer(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] body) {
        if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return error(401, "Invalid Credentials");
        }
        boolean upload = path.startsWith("/upload");
        String filesPath = upload ? path.substring("/upload".length()) : path;
        if (filesPath.equals("/drive/v3/files")) {
            if (!upload && method.equals("GET")) {
                return new Object[]{200, list(query)};
            }
            if (!upload && method.equals("POST")) {
                // Metadata creates and updates here ignore the fields parameter and always answer
                // kind, id, name and mimeType, whereas Drive returns the fields asked for.
                return new Object[]{200, describe(keep(metadata(new DriveFile(), body)), DEFAULT_FIELDS)};
            }
            if (upload && method.equals("POST") && "resumable".equals(query.get("uploadType"))) {
                DriveFile file = metadata(new DriveFile(), body);
                file.mimeType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
                String uploadId = UUID.randomUUID().toString();
                sessions.put(uploadId, file);
                sessionData.put(uploadId, new ByteArrayOutputStream());
                exchange.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
                return new Object[]{200, null};
            }
            if (upload && method.equals("PUT") && sessions.containsKey(query.get("upload_id"))) {
                return putChunk(exchange, query.get("upload_id"), body);
            }
        } else if (filesPath.startsWith("/drive/v3/files/")) {
            DriveFile file = files.get(filesPath.substring("/drive/v3/files/".length()));
            if (file == null) {
                return error(404, "File not found");
            }
            if (!upload && method.equals("GET") && "media".equals(query.get("alt"))) {
                return download(exchange, file);
            }
            if (upload && method.equals("PATCH") && "media".equals(query.get("uploadType"))) {
                file.content = body;
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                file.mimeType = type == null ? file.mimeType : type;
                return new Object[]{200, describe(file, DEFAULT_FIELDS)};
            }
            // The body's parents list replaces the file's parents here, while Drive v3 does not
            // let update requests write parents directly and moves files through addParents and
            // removeParents instead.
            if (!upload && method.equals("PATCH")) {
                return new Object[]{200, describe(metadata(file, body), DEFAULT_FIELDS)};
            }
            if (!upload && method.equals("DELETE")) {
                // Deleting a folder here leaves its children kept, while Drive also deletes the
                // descendants the user owns.
                files.remove(file.id);
                return new Object[]{204, null};
            }
        }
        return error(404, "Not Found");
    }

    private String list(Map<String, String> query) {
        Predicate<DriveFile> condition = parseQuery(query.get("q"));
        List<DriveFile> found = new ArrayList<>();
        for (DriveFile file : files.values()) {
            if (condition.test(file)) {
                found.add(file);
            }
        }
        String orderBy = query.get("orderBy");
        // Any orderBy key other than createdTime is ignored here, so such lists keep the order in
        // which files were kept, whereas Drive sorts by many more keys.
        if (orderBy != null && orderBy.startsWith("createdTime")) {
            int sign = orderBy.endsWith(" desc") ? -1 : 1;
            found.sort((a, b) -> sign * Long.compare(a.createdTime, b.createdTime));
        }
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        Matcher fields = Pattern.compile("files\\(([^)]*)\\)").matcher(query.containsKey("fields") ? query.get("fields") : "");
        JsonArray array = new JsonArray();
        // Results past pageSize are dropped and no nextPageToken is sent, unlike Drive, which lets
        // the caller page through them.
        for (DriveFile file : found.subList(0, Math.min(pageSize, found.size()))) {
            // Fields other than kind, id, name, mimeType, size and parents are left out here
            // instead of returned.
            array.add(describe(file, fields.find(0) ? Arrays.asList(fields.group(1).split(",")) : DEFAULT_FIELDS));
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.add("files", array);
        return result.toString();
    }

    /**
     * Content-Range "bytes first-last/total" adds a chunk; a body without it is the whole file.
     * A chunk that does not start where the held bytes end is not taken. Until the total is held
     * the answer is 308 with Range "bytes=0-last held", then the new file.
     */
    private Object[] putChunk(HttpExchange exchange, String uploadId, byte[] body) {
        ByteArrayOutputStream held = sessionData.get(uploadId);
        String contentRange = exchange.getRequestHeaders().getFirst("Content-Range");
        long first = 0;
        long total = body.length;
        if (contentRange != null) {
            Matcher matcher = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(contentRange);
            if (!matcher.matches() || Long.parseLong(matcher.group(2)) - Long.parseLong(matcher.group(1)) + 1 != body.length) {
                return error(400, "Bad Content-Range " + contentRange);
            }
            first = Long.parseLong(matcher.group(1));
            total = Long.parseLong(matcher.group(3));
        }
        if (first == held.size()) {
            held.write(body, 0, body.length);
        }
        if (held.size() < total) {
            if (held.size() > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (held.size() - 1));
            }
            return new Object[]{308, null};
        }
        DriveFile file = keep(sessions.remove(uploadId));
        file.content = sessionData.remove(uploadId).toByteArray();
        return new Object[]{200, describe(file, DEFAULT_FIELDS)};
    }

    /** Range "bytes=first-last" answers 206 with those bytes; no Range answers the whole file. */
    private Object[] download(HttpExchange exchange, DriveFile file) {
        byte[] content = file.content == null ? new byte[0] : file.content;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null) {
            return new Object[]{200, content};
        }
        // Only a closed range "bytes=first-last" is read here, so the open forms HTTP allows, such
        // as "bytes=100-", are answered 416.
        Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
        if (!matcher.matches() || Integer.parseInt(matcher.group(1)) >= content.length) {
            return error(416, "Requested range not satisfiable");
        }
        int first = Integer.parseInt(matcher.group(1));
        int last = Math.min(Integer.parseInt(matcher.group(2)), content.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
        return new Object[]{206, Arrays.copyOfRange(content, first, last + 1)};
    }

    /** q as a condition: and binds tighter than or, parentheses group; an empty q matches all. */
    private static Predicate<DriveFile> parseQuery(String q) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(q == null ? "" : q);
        int end = 0;
        while (matcher.find(end) && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (q != null && !q.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("q at " + q.substring(end));
        }
        if (tokens.isEmpty()) {
            return file -> true;
        }
        int[] at = {0};
        Predicate<DriveFile> condition = parseOr(tokens, at);
        if (at[0] < tokens.size()) {
            throw new IllegalArgumentException("join " + tokens.get(at[0]));
        }
        return condition;
    }

    private static Predicate<DriveFile> parseOr(List<String> tokens, int[] at) {
        Predicate<DriveFile> condition = parseAnd(tokens, at);
        while (at[0] < tokens.size() && tokens.get(at[0]).equals("or")) {
            at[0]++;
            condition = condition.or(parseAnd(tokens, at));
        }
        return condition;
    }

    private static Predicate<DriveFile> parseAnd(List<String> tokens, int[] at) {
        Predicate<DriveFile> condition = parseTerm(tokens, at);
        while (at[0] < tokens.size() && tokens.get(at[0]).equals("and")) {
            at[0]++;
            condition = condition.and(parseTerm(tokens, at));
        }
        return condition;
    }

    /** {field, operator, value}, or a parenthesised condition. */
    private static Predicate<DriveFile> parseTerm(List<String> tokens, int[] at) {
        if (at[0] < tokens.size() && tokens.get(at[0]).equals("(")) {
            at[0]++;
            Predicate<DriveFile> condition = parseOr(tokens, at);
            if (at[0] >= tokens.size() || !tokens.get(at[0]++).equals(")")) {
                throw new IllegalArgumentException("missing )");
            }
            return condition;
        }
        List<String> term = tokens.subList(Math.min(at[0], tokens.size()), Math.min(at[0] + 3, tokens.size()));
        at[0] += 3;
        if (term.size() == 3 && term.get(1).equals("in") && term.get(2).equals("parents")) {
            String parent = unquote(term.get(0));
            return file -> file.parents.contains(parent);
        } else if (term.size() == 3 && term.get(0).matches("name|mimeType|trashed") && term.get(1).matches("=|contains")) {
            String field = term.get(0);
            boolean contains = term.get(1).equals("contains");
            String value = unquote(term.get(2));
            return file -> {
                String held = field.equals("name") ? file.name : field.equals("mimeType") ? file.mimeType : String.valueOf(file.trashed);
                return contains ? held.contains(value) : held.equals(value);
            };
        }
        throw new IllegalArgumentException("term " + term);
    }

    private static String unquote(String token) {
        return token.startsWith("'") ? token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1") : token;
    }

    private DriveFile keep(DriveFile file) {
        file.createdTime = ++clock;
        file.mimeType = file.mimeType == null ? "application/octet-stream" : file.mimeType;
        files.put(file.id, file);
        return file;
    }

    /** Sets name, mimeType and parents from a JSON metadata body. */
    private static DriveFile metadata(DriveFile file, byte[] body) {
        JsonObject meta = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        file.name = meta.has("name") ? meta.get("name").getAsString() : file.name;
        file.mimeType = meta.has("mimeType") ? meta.get("mimeType").getAsString() : file.mimeType;
        if (meta.has("parents")) {
            file.parents.clear();
            for (JsonElement parent : meta.getAsJsonArray("parents")) {
                file.parents.add(parent.getAsString());
            }
        }
        return file;
    }

    private static JsonObject describe(DriveFile file, List<String> fields) {
        JsonObject object = new JsonObject();
        for (String field : fields) {
            if (field.equals("kind")) {
                object.addProperty("kind", "drive#file");
            } else if (field.equals("id") || field.equals("name") || field.equals("mimeType")) {
                object.addProperty(field, field.equals("id") ? file.id : field.equals("name") ? file.name : file.mimeType);
            } else if (field.equals("size") && file.content != null) {
                object.addProperty("size", String.valueOf(file.content.length));
            } else if (field.equals("parents")) {
                JsonArray parents = new JsonArray();
                file.parents.forEach(parents::add);
                object.add("parents", parents);
            }
        }
        return object;
    }

    private static Object[] error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return new Object[]{code, answer};
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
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

// Stand-in for the study servers (textbook/notes API, file server, temp-URL exchange) that can't be had here.
// Serves the textbook in the data folder and keeps users' enter/exit/notes and uploads in memory.
package com.xh.stubserver;

import static com.xh.stubserver.Textbook.obj;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StudyServer {
    private static final long TEMP_URL_TTL_MS = 10 * 60 * 1000;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern
            PAGES = Pattern.compile("/api/v1/textbooks/([^/]+)/pages"),
            PAGE = Pattern.compile("/api/v1/textbooks/([^/]+)/pages/([^/]+)"),
            TOC = Pattern.compile("/api/v1/textbooks/([^/]+)/toc"),
            ASSETS = Pattern.compile("/api/v1/textbooks/([^/]+)/pages/([^/]+)/block-assets"),
            STUDY = Pattern.compile("/api/v1/users/([^/]+)/textbooks/([^/]+)/(enter|exit|complete)"),
            FAVORITE = Pattern.compile("/api/v1/users/([^/]+)/textbooks/([^/]+)/pages/([^/]+)/favorite"),
            SAVED = Pattern.compile("/api/v1/users/([^/]+)/textbooks/([^/]+)/saved-items(?:/([^/]+))?"),
            NOTE = Pattern.compile("/api/v1/users/([^/]+)/textbooks/([^/]+)/notes/([^/]+)"),
            FILE = Pattern.compile("/files/([^/]+)"),
            ASSET_FILE = Pattern.compile("/textbook-assets/(.+)");

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    private static final class Note {
        final int id, userId, textbookId, pageIndex, savedType;
        final String typeName, createdAt;
        String content, updatedAt;
        Note(int id, int userId, int textbookId, int pageIndex, int savedType, String typeName, String createdAt) {
            this.id = id; this.userId = userId; this.textbookId = textbookId; this.pageIndex = pageIndex;
            this.savedType = savedType; this.typeName = typeName; this.createdAt = createdAt;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final File dataDir;
    private final Map<Integer, Textbook> books = new HashMap<>();
    private final byte[] key = new byte[32];
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    // In-memory state, guarded by "this".
    private final Map<String, Map<String, Object>> exits = new HashMap<>();
    private final Map<String, Long> enteredAt = new HashMap<>();
    private final Map<String, Integer> maxRead = new HashMap<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<String> requestPaths = new ArrayList<>();
    private int lastNoteId, lastFileNo;

    private StudyServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        File[] jsons = this.dataDir.listFiles((d, n) -> n.endsWith(".json"));
        if (jsons == null || jsons.length == 0) throw new IOException("no textbook JSON in " + this.dataDir);
        for (File f : jsons) { Textbook b = Textbook.load(f); books.put(b.id, b); }
        new SecureRandom().nextBytes(key);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "study-stub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StudyServer start(int port) { return start(port, new File("stubs/server/data")); }

    public static StudyServer start(int port, File dataDir) {
        try { return new StudyServer(port, dataDir); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    public int port() { return http.getAddress().getPort(); }

    public String origin() { return "http://127.0.0.1:" + port(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        StudyServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
                new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("study stand-in listening on " + s.origin());
        new CountDownLatch(1).await();
    }

    // ---- read accessors for tests ----

    /** The last exit body stored for the user and textbook (page_index, qa_session_id), or null. */
    public synchronized Map<String, Object> lastExit(int userId, int textbookId) {
        Map<String, Object> m = exits.get(userId + "/" + textbookId);
        return m == null ? null : new LinkedHashMap<>(m);
    }

    /** The user's saved notes in the textbook: id, page_index, saved_type, note_content, created_at, updated_at. */
    public synchronized List<Map<String, Object>> notes(int userId, int textbookId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Note n : notes) if (n.userId == userId && n.textbookId == textbookId)
            out.add(obj("id", n.id, "page_index", n.pageIndex, "saved_type", n.savedType, "note_content", n.content,
                    "created_at", n.createdAt, "updated_at", n.updatedAt));
        return out;
    }

    public synchronized List<String> uploadedFiles() { return new ArrayList<>(files.keySet()); }

    /** How many requests had a path starting with the prefix. */
    public synchronized int requestCount(String pathPrefix) {
        int n = 0;
        for (String p : requestPaths) if (p.startsWith(pathPrefix)) n++;
        return n;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (this) { requestPaths.add(path); }
        try {
            synchronized (this) { route(ex, ex.getRequestMethod(), path); }
        } catch (HttpError e) {
            json(ex, e.code, reply(e.code, e.getMessage(), null));
        } catch (NumberFormatException | IllegalStateException | UnsupportedOperationException e) { // bad JSON value types
            json(ex, 400, reply(400, "bad value in request: " + e.getMessage(), null));
        } catch (RuntimeException e) {
            json(ex, 500, reply(500, "server error: " + e, null));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Matcher m;
        if (path.contains("/XHFileServer/file/upload/") || path.contains("/XHFileServer/file/zip/upload/")) {
            need(method, "POST"); upload(ex, base);
        } else if ((m = PAGES.matcher(path)).matches()) {
            need(method, "GET");
            Textbook b = book(m.group(1));
            List<Object> list = new ArrayList<>();
            for (Textbook.Page p : b.pages) list.add(b.pageInfo(base, p));
            ok(ex, list);
        } else if ((m = ASSETS.matcher(path)).matches()) {
            need(method, "POST"); blockAssets(ex, base, book(m.group(1)), m.group(2));
        } else if ((m = PAGE.matcher(path)).matches()) {
            need(method, "GET"); pageDetail(ex, base, book(m.group(1)), m.group(2), q.get("external_user_id"));
        } else if ((m = TOC.matcher(path)).matches()) {
            need(method, "GET");
            Textbook b = book(m.group(1));
            ok(ex, obj("textbookId", b.id, "chapters", b.tocJson(b.toc)));
        } else if ((m = STUDY.matcher(path)).matches()) {
            int user = user(m.group(1));
            Textbook b = book(m.group(2));
            need(method, m.group(3).equals("enter") ? "POST" : "PATCH");
            if (m.group(3).equals("enter")) enter(ex, base, user, b);
            else if (m.group(3).equals("exit")) exit(ex, user, b);
            else complete(ex, user, b);
        } else if ((m = FAVORITE.matcher(path)).matches()) {
            need(method, "PUT"); favorite(ex, user(m.group(1)), book(m.group(2)), m.group(3));
        } else if ((m = SAVED.matcher(path)).matches()) {
            need(method, m.group(3) == null ? "GET" : "DELETE");
            if (m.group(3) == null) savedItems(ex, user(m.group(1)), book(m.group(2)), q);
            else delete(ex, user(m.group(1)), book(m.group(2)), m.group(3));
        } else if ((m = NOTE.matcher(path)).matches()) {
            need(method, "GET"); noteDetail(ex, user(m.group(1)), book(m.group(2)), m.group(3));
        } else if (path.equals("/api/v1/oss/temp-url")) {
            need(method, "GET"); tempUrl(ex, base, q.get("url"));
        } else if ((m = FILE.matcher(path)).matches()) {
            need(method, "GET");
            byte[] data = files.get(m.group(1));
            if (data == null) throw new HttpError(404, "no uploaded file " + m.group(1));
            raw(ex, data, m.group(1));
        } else if ((m = ASSET_FILE.matcher(path)).matches()) {
            need(method, "GET"); asset(ex, path, m.group(1), q);
        } else {
            throw new HttpError(404, "no endpoint " + method + " " + path);
        }
    }

    // ---- textbook / study endpoints ----

    private void blockAssets(HttpExchange ex, String base, Textbook b, String pageIndex) throws IOException {
        Textbook.Page p = page(b, pageIndex);
        JsonElement ids = body(ex).get("block_ids");
        if (ids == null || !ids.isJsonArray()) throw new HttpError(400, "block_ids (array of block ids) is required");
        Set<Integer> wanted = new HashSet<>();
        for (JsonElement e : ids.getAsJsonArray()) wanted.add(e.getAsInt());
        List<Object> out = new ArrayList<>();
        for (Textbook.Block k : p.blocks) {
            if (!wanted.contains(k.id) || k.assets == null || k.assets.isEmpty()) continue;
            List<Object> assets = new ArrayList<>();
            for (Textbook.Asset a : k.assets)
                assets.add(obj("id", a.id, "asset_type", a.type, "asset_type_name", a.typeName, "h5_url", b.assetUrl(base, a.file)));
            out.add(obj("block_id", k.id, "assets", assets));
        }
        ok(ex, Map.of("block_assets", out));
    }

    private void pageDetail(HttpExchange ex, String base, Textbook b, String index, String userId) throws IOException {
        Textbook.Page p = page(b, index);
        Map<String, Object> d = b.pageDetail(base, p);
        if (userId != null) {
            int user = user(userId);
            d.put("saved_items", savedItemsOnPage(user, b, p.index));
            markRead(user, b.id, p.index);
        }
        ok(ex, d);
    }

    private void enter(HttpExchange ex, String base, int user, Textbook b) throws IOException {
        String key = user + "/" + b.id;
        Map<String, Object> last = exits.get(key);
        int index = last == null ? 1 : (Integer) last.get("page_index");
        enteredAt.put(key, System.currentTimeMillis());
        markRead(user, b.id, index);
        Map<String, Object> d = b.pageDetail(base, b.page(index));
        d.putAll(obj("saved_items", savedItemsOnPage(user, b, index), "qa_session", null, "qa_turns", new ArrayList<>()));
        ok(ex, d);
    }

    private void exit(HttpExchange ex, int user, Textbook b) throws IOException {
        JsonObject in = body(ex);
        JsonElement pi = in.get("page_index"), qa = in.get("qa_session_id");
        if (pi == null || !pi.isJsonPrimitive()) throw new HttpError(400, "page_index is required");
        int index = pi.getAsInt();
        if (b.page(index) == null) throw new HttpError(400, "page_index " + index + " is outside 1.." + b.pages.size());
        String key = user + "/" + b.id;
        exits.put(key, obj("page_index", index, "qa_session_id", qa == null || qa.isJsonNull() ? null : qa.getAsInt()));
        markRead(user, b.id, index);
        Long since = enteredAt.remove(key);
        ok(ex, obj("textbook_id", b.id, "last_page_index", index,
                "study_duration_seconds", since == null ? 0 : (int) ((System.currentTimeMillis() - since) / 1000)));
    }

    private void complete(HttpExchange ex, int user, Textbook b) throws IOException {
        String key = user + "/" + b.id;
        Map<String, Object> last = exits.get(key);
        int read = maxRead.getOrDefault(key, 0);
        ok(ex, obj("textbook_id", b.id, "learning_status", 2, "learning_status_label", "学习完成",
                "last_page_index", last == null ? 1 : last.get("page_index"), "max_read_page_index", read,
                "progress_percent", Math.round(read * 100f / b.pages.size())));
    }

    private void markRead(int user, int textbookId, int index) {
        maxRead.merge(user + "/" + textbookId, index, Math::max);
    }

    // ---- notes ----

    private void favorite(HttpExchange ex, int user, Textbook b, String pageIndex) throws IOException {
        Textbook.Page p = page(b, pageIndex);
        JsonElement url = body(ex).get("pagebase64");
        if (url == null || !url.isJsonPrimitive() || url.getAsString().isEmpty())
            throw new HttpError(400, "pagebase64 (the note file URL) is required");
        String now = LocalDateTime.now().format(TIME);
        Note n = null;
        for (Note x : notes) if (x.userId == user && x.textbookId == b.id && x.pageIndex == p.index && x.savedType == 1) n = x;
        if (n == null) notes.add(n = new Note(++lastNoteId, user, b.id, p.index, 1, "页面收藏", now));
        n.content = url.getAsString();
        n.updatedAt = now;
        ok(ex, obj("id", n.id, "saved", true));
    }

    private List<Object> savedItemsOnPage(int user, Textbook b, int index) {
        List<Object> out = new ArrayList<>();
        for (Note n : notes) if (n.userId == user && n.textbookId == b.id && n.pageIndex == index)
            out.add(obj("id", n.id, "saved_type", n.savedType, "saved_type_name", n.typeName, "save_page_url", n.content,
                    "note_content", n.content, "question_snapshot", null, "answer_snapshot", null, "created_at", n.createdAt));
        return out;
    }

    private void savedItems(HttpExchange ex, int user, Textbook b, Map<String, String> q) throws IOException {
        int type = num(q.getOrDefault("saved_type", "0"), "saved_type");
        int page = num(q.getOrDefault("page", "1"), "page"), size = num(q.getOrDefault("page_size", "10"), "page_size");
        if (page < 1 || size < 1) throw new HttpError(400, "page and page_size must be at least 1");
        List<Note> match = new ArrayList<>();
        for (Note n : notes) if (n.userId == user && n.textbookId == b.id && (type == 0 || n.savedType == type)) match.add(0, n);
        List<Object> items = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(match.size(), page * size); i++) {
            Note n = match.get(i);
            items.add(obj("id", n.id, "textbook_title", b.title, "page_index", n.pageIndex, "qa_session_id", null,
                    "qa_turn_id", null, "saved_type", n.savedType, "saved_type_name", n.typeName,
                    "question_snapshot", null, "created_at", n.createdAt));
        }
        ok(ex, obj("items", items, "total", match.size(), "page", page, "page_size", size));
    }

    private Note findNote(int user, Textbook b, String id) {
        for (Note n : notes) if (n.userId == user && n.textbookId == b.id && String.valueOf(n.id).equals(id)) return n;
        throw new HttpError(404, "saved item " + id + " not found for user " + user + " in textbook " + b.id);
    }

    private void noteDetail(HttpExchange ex, int user, Textbook b, String id) throws IOException {
        Note n = findNote(user, b, id);
        Textbook.Chapter c = (Textbook.Chapter) b.chapterOf(n.pageIndex)[0];
        ok(ex, obj("id", n.id, "user_id", n.userId, "textbook_id", n.textbookId, "chapter_id", c == null ? null : c.id,
                "page_id", b.page(n.pageIndex).id, "page_index", n.pageIndex, "block_id", null, "qa_session_id", null,
                "qa_turn_id", null, "saved_type", n.savedType, "saved_type_name", n.typeName, "note_content", n.content,
                "question_snapshot", null, "answer_snapshot", null, "created_at", n.createdAt, "updated_at", n.updatedAt));
    }

    private void delete(HttpExchange ex, int user, Textbook b, String id) throws IOException {
        Note n = findNote(user, b, id);
        notes.remove(n);
        ok(ex, obj("id", n.id, "deleted", true));
    }

    // ---- file server and temp URLs ----

    private void upload(HttpExchange ex, String base) throws IOException {
        List<Multipart.Part> parts = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
        if (parts == null) throw new HttpError(400, "expected multipart/form-data with a boundary");
        List<Multipart.Part> got = new ArrayList<>();
        for (Multipart.Part p : parts) if (p.name.equals("file") && p.filename != null) got.add(p);
        if (got.isEmpty()) throw new HttpError(400, "no part named \"file\" with a filename");
        String name;
        if (got.size() == 1) {
            name = store(got.get(0).filename, got.get(0).data);
        } else {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                Set<String> used = new HashSet<>();
                for (int i = 0; i < got.size(); i++) {
                    String entry = got.get(i).filename;
                    if (!used.add(entry)) entry = i + "_" + entry;
                    zip.putNextEntry(new ZipEntry(entry));
                    zip.write(got.get(i).data);
                    zip.closeEntry();
                }
            }
            name = store("upload.zip", zipped.toByteArray());
        }
        json(ex, 200, obj("status", 200, "message", "ok", "error", null, "url", base + "/files/" + name));
    }

    private String store(String original, byte[] data) {
        int dot = original.lastIndexOf('.');
        String ext = dot < 0 ? "" : original.substring(dot).replaceAll("[^.A-Za-z0-9]", "");
        byte[] rnd = new byte[4];
        new SecureRandom().nextBytes(rnd);
        String name = String.format("f%04d_%s%s", ++lastFileNo, HexFormat.of().formatHex(rnd), ext);
        files.put(name, data);
        return name;
    }

    private void tempUrl(HttpExchange ex, String base, String url) throws IOException {
        if (url == null || url.isEmpty()) throw new HttpError(400, "url is required");
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        int scheme = path.indexOf("://");
        if (scheme >= 0) { int slash = path.indexOf('/', scheme + 3); path = slash < 0 ? "/" : path.substring(slash); }
        Matcher f = FILE.matcher(path), a = ASSET_FILE.matcher(path);
        boolean known = f.matches() ? files.containsKey(f.group(1)) : a.matches() && dataFile(a.group(1)) != null;
        if (!known) throw new HttpError(404, "unknown file: " + url);
        long expires = System.currentTimeMillis() + TEMP_URL_TTL_MS;
        ok(ex, Map.of("temp_url", base + path + "?expires=" + expires + "&sig=" + sign(path, expires)));
    }

    private void asset(HttpExchange ex, String path, String rel, Map<String, String> q) throws IOException {
        String sig = q.get("sig"), exp = q.get("expires");
        if (sig == null || exp == null || !exp.matches("\\d{1,18}")) throw new HttpError(403, "a signed temp URL is required (expires, sig)");
        if (!MessageDigest.isEqual(sign(path, Long.parseLong(exp)).getBytes(StandardCharsets.US_ASCII), sig.getBytes(StandardCharsets.US_ASCII)))
            throw new HttpError(403, "bad signature");
        if (Long.parseLong(exp) < System.currentTimeMillis()) throw new HttpError(403, "temp URL expired");
        File file = dataFile(rel);
        if (file == null) throw new HttpError(404, "no asset " + rel);
        raw(ex, Files.readAllBytes(file.toPath()), file.getName());
    }

    /** The data file for a path below /textbook-assets/, or null if missing or outside the data folder. */
    private File dataFile(String rel) {
        try {
            File f = new File(dataDir, rel).getCanonicalFile();
            return f.isFile() && f.getPath().startsWith(dataDir.getPath() + File.separator) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    private String sign(String path, long expires) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal((path + "\n" + expires).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    private Textbook book(String id) {
        Textbook b = id.matches("\\d{1,9}") ? books.get(Integer.parseInt(id)) : null;
        if (b == null) throw new HttpError(404, "textbook " + id + " not found");
        return b;
    }

    private static Textbook.Page page(Textbook b, String index) {
        Textbook.Page p = index.matches("\\d{1,9}") ? b.page(Integer.parseInt(index)) : null;
        if (p == null) throw new HttpError(404, "page " + index + " not found in textbook " + b.id);
        return p;
    }

    private static int user(String id) { return num(id, "user id"); }

    private static int num(String v, String name) {
        if (!v.matches("-?\\d{1,9}")) throw new HttpError(400, name + " must be a number: " + v);
        return Integer.parseInt(v);
    }

    private static void need(String method, String wanted) {
        if (!method.equals(wanted)) throw new HttpError(405, "method " + method + " not allowed here, use " + wanted);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (JsonParseException ignored) { /* answered below */ }
        throw new HttpError(400, "request body must be a JSON object");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Map<String, Object> reply(int status, String message, Object data) {
        return obj("status", status, "message", message, "error", status == 200 ? null : message, "data", data);
    }

    private void ok(HttpExchange ex, Object data) throws IOException { json(ex, 200, reply(200, "ok", data)); }

    private void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, gson.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void raw(HttpExchange ex, byte[] data, String name) throws IOException {
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".json") ? "application/json; charset=utf-8" : name.endsWith(".txt") ? "text/plain; charset=utf-8"
                : name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        send(ex, 200, data, type);
    }

    private static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // One request per connection: the JDK server can leave a request sent on a reused
        // keep-alive connection unread until the client times out.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }
}

// Replacement for the two servers the app talks to, which no registry serves: the service API under
// /api/v0/ (accounts, collections, tokens, items, pictures, SDK versions, apps and bundles) and the search
// API under /v2/ (connect, search and sync). It serves the data file beside it (data.json, its format in
// the README) on 127.0.0.1. Start: DalteNixServer PORT [DATA_FILE].
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class DalteNixServer implements HttpHandler {
    private final File dataFile;
    private final String base;
    private JSONObject data;
    /** Bundles being generated: uuid to the progress of its next poll. */
    private final Map<String, Integer> generating = new HashMap<String, Integer>();

    public static void main(String[] args) throws Exception {
        DalteNixServer server = new DalteNixServer(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : "stubs/server/data.json"));
        System.out.println("Serving " + server.dataFile + " at " + server.base);
    }

    public DalteNixServer(int port, File dataFile) throws IOException, JSONException {
        this.dataFile = dataFile;
        reset();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public String address() {
        return base;
    }

    /** Reads the data file again, dropping what the calls changed. */
    public synchronized void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
        generating.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            byte[] body = read(exchange.getRequestBody());
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (path.startsWith("/media/")) {
                media(exchange, path);
                return;
            }
            JSONObject answer;
            synchronized (this) {
                answer = path.startsWith("/v2/") ? search(exchange, path, query, body) : service(exchange, path, query, body, post);
            }
            if (answer != null) send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            send(exchange, 400, JSONObject.quote("Bad request: " + e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Service API

    private JSONObject service(HttpExchange exchange, String path, Map<String, String> query, byte[] body, boolean post) throws JSONException, IOException {
        if (path.equals("/api/v0/auth/login")) {
            Map<String, String> fields = form(new String(body, "UTF-8"));
            for (JSONObject account : list("accounts")) {
                if (account.getString("email").equals(fields.get("email")) && account.getString("password").equals(fields.get("password"))) {
                    return new JSONObject().put("key", account.getString("key"));
                }
            }
            return fail(exchange, 401, "Error", "Wrong email or password");
        }
        JSONObject account = null;
        for (JSONObject candidate : list("accounts")) {
            if (candidate.getString("key").equals(query.get("api_key"))) account = candidate;
        }
        if (account == null) return fail(exchange, 401, "error", "Invalid api_key");
        String email = account.getString("email");

        if (path.equals("/api/v0/collection/")) {
            JSONArray objects = new JSONArray();
            for (JSONObject collection : list("collections")) {
                if (email.equals(collection.optString("owner"))) {
                    objects.put(new JSONObject().put("uuid", collection.getString("uuid")).put("name", collection.getString("name"))
                            .put("offline", collection.optBoolean("offline")).put("resource_uri", uri("collection", collection)));
                }
            }
            return page(objects, query);
        }
        if (path.equals("/api/v0/token/")) {
            JSONArray objects = new JSONArray();
            JSONObject collection = find("collections", "uuid", query.get("collection__uuid"));
            if (collection != null && email.equals(collection.optString("owner"))) {
                objects.put(new JSONObject().put("token", collection.getString("token")));
            }
            return page(objects, query);
        }
        if (path.equals("/api/v0/item/")) {
            JSONArray objects = new JSONArray();
            JSONObject collection = find("collections", "uuid", query.get("collection__uuid"));
            for (int i = 0; collection != null && email.equals(collection.optString("owner")) && i < collection.getJSONArray("items").length(); i++) {
                JSONObject item = collection.getJSONArray("items").getJSONObject(i);
                objects.put(new JSONObject().put("uuid", item.getString("uuid")).put("name", item.getString("name")));
            }
            return page(objects, query);
        }
        if (path.equals("/api/v0/image/")) {
            JSONArray objects = new JSONArray();
            JSONObject item = item(query.get("item"));
            if (item != null && item.has("thumbnail")) {
                objects.put(new JSONObject().put("thumb_120", base + "/media/thumb_120/" + item.getString("thumbnail")));
            }
            return page(objects, query);
        }
        if (path.equals("/api/v0/version/")) {
            JSONArray objects = new JSONArray();
            for (JSONObject version : list("versions")) {
                objects.put(new JSONObject(version.toString()).put("resource_uri", uri("version", version)));
            }
            return page(objects, query);
        }
        if (path.equals("/api/v0/app/")) {
            if (post) {
                JSONObject sent = new JSONObject(new String(body, "UTF-8"));
                JSONObject app = new JSONObject().put("uuid", "app-" + (data.getJSONArray("apps").length() + 1)).put("name", sent.getString("name"));
                data.getJSONArray("apps").put(app);
                return new JSONObject().put("resource_uri", uri("app", app));
            }
            JSONArray objects = new JSONArray();
            for (JSONObject app : list("apps")) {
                objects.put(new JSONObject().put("name", app.getString("name")).put("resource_uri", uri("app", app)));
            }
            return page(objects, query);
        }
        if (path.equals("/api/v0/collectionbundle/")) {
            if (post) {
                JSONObject sent = new JSONObject(new String(body, "UTF-8"));
                JSONObject collection = null;
                for (JSONObject candidate : list("collections")) {
                    if (uri("collection", candidate).equals(sent.optString("collection"))) collection = candidate;
                }
                if (collection == null || !email.equals(collection.optString("owner")) || !collection.optBoolean("offline")) {
                    return fail(exchange, 400, "error", "No on-device collection at " + sent.optString("collection"));
                }
                JSONObject bundle = new JSONObject().put("uuid", "bundle-" + (data.getJSONArray("bundles").length() + 1))
                        .put("collection", sent.getString("collection")).put("version", sent.getString("version"))
                        .put("app", sent.getString("app")).put("status", "Generating");
                data.getJSONArray("bundles").put(bundle);
                generating.put(bundle.getString("uuid"), 0);
                return new JSONObject().put("uuid", bundle.getString("uuid"));
            }
            JSONArray objects = new JSONArray();
            for (JSONObject bundle : list("bundles")) {
                JSONObject app = null;
                for (JSONObject candidate : list("apps")) {
                    if (uri("app", candidate).equals(bundle.optString("app"))) app = candidate;
                }
                if (!generating.containsKey(bundle.getString("uuid")) && app != null && app.getString("name").equals(query.get("app__name"))) {
                    objects.put(bundle);
                }
            }
            return page(objects, query);
        }
        if (path.startsWith("/api/v0/collectionbundle/")) {
            JSONObject bundle = find("bundles", "uuid", path.substring("/api/v0/collectionbundle/".length()).replace("/", ""));
            if (bundle == null) return fail(exchange, 404, "error", "No such bundle");
            Integer progress = generating.get(bundle.getString("uuid"));
            if (progress != null) {
                if (progress >= 100) {
                    generating.remove(bundle.getString("uuid"));
                    bundle.put("status", "Ready");
                } else {
                    generating.put(bundle.getString("uuid"), progress + 50);
                    return new JSONObject(bundle.toString()).put("progress", progress);
                }
            }
            return bundle;
        }
        return fail(exchange, 404, "error", "No such call: " + path);
    }

    // ---------------------------------------------------------------------------------------------
    // Search API

    private JSONObject search(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws JSONException, IOException {
        if (path.equals("/v2/timestamp")) {
            JSONObject collection = find("collections", "token", form(new String(body, "UTF-8")).get("token"));
            if (collection == null) return fail(exchange, 400, "message", "Token is not valid");
            return new JSONObject().put("timestamp", System.currentTimeMillis() / 1000);
        }
        if (path.equals("/v2/search")) {
            JSONObject collection = find("collections", "token", query.get("token"));
            if (collection == null) return fail(exchange, 400, "message", "Token is not valid");
            String fingerprint = fingerprint(body);
            JSONArray results = new JSONArray();
            for (JSONObject item : items(collection)) {
                if (item.has("picture") && fingerprint.equals(fingerprint(file(item.getString("picture"))))) {
                    JSONObject found = result(item);
                    if (!"true".equals(query.get("embed_custom"))) found.remove("custom");
                    results.put(new JSONObject().put("score", 100).put("item", found)
                            .put("image", new JSONObject().put("thumb_120", found.optString("thumb_120"))));
                }
            }
            return new JSONObject().put("results", results);
        }
        if (path.equals("/v2/sync")) {
            JSONObject collection = find("collections", "token", query.get("token"));
            if (collection == null || !collection.optBoolean("offline")) return fail(exchange, 404, "message", "No on-device collection for this token");
            boolean bundled = false;
            for (JSONObject bundle : list("bundles")) {
                bundled |= bundle.getString("collection").equals(uri("collection", collection)) && !generating.containsKey(bundle.getString("uuid"));
            }
            if (!bundled) return fail(exchange, 404, "message", "The collection has no bundle yet");
            JSONArray items = new JSONArray();
            for (JSONObject item : items(collection)) items.put(result(item));
            return new JSONObject().put("collection", new JSONObject().put("uuid", collection.getString("uuid"))
                    .put("name", collection.getString("name")).put("token", collection.getString("token"))).put("items", items);
        }
        return fail(exchange, 404, "message", "No such call: " + path);
    }

    /** An item as the search and the bundles give it: its fields, its picture's fingerprint and thumbnail, and content addresses. */
    private JSONObject result(JSONObject item) throws JSONException, IOException {
        JSONObject found = new JSONObject(item.toString());
        found.remove("picture");
        found.remove("thumbnail");
        if (item.has("picture")) found.put("fingerprint", fingerprint(file(item.getString("picture"))));
        if (item.has("thumbnail")) found.put("thumb_120", base + "/media/thumb_120/" + item.getString("thumbnail"));
        JSONArray contents = found.optJSONObject("content") == null ? null : found.getJSONObject("content").optJSONArray("contents");
        for (int i = 0; contents != null && i < contents.length(); i++) {
            JSONObject content = contents.getJSONObject(i);
            if (content.has("file")) content.put("url", base + "/media/model/" + content.remove("file"));
        }
        return found;
    }

    // ---------------------------------------------------------------------------------------------
    // Files and helpers

    /** /media/KIND/PATH serves the data folder's PATH, whatever KIND (thumb_120, thumb_320, model) says. */
    private void media(HttpExchange exchange, String path) throws IOException {
        String relative = path.substring("/media/".length());
        relative = relative.substring(relative.indexOf('/') + 1);
        File file = new File(dataFile.getParentFile(), relative);
        if (relative.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private byte[] file(String relative) throws IOException {
        return Files.readAllBytes(new File(dataFile.getParentFile(), relative).toPath());
    }

    static String fingerprint(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String uri(String kind, JSONObject object) throws JSONException {
        return "/api/v0/" + kind + "/" + object.getString("uuid") + "/";
    }

    private java.util.List<JSONObject> list(String name) throws JSONException {
        java.util.List<JSONObject> list = new java.util.ArrayList<JSONObject>();
        JSONArray array = data.optJSONArray(name);
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private java.util.List<JSONObject> items(JSONObject collection) throws JSONException {
        java.util.List<JSONObject> list = new java.util.ArrayList<JSONObject>();
        JSONArray array = collection.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private JSONObject find(String name, String field, String value) throws JSONException {
        for (JSONObject object : list(name)) {
            if (object.optString(field).equals(value)) return object;
        }
        return null;
    }

    private JSONObject item(String uuid) throws JSONException {
        for (JSONObject collection : list("collections")) {
            for (JSONObject item : items(collection)) {
                if (item.getString("uuid").equals(uuid)) return item;
            }
        }
        return null;
    }

    /** The objects, cut to the "limit" the call asks for, with their total count. */
    private JSONObject page(JSONArray objects, Map<String, String> query) throws JSONException {
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 20;
        JSONArray shown = new JSONArray();
        for (int i = 0; i < objects.length() && i < limit; i++) shown.put(objects.get(i));
        return new JSONObject().put("meta", new JSONObject().put("total_count", objects.length()).put("limit", limit)).put("objects", shown);
    }

    private JSONObject fail(HttpExchange exchange, int code, String field, String message) throws JSONException, IOException {
        send(exchange, code, new JSONObject().put(field, message).toString());
        return null;
    }

    private void send(HttpExchange exchange, int code, String answer) throws IOException {
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }
}

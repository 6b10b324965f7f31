/*
 * Stand-in (not part of the client): the metadata/storage server that Communication_2, Raid5, Stats and
 * logic.APIServices talk to (login.php, push.php, pull.php, ... and the storage addresses it hands out).
 * Everything is kept in memory: users, catalogs, file records, stored chunks and received timings.
 * Usage: java standin.MetadataServer <port> <certsFolder>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetadataServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();    // name -> {name, password, token, apikey}
    private final Map<String, JSONObject> catalogs = new ConcurrentHashMap<>(); // token -> catalog JSON (+ owner, type)
    private final Map<String, JSONObject> files = new ConcurrentHashMap<>();    // keyfile -> file JSON (+ inserted, routes)
    private final Map<String, byte[]> chunks = new ConcurrentHashMap<>();       // "c1/<keyfile>" -> stored bytes
    private final List<JSONObject> stats = new CopyOnWriteArrayList<>();       // stats.php and publishFed.php records
    private final File certsFolder;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private MetadataServer(int port, File certsFolder) throws IOException {
        this.certsFolder = certsFolder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static MetadataServer start(int port, File certsFolder) throws IOException {
        return new MetadataServer(port, certsFolder);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        MetadataServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("MetadataServer on 127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = Http.query(ex);
            if (path.startsWith("/certs/")) {
                File f = new File(certsFolder, path.substring(7));
                if (f.isFile() && f.getParentFile().getCanonicalFile().equals(certsFolder.getCanonicalFile())) {
                    Http.sendFile(ex, f.getName(), Files.readAllBytes(f.toPath()));
                } else {
                    Http.send(ex, 404, "no such certificate");
                }
                return;
            }
            String name = path.substring(1);
            JSONObject user = userByToken(q.get("tokenuser"));
            if (name.equals("storage.php")) {
                storage(ex, q, user);
                return;
            }
            JSONObject reply = answer(name, q, user);
            if (reply == null) {
                Http.send(ex, 404, "unknown endpoint " + path);
            } else {
                Http.send(ex, 200, reply.toString().getBytes("UTF-8"), "application/json");
            }
        } catch (RuntimeException e) {
            Http.send(ex, 500, String.valueOf(e));
        }
    }

    /** POST stores the raw body (or multipart part "uploadedfile") under the route; GET answers it. */
    private void storage(HttpExchange ex, Map<String, String> q, JSONObject user) throws IOException {
        String route = q.get("chunk");
        String keyfile = route == null ? null : route.substring(route.lastIndexOf('/') + 1);
        if (keyfile == null || !files.containsKey(keyfile)) {
            Http.send(ex, 404, "{\"status\":404}");
        } else if (ex.getRequestMethod().equals("POST")) {
            if (user == null) {
                Http.send(ex, 403, "{\"status\":403}");
                return;
            }
            byte[] body = Http.body(ex);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                Http.Part part = Http.multipart(body, type).get("uploadedfile");
                body = part == null ? new byte[0] : part.data;
            }
            chunks.put(route, body);
            Http.send(ex, 200, "{\"status\":200,\"message\":\"OK\"}");
        } else if (chunks.containsKey(route)) {
            Http.sendFile(ex, route.replace('/', '_'), chunks.get(route));
        } else {
            Http.send(ex, 404, "{\"status\":404}");
        }
    }

    private JSONObject answer(String name, Map<String, String> q, JSONObject user) {
        switch (name) {
        case "register.php":
            synchronized (users) {
                if (q.get("nameuser") == null || users.containsKey(q.get("nameuser"))) {
                    return status(401);
                }
                JSONObject u = new JSONObject().put("name", q.get("nameuser")).put("password", q.get("password"))
                        .put("tokenuser", newToken()).put("apikey", newToken());
                users.put(u.getString("name"), u);
                return status(200).put("message", new JSONArray().put(new JSONObject()
                        .put("tokenuser", u.get("tokenuser")).put("apikey", u.get("apikey"))));
            }
        case "login.php": {
            JSONObject u = users.get(String.valueOf(q.get("nameuser")));
            if (u == null || !u.getString("password").equals(q.get("password"))) {
                return status(403);
            }
            return status(200).put("tokenuser", u.get("tokenuser")).put("apikey", u.get("apikey"));
        }
        case "publishFed.php":
            stats.add(new JSONObject(q).put("endpoint", name));
            return status(200).put("message", "OK");
        default:
            break;
        }
        if (!name.endsWith(".php")) {
            return null;
        }
        if (user == null) {
            return status(403);
        }
        String me = user.getString("name");
        JSONObject catalog = catalogs.get(String.valueOf(q.get("keyresource")));
        JSONObject file = files.get(String.valueOf(q.get("keyfile")));
        switch (name) {
        case "publish.php":
            return status(200).put("message", newCatalog(me, q.get("nameresource"), "", q.get("typeresource"), q));
        case "createcatalog.php":
            if (!q.getOrDefault("father", "").isEmpty() && !catalogs.containsKey(q.get("father"))) {
                return status(404);
            }
            return status(200).put("message", newCatalog(me, q.get("name"), q.getOrDefault("father", ""), null, q));
        case "catalog.php":
            return catalog == null ? status(404) : status(200).put("message", visible(catalog));
        case "subcatalogs.php":
        case "viewresources.php": {
            JSONArray list = new JSONArray();
            for (JSONObject c : catalogs.values()) {
                boolean mine = c.getString("owner").equals(me) || c.getJSONArray("subscribers").toList().contains(me);
                boolean wanted = name.equals("subcatalogs.php") ? c.getString("father").equals(q.get("keyresource"))
                        : (q.get("typeresource") == null || q.get("typeresource").equals(c.optString("type")))
                                && ("all".equals(q.get("option")) || mine);
                if (wanted) {
                    list.put(visible(c));
                }
            }
            return status(200).put("message", list);
        }
        case "subscribe.php":
            if (catalog == null) {
                return status(404);
            }
            synchronized (catalog) {
                if (!catalog.getJSONArray("subscribers").toList().contains(me)) {
                    catalog.getJSONArray("subscribers").put(me);
                }
            }
            return status(200).put("message", "Subscribed");
        case "push.php":
            return catalog == null ? status(404) : push(q);
        case "push_insert.php":
            if (file == null || catalog == null || !file.getString("catalog").equals(q.get("keyresource"))) {
                return status(404);
            }
            for (JSONObject other : files.values()) { // a new version replaces the file of that name
                if (other != file && other.getString("catalog").equals(file.getString("catalog"))
                        && other.getString("namefile").equals(file.getString("namefile"))) {
                    other.put("inserted", false);
                }
            }
            file.put("inserted", true);
            return status(200).put("message", "OK");
        case "pull.php":
            return file == null ? status(404) : routes(file);
        case "file.php":
            if (file == null) {
                return status(404);
            }
            if (q.get("sizefile") != null) {
                file.put("sizefile", String.valueOf(Long.parseLong(q.get("sizefile"))));
            }
            return status(200).put("message", fileInfo(file));
        case "viewfiles.php": {
            JSONArray list = new JSONArray();
            for (JSONObject f : files.values()) {
                if (f.getBoolean("inserted") && f.getString("catalog").equals(q.get("keyresource"))) {
                    list.put(fileInfo(f));
                }
            }
            return status(200).put("message", list);
        }
        case "getCert.php": {
            String keyuser = String.valueOf(q.get("keyuser"));
            if (keyuser.contains("/") || !new File(certsFolder, keyuser + ".cer").isFile()) {
                return status(404);
            }
            return status(200).put("message", new JSONArray().put("127.0.0.1:" + port() + "/certs/" + keyuser + ".cer"));
        }
        case "stats.php": {
            JSONObject record = new JSONObject(q).put("endpoint", name).put("user", me);
            record.put("times", new JSONObject(q.getOrDefault("times", "{}")));
            stats.add(record);
            return status(200).put("message", "OK");
        }
        default:
            return null;
        }
    }

    /** push.php: a new file record with its routes: SINGLE 1, RAID5/RAID0 <chunks>, IDA/SIDA 5. */
    private JSONObject push(Map<String, String> q) {
        String mode = String.valueOf(q.get("dispersemode"));
        int n;
        switch (mode) {
        case "SINGLE":
            n = 1;
            break;
        case "RAID5":
        case "RAID0":
            n = Integer.parseInt(q.getOrDefault("chunks", "0"));
            break;
        case "IDA":
        case "SIDA":
            n = 5;
            break;
        default:
            return status(400);
        }
        if (n < 1) {
            return status(400);
        }
        String keyfile = newToken();
        String prefix = "127.0.0.1:" + port() + "/storage.php?chunk=";
        JSONArray data = new JSONArray();
        for (int i = 1; i <= n; i++) {
            data.put(prefix + "c" + i + "/" + keyfile);
        }
        JSONObject f = new JSONObject().put("keyfile", keyfile).put("namefile", q.getOrDefault("namefile", ""))
                .put("sizefile", String.valueOf(Long.parseLong(q.getOrDefault("sizefile", "0"))))
                .put("chunks", String.valueOf(Integer.parseInt(q.getOrDefault("chunks", String.valueOf(n)))))
                .put("isciphered", Boolean.parseBoolean(q.get("isciphered")))
                .put("hashfile", q.getOrDefault("hashfile", "")).put("dispersemode", mode)
                .put("catalog", q.get("keyresource")).put("inserted", false)
                .put("routes", data).put("key", prefix + "key/" + keyfile);
        files.put(keyfile, f);
        return routes(f);
    }

    private static JSONObject routes(JSONObject f) {
        JSONArray message = new JSONArray();
        for (Object r : f.getJSONArray("routes")) {
            message.put(new JSONObject().put("ruta", r));
        }
        return status(200).put("message", message)
                .put("key", new JSONArray().put(new JSONObject().put("ruta", f.get("key"))));
    }

    private String newCatalog(String owner, String name, String father, String type, Map<String, String> q) {
        String token = newToken();
        catalogs.put(token, new JSONObject().put("token", token).put("name", String.valueOf(name))
                .put("father", father).put("dispersemode", q.getOrDefault("dispersemode", "SINGLE"))
                .put("encryption", Boolean.parseBoolean(q.get("encryption"))).put("group", q.getOrDefault("group", ""))
                .put("subscribers", new JSONArray()).put("owner", owner).put("type", type == null ? "" : type));
        return token;
    }

    /** A catalog as the API shows it (no owner or type). */
    private static JSONObject visible(JSONObject c) {
        JSONObject v = new JSONObject(c.toString());
        v.remove("owner");
        v.remove("type");
        return v;
    }

    private static JSONObject fileInfo(JSONObject f) {
        JSONObject v = new JSONObject();
        for (String k : new String[] {"keyfile", "namefile", "sizefile", "chunks", "isciphered", "hashfile",
                "dispersemode", "catalog"}) {
            v.put(k, f.get(k));
        }
        return v;
    }

    private JSONObject userByToken(String token) {
        for (JSONObject u : users.values()) {
            if (u.getString("tokenuser").equals(token)) {
                return u;
            }
        }
        return null;
    }

    private static JSONObject status(int code) {
        return new JSONObject().put("status", code);
    }

    private static String newToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}

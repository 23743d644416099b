/*
 * STAND-IN for the collections web service and its update site, which can't be had here. A small
 * HTTPS server (JDK com.sun.net.httpserver, self-signed certificate made with the JDK's keytool
 * and trusted by this JVM's HttpsURLConnection) that keeps one account's collections, fields,
 * objects, photos, paired devices and app releases in memory and answers every action the app
 * sends to /collections/api_mobile_collections.php. Pairing takes the code printed at start
 * (single use) and hands out a "pbl_" token that later requests carry as "Bearer". The account is
 * always unpaid: each reply to a token request carries {"trial": {"paid": false, "days_left": n}}.
 * Releases are real APKs of this app built with Debian's aapt, served with their sha256.
 * Run alone: java -cp <android-all jar>:target/test-classes server.CollectionsServer
 */
package server;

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
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CollectionsServer {

    static final String PATH = "/collections/api_mobile_collections.php";
    static final int TRIAL_DAYS = 30;
    static final int MAX_PHOTO = 10 * 1024 * 1024;

    static final class Col {
        long id; String name, icon, color, visibility, owner; boolean mine;
        List<JSONObject> fields = new ArrayList<>();
    }

    static final class Obj {
        long id, colId; String name, date = "", notes = ""; boolean owned; int qty = 1;
        Double cost, value; JSONObject data = new JSONObject(); List<Long> photos = new ArrayList<>();
    }

    public final String url;
    private final HttpsServer http;
    private final SecureRandom random = new SecureRandom();
    private final LocalDate trialStart;
    private final Map<Long, Col> cols = new LinkedHashMap<>();
    private final Map<Long, Obj> objects = new LinkedHashMap<>();
    private final Map<Long, byte[]> photos = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final List<JSONObject> releases = new ArrayList<>();
    private final Map<String, byte[]> apks = new HashMap<>();
    private String code;
    private long nextId = 100;

    /** trialDaysUsed: days since the account's trial began (30 or more: trial over). */
    public CollectionsServer(int trialDaysUsed) throws Exception {
        trialStart = LocalDate.now().minusDays(trialDaysUsed);
        seed();
        SSLContext ssl = tls();
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::handle);
        http.start();
        url = "https://127.0.0.1:" + http.getAddress().getPort();
        newCode();
        publish("1.17.0");
    }

    public static void main(String[] a) throws Exception {
        CollectionsServer s = new CollectionsServer(0);
        System.out.println("Collections stand-in server at " + s.url);
        Thread.currentThread().join();
    }

    public void stop() { http.stop(0); }

    /** The pairing code that the account's web page would show. */
    public synchronized String pairingCode() { return code; }

    private void newCode() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(abc.charAt(random.nextInt(abc.length()))).append(i == 3 ? "-" : "");
        code = sb.toString();
        System.out.println("Pairing code: " + code);
    }

    /** A token already paired, as after pairing on the web page. */
    public synchronized String pairDevice(String device) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder("pbl_");
        for (byte x : b) t.append(String.format("%02x", x));
        devices.put(t.toString(), device);
        return t.toString();
    }

    public synchronized int devices() { return devices.size(); }

    /** Builds an APK of this app with the given version with aapt and lists it as a release. */
    public synchronized void publish(String version) throws Exception {
        String[] p = version.split("\\.");
        int code = Integer.parseInt(p[0]) * 10000 + Integer.parseInt(p[1]) * 100 + Integer.parseInt(p[2]);
        File apk = File.createTempFile("release-", ".apk");
        Process pr = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath(), "--version-code", String.valueOf(code), "--version-name", version,
                "--replace-version").inheritIO().start();
        if (!pr.waitFor(60, TimeUnit.SECONDS) || pr.exitValue() != 0) throw new IOException("aapt failed");
        byte[] bytes = Files.readAllBytes(apk.toPath());
        apk.delete();
        StringBuilder sha = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", x));
        String name = "collections-" + version + ".apk";
        apks.put(name, bytes);
        releases.add(new JSONObject().put("version", version).put("url", url + "/collections/app/" + name)
                .put("sha256", sha.toString()).put("date", LocalDate.now().toString()));
    }

    /** Certificates of every stand-in started in this JVM, all trusted by its clients. */
    private static final KeyStore TRUSTED = trustStore();

    private static KeyStore trustStore() {
        try {
            KeyStore k = KeyStore.getInstance(KeyStore.getDefaultType());
            k.load(null, null);
            return k;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private SSLContext tls() throws Exception {
        File dir = Files.createTempDirectory("stub-tls").toFile();
        File ks = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "changeit").inheritIO().start();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { store.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        synchronized (TRUSTED) {
            TRUSTED.setCertificateEntry("server" + TRUSTED.size(), store.getCertificate("server"));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(TRUSTED);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The device under test trusts this server, as a phone trusts the real site's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        ks.delete();
        dir.delete();
        return ctx;
    }

    private void seed() throws Exception {
        Col vinyl = col("Vinyles", "🎵", "#e11d48", "private", "", true);
        vinyl.fields.add(field(1, "Artiste", "text", null));
        vinyl.fields.add(field(2, "Année", "number", null));
        vinyl.fields.add(field(3, "État", "select", new JSONArray().put("Neuf").put("Très bon").put("Usé")));
        vinyl.fields.add(field(4, "Dédicacé", "checkbox", null));
        obj(vinyl, "Abbey Road", true, 1, 25.0, 60.0).data.put("1", "The Beatles").put("2", "1969");
        obj(vinyl, "Kind of Blue", true, 2, 18.0, 35.0).data.put("1", "Miles Davis").put("3", "Très bon");
        obj(vinyl, "Blue Train", false, 1, null, 40.0);
        Col stamps = col("Timbres", "✉️", "#2563eb", "foyer", "", true);
        obj(stamps, "Marianne 1945", true, 3, 2.5, 4.0);
        Col watches = col("Montres", "⌚", "#059669", "couple", "Marc", false);
        obj(watches, "Speedmaster", true, 1, 3200.0, 5400.0);
        obj(watches, "Datejust", false, 1, null, 7000.0);
    }

    private Col col(String name, String icon, String color, String vis, String owner, boolean mine) {
        Col c = new Col();
        c.id = ++nextId; c.name = name; c.icon = icon; c.color = color; c.visibility = vis; c.owner = owner; c.mine = mine;
        cols.put(c.id, c);
        return c;
    }

    private static JSONObject field(long id, String label, String type, JSONArray options) throws Exception {
        JSONObject f = new JSONObject().put("id", id).put("label", label).put("type", type);
        if (options != null) f.put("options", options);
        return f;
    }

    private Obj obj(Col c, String name, boolean owned, int qty, Double cost, Double value) {
        Obj o = new Obj();
        o.id = ++nextId; o.colId = c.id; o.name = name; o.owned = owned; o.qty = qty; o.cost = cost; o.value = value;
        objects.put(o.id, o);
        return o;
    }

    // ---- JSON views ----

    private JSONObject json(Col c) throws Exception {
        int owned = 0, ownedQty = 0, wanted = 0;
        double cost = 0, value = 0;
        long cover = 0;
        for (Obj o : objects.values()) {
            if (o.colId != c.id) continue;
            if (cover == 0 && !o.photos.isEmpty()) cover = o.photos.get(0);
            if (!o.owned) { wanted++; continue; }
            owned++;
            ownedQty += o.qty;
            if (o.cost != null) cost += o.cost * o.qty;
            if (o.value != null) value += o.value * o.qty;
        }
        return new JSONObject().put("id", c.id).put("name", c.name).put("icon", c.icon).put("color", c.color)
                .put("visibility", c.visibility).put("owner", c.owner).put("mine", c.mine)
                .put("owned", owned).put("owned_qty", ownedQty).put("wanted", wanted)
                .put("cost", cost).put("value", value).put("cover", cover);
    }

    private static JSONObject json(Obj o) throws Exception {
        return new JSONObject().put("id", o.id).put("name", o.name).put("owned", o.owned ? 1 : 0)
                .put("qty", o.qty).put("cost", o.cost == null ? JSONObject.NULL : o.cost)
                .put("value", o.value == null ? JSONObject.NULL : o.value).put("date", o.date)
                .put("notes", o.notes).put("cover", o.photos.isEmpty() ? 0 : o.photos.get(0))
                .put("data", o.data).put("photos", new JSONArray(o.photos));
    }

    // ---- HTTP ----

    static final class Fail extends Exception {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/collections/app/")) {
                byte[] apk;
                synchronized (this) { apk = apks.get(path.substring("/collections/app/".length())); }
                if (apk == null) throw new Fail(404, "Fichier introuvable");
                send(x, 200, "application/vnd.android.package-archive", apk);
                return;
            }
            if (!PATH.equals(path)) throw new Fail(404, "Introuvable");
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            byte[] body = x.getRequestBody().readAllBytes();
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            Object out;
            synchronized (this) { out = action(q.getOrDefault("action", ""), q, body, token,
                    x.getRequestHeaders().getFirst("Content-Type")); }
            if (out instanceof byte[]) send(x, 200, "image/jpeg", (byte[]) out);
            else send(x, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Fail f) {
            fail(x, f.code, f.getMessage());
        } catch (Exception e) {
            fail(x, 400, "Requête invalide : " + e.getMessage());
        }
    }

    private static void fail(HttpExchange x, int code, String msg) throws IOException {
        send(x, code, "application/json; charset=utf-8",
                ("{\"success\":false,\"message\":" + JSONObject.quote(msg) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private JSONObject release() {
        return releases.get(releases.size() - 1);
    }

    private Object action(String action, Map<String, String> q, byte[] body, String token, String type) throws Exception {
        JSONObject in = body.length > 0 && type != null && type.startsWith("application/json")
                ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        if (action.equals("version")) {
            JSONArray history = new JSONArray();
            for (JSONObject r : releases) history.put(new JSONObject().put("version", r.get("version")).put("date", r.get("date")));
            return ok().put("app", release()).put("history", history);
        }
        if (action.equals("pair")) {
            String typed = in.optString("code").toUpperCase().replaceAll("[^A-Z0-9]", "");
            if (typed.isEmpty() || !typed.equals(code.replace("-", "")))
                throw new Fail(403, "Code d'appairage invalide ou expiré");
            newCode();
            return ok().put("token", pairDevice(in.optString("device", "Téléphone")));
        }
        if (token == null || !devices.containsKey(token)) throw new Fail(401, "Jeton invalide ou révoqué : appairez à nouveau ce téléphone");
        if (action.equals("photo")) {
            byte[] b = photos.get(Long.parseLong(q.getOrDefault("id", "0")));
            if (b == null) throw new Fail(404, "Photo introuvable");
            return b;
        }
        if (action.equals("revoke_self")) devices.remove(token);
        long days = java.time.temporal.ChronoUnit.DAYS.between(trialStart, LocalDate.now());
        JSONObject trial = new JSONObject().put("paid", false).put("days_left", Math.max(0, TRIAL_DAYS - days));
        return run(action, q, in, body, type).put("trial", trial);
    }

    private static JSONObject ok() throws Exception { return new JSONObject().put("success", true); }

    private Col mine(long colId) throws Fail {
        Col c = cols.get(colId);
        if (c == null) throw new Fail(404, "Collection introuvable");
        if (!c.mine) throw new Fail(403, "Collection en lecture seule");
        return c;
    }

    private Obj object(long id, long colId) throws Fail {
        Obj o = objects.get(id);
        if (o == null || (colId != 0 && o.colId != colId)) throw new Fail(404, "Objet introuvable");
        return o;
    }

    private JSONObject run(String action, Map<String, String> q, JSONObject in, byte[] body, String type) throws Exception {
        switch (action) {
            case "ping":
                return ok().put("user", "Camille").put("app", release());
            case "revoke_self":
                return ok();
            case "collections": {
                JSONArray list = new JSONArray(), wishes = new JSONArray();
                for (Col c : cols.values()) list.put(json(c));
                for (Obj o : objects.values()) if (!o.owned) wishes.put(new JSONObject().put("id", o.id)
                        .put("list_id", o.colId).put("name", o.name).put("qty", o.qty)
                        .put("value", o.value == null ? JSONObject.NULL : o.value));
                return ok().put("collections", list).put("wishlist", wishes);
            }
            case "collection": {
                Col c = cols.get(Long.parseLong(q.getOrDefault("id", "0")));
                if (c == null) throw new Fail(404, "Collection introuvable");
                JSONArray objs = new JSONArray();
                for (Obj o : objects.values()) if (o.colId == c.id) objs.put(json(o));
                return ok().put("collection", json(c)).put("fields", new JSONArray(c.fields)).put("objects", objs);
            }
            case "save_object": {
                Col c = mine(in.getLong("collection_id"));
                String name = in.optString("name").trim();
                if (name.isEmpty()) throw new Fail(422, "Nom obligatoire");
                Obj o = in.has("id") ? object(in.getLong("id"), c.id) : obj(c, name, true, 1, null, null);
                o.name = name;
                o.owned = in.optInt("owned", 1) == 1;
                o.qty = Math.max(1, in.optInt("quantity", 1));
                o.cost = amount(in.optString("purchase_price"));
                o.value = amount(in.optString("estimated_value"));
                o.date = in.optString("acquired_on", "");
                o.notes = in.optString("notes", "");
                JSONObject data = in.optJSONObject("data");
                o.data = data == null ? new JSONObject() : data;
                return ok().put("object", json(o));
            }
            case "set_owned": {
                Col c = mine(in.getLong("collection_id"));
                Obj o = object(in.getLong("id"), c.id);
                o.owned = in.optInt("owned", 1) == 1;
                return ok().put("object", json(o));
            }
            case "delete_object": {
                Col c = mine(in.getLong("collection_id"));
                Obj o = object(in.getLong("id"), c.id);
                if (!"delete".equals(in.optString("confirm"))) throw new Fail(400, "Confirmation manquante");
                objects.remove(o.id);
                for (Long p : o.photos) photos.remove(p);
                return ok();
            }
            case "upload_photo": {
                Col c = mine(Long.parseLong(q.getOrDefault("collection_id", "0")));
                Obj o = object(Long.parseLong(q.getOrDefault("object_id", "0")), c.id);
                if (type == null || !type.startsWith("image/jpeg")) throw new Fail(415, "Format d'image non pris en charge");
                if (body.length > MAX_PHOTO) throw new Fail(413, "Photo trop lourde");
                if (body.length == 0) throw new Fail(422, "Image vide");
                long id = ++nextId;
                photos.put(id, body);
                o.photos.add(id);
                return ok().put("object", json(o));
            }
            case "delete_photo": {
                long id = in.getLong("photo_id");
                for (Obj o : objects.values()) if (o.photos.contains(id)) {
                    mine(o.colId);
                    o.photos.remove(id);
                    photos.remove(id);
                    return ok().put("object", json(o));
                }
                throw new Fail(404, "Photo introuvable");
            }
            default:
                throw new Fail(400, "Action inconnue : " + action);
        }
    }

    private static Double amount(String s) {
        return s == null || s.trim().isEmpty() ? null : Double.valueOf(s.trim());
    }
}

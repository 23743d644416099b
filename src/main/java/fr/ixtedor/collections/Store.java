/*
 * Holds the server's data for every screen and widget: the collections, the wish list and the
 * details already opened. Each successful reply is also written to a cache file, so the last copy
 * is shown, read-only, when the server can't be reached (offline). Callers read and change the
 * lists under the Store.I monitor.
 */
package fr.ixtedor.collections;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {

    static final Store I = new Store();

    /** Dernière requête échouée faute de réseau : on montre la copie locale. */
    volatile boolean offline;
    /** Une liste (serveur ou cache) a été lue. */
    volatile boolean loaded;
    /** Date de la copie affichée, 0 si elle vient du serveur. */
    long savedAt;
    List<Model.Collection> collections = new ArrayList<>();
    List<Model.Wish> wishlist = new ArrayList<>();
    private final Map<Long, Model.Detail> details = new HashMap<>();

    private Store() {}

    private static File file(Context ctx, String name) {
        return new File(ctx.getApplicationContext().getFilesDir(), name);
    }

    private static JSONObject readFile(File f) {
        try {
            return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeFile(File f, JSONObject o) {
        try {
            o.put("saved_at", System.currentTimeMillis());
            Files.write(f.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignore) {}
    }

    private synchronized void fill(JSONObject o) {
        List<Model.Collection> cols = new ArrayList<>();
        JSONArray a = o.optJSONArray("collections");
        if (a != null) for (int i = 0; i < a.length(); i++) cols.add(Model.Collection.parse(a.optJSONObject(i)));
        List<Model.Wish> wishes = new ArrayList<>();
        JSONArray w = o.optJSONArray("wishlist");
        if (w != null) for (int i = 0; i < w.length(); i++) wishes.add(Model.Wish.parse(w.optJSONObject(i)));
        collections = cols;
        wishlist = wishes;
        loaded = true;
    }

    /** Charge la dernière copie, une seule fois. */
    synchronized void loadCache(Context ctx) {
        if (loaded) return;
        JSONObject o = readFile(file(ctx, "collections.json"));
        if (o == null) return;
        fill(o);
        savedAt = o.optLong("saved_at");
    }

    /** Interroge le serveur ; rend le texte de l'erreur, ou null (hors connexion compris). */
    String refresh(Context ctx) {
        Prefs p = new Prefs(ctx);
        try {
            JSONObject o = new Api(p).get("collections");
            fill(o);
            synchronized (this) { details.clear(); }
            savedAt = 0;
            offline = false;
            writeFile(file(ctx, "collections.json"), o);
            p.setLastSync(System.currentTimeMillis());
            p.setLastSyncError(null);
            return null;
        } catch (IOException e) {
            loadCache(ctx);
            offline = true;
            p.setLastSyncError(S.t(R.string.s_hors_connexion_3));
            return null;
        } catch (Api.ApiException e) {
            offline = false;
            p.setLastSyncError(e.getMessage());
            return e.getMessage();
        }
    }

    /** Collections à montrer : les partagées seulement si le réglage le permet. */
    synchronized List<Model.Collection> visible(Prefs p) {
        List<Model.Collection> out = new ArrayList<>();
        for (Model.Collection c : collections) if (c.mine || p.showShared()) out.add(c);
        return out;
    }

    synchronized Model.Collection collection(long id) {
        for (Model.Collection c : collections) if (c.id == id) return c;
        return null;
    }

    /** Collections où l'on peut ajouter un objet : les siennes. */
    synchronized List<Model.Collection> writable() {
        List<Model.Collection> out = new ArrayList<>();
        for (Model.Collection c : collections) if (c.mine) out.add(c);
        return out;
    }

    synchronized Model.Detail cached(long id) {
        return details.get(id);
    }

    /** Détail d'une collection : mémoire, sinon serveur, sinon copie locale ; null en échec. */
    Model.Detail detail(Context ctx, long id, boolean refresh) {
        if (!refresh) {
            Model.Detail d = cached(id);
            if (d != null) return d;
        }
        File f = file(ctx, "detail_" + id + ".json");
        try {
            JSONObject o = new Api(new Prefs(ctx)).query("collection", "id=" + id);
            Model.Detail d = Model.Detail.parse(o);
            writeFile(f, o);
            offline = false;
            synchronized (this) { details.put(id, d); }
            return d;
        } catch (IOException e) {
            offline = true;
            JSONObject o = readFile(f);
            if (o == null) return null;
            Model.Detail d = Model.Detail.parse(o);
            d.savedAt = o.optLong("saved_at");
            synchronized (this) { details.put(id, d); }
            return d;
        } catch (Api.ApiException e) {
            return null;
        }
    }

    synchronized void forgetDetail(long colId) {
        details.remove(colId);
    }

    /** Déconnexion : tout oublier, mémoire et fichiers. */
    synchronized void clear(Context ctx) {
        collections = new ArrayList<>();
        wishlist = new ArrayList<>();
        details.clear();
        loaded = false;
        offline = false;
        savedAt = 0;
        Photos.clearCache(ctx);
        File[] files = ctx.getApplicationContext().getFilesDir().listFiles();
        if (files != null) for (File f : files) {
            String n = f.getName();
            if (n.equals("collections.json") || (n.startsWith("detail_") && n.endsWith(".json"))) f.delete();
        }
    }
}

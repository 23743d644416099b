/*
 * Holds the app's data as plain objects parsed from JSON with the org.json opt getters, so a
 * missing key falls back to the field's default instead of throwing. Detail groups one
 * collection's metadata, its field schema and its objects. Each object's custom values stay raw
 * strings keyed by field id and are matched to a Field only through Obj.value. Detail also edits
 * its object list in memory (find, upsert) and sums the totals for display. num keeps absent or
 * null numbers as null rather than NaN.
 */
package fr.ixtedor.collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Modèle de l'app : collections, champs, objets et souhaits lus depuis le JSON.
// Données extraites brutes et conservées ; la vue applique le schéma de champs.
final class Model {
    private Model() {}

    // Une collection et ses compteurs
    static final class Collection {
        long id;
        /**
         * These defaults serve both a fresh instance and the fallbacks in parse, so a missing key
         * leaves the same value as no JSON at all.
         */
        String name = "", icon = "🗂️", color = "#e11d48", visibility = "private", owner = "";
        boolean mine = true;
        int owned, ownedQty, wanted;
        double cost, value; // coût d'achat / valeur
        long cover;
        static Collection parse(JSONObject o) {
            Collection c = new Collection();
            // A null object gives an all-default Collection; Detail.parse depends on this when
            // "collection" is absent.
            if (o == null) return c;
            c.id = o.optLong("id");
            c.name = o.optString("name", "");
            c.icon = o.optString("icon", "🗂️");
            c.color = o.optString("color", "#e11d48");
            c.visibility = o.optString("visibility", "private");
            c.owner = o.optString("owner", "");
            // A missing "mine" counts as the user's own collection.
            c.mine = o.optBoolean("mine", true);
            c.owned = o.optInt("owned");
            c.ownedQty = o.optInt("owned_qty");
            c.wanted = o.optInt("wanted");
            c.cost = o.optDouble("cost", 0);
            c.value = o.optDouble("value", 0);
            c.cover = o.optLong("cover");
            return c;
        }
        String shareLabel() {
            // Any visibility other than "foyer" or "couple", including "private" or an unknown
            // value, gets the private label.
            if ("foyer".equals(visibility)) return S.t(R.string.s_foyer);
            if ("couple".equals(visibility)) return S.t(R.string.s_conjoint);
            return S.t(R.string.s_prive);
        }
    }

    // Un champ du schéma de la collection
    static final class Field {
        long id;
        String label = "", type = "text";
        List<String> options = new ArrayList<>(); // valeurs possibles
        static Field parse(JSONObject o) {
            Field f = new Field();
            f.id = o.optLong("id");
            f.label = o.optString("label", "");
            f.type = o.optString("type", "text");
            JSONArray opts = o.optJSONArray("options");
            if (opts != null) for (int i = 0; i < opts.length(); i++) f.options.add(opts.optString(i));
            return f;
        }
    }

    static final class Obj {
        long id, cover;
        String name = "", date = "", notes = "";
        boolean owned = true;
        int qty = 1;
        Double cost, value;
        Map<String, String> data = new HashMap<>(); // champ (id en clé) → valeur
        List<Long> photos = new ArrayList<>();
        static Obj parse(JSONObject o) {
            Obj ob = new Obj();
            ob.id = o.optLong("id");
            ob.name = o.optString("name", "");
            // Owned only when the value is exactly 1; a missing key gives 1, while 0 or 2 make the
            // object a wish.
            ob.owned = o.optInt("owned", 1) == 1;
            // Clamped to at least 1, so 0 or a negative quantity becomes 1 and never zeroes or
            // flips the totals.
            ob.qty = Math.max(1, o.optInt("qty", 1));
            ob.cost = num(o, "cost");
            ob.value = num(o, "value");
            ob.date = o.optString("date", "");
            ob.notes = o.optString("notes", "");
            ob.cover = o.optLong("cover");
            JSONObject d = o.optJSONObject("data");
            if (d != null) {
                Iterator<String> ks = d.keys();
                while (ks.hasNext()) {
                    String k = ks.next();
                    // Every value is kept as a string, whatever its JSON type, which is why
                    // Obj.value returns strings.
                    ob.data.put(k, d.optString(k, ""));
                }
            }
            JSONArray ph = o.optJSONArray("photos");
            if (ph != null) for (int i = 0; i < ph.length(); i++) ob.photos.add(ph.optLong(i));
            return ob;
        }
        String value(Field f) {
            // JSON object keys are strings, so the numeric field id is turned into its string form
            // for the lookup; a field with no value gives "".
            String v = data.get(String.valueOf(f.id));
            return v == null ? "" : v;
        }
    }

    static final class Wish {
        long id, listId;
        String name = "";
        int qty = 1;
        Double value;
        static Wish parse(JSONObject o) {
            Wish w = new Wish();
            w.id = o.optLong("id");
            w.listId = o.optLong("list_id");
            w.name = o.optString("name", "");
            w.qty = Math.max(1, o.optInt("qty", 1));
            w.value = num(o, "value");
            return w;
        }
    }

    static final class Detail {
        Collection meta = new Collection();
        List<Field> fields = new ArrayList<>();
        List<Obj> objects = new ArrayList<>();
        /**
         * parse never sets this, so a parsed Detail has 0 here.
         */
        long savedAt;
        static Detail parse(JSONObject o) {
            Detail d = new Detail();
            d.meta = Collection.parse(o.optJSONObject("collection"));
            JSONArray f = o.optJSONArray("fields");
            if (f != null) for (int i = 0; i < f.length(); i++) d.fields.add(Field.parse(f.optJSONObject(i)));
            JSONArray objs = o.optJSONArray("objects");
            if (objs != null) for (int i = 0; i < objs.length(); i++) d.objects.add(Obj.parse(objs.optJSONObject(i)));
            return d;
        }
        Obj find(long id) {
            for (Obj o : objects) if (o.id == id) return o;
            return null;
        }
        /**
         * An existing id is replaced in place and keeps its position; a new id goes to the front
         * of the list.
         */
        void upsert(Obj neu) {
            for (int i = 0; i < objects.size(); i++)
                if (objects.get(i).id == neu.id) { objects.set(i, neu); return; }
            objects.add(0, neu);
        }
        // {possédés, coût×qty, valeur×qty, souhaits, valeur souhaits}
        double[] totals() {
            double[] t = new double[5];
            for (Obj o : objects) {
                if (o.owned) {
                    t[0]++;
                    if (o.cost != null) t[1] += o.cost * o.qty;
                    if (o.value != null) t[2] += o.value * o.qty;
                } else {
                    t[3]++;
                    if (o.value != null) t[4] += o.value * o.qty;
                }
            }
            return t;
        }
    }

    // JSONObject.optDouble rend NaN à défaut → on préfère l'absence (null).
    static Double num(JSONObject o, String k) {
        // isNull is true for a missing key and for JSON null alike, and both give null here.
        return o == null || o.isNull(k) ? null : o.optDouble(k);
    }
}

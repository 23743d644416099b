/*
 * Keeps the latest published app version and its download link in private preferences, refreshed
 * at most every six hours from the API's "version" request. checkIfDue fetches the manifest and
 * passes its "app" object to store. store writes version, url and a check time together, and only
 * when the version has three numeric parts and the url passes safeUrl. newerVersion and
 * downloadUrl read those stored values back. The "checked" time is written only by store, so a
 * malformed or rejected answer leaves the next call due again.
 */
package fr.ixtedor.collections;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Politique de mise à jour de l'application Android : version mémorisée,
 *  téléchargement par défaut et verrou https. */
final class Updates {

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms; the L suffix makes the whole product a long.
     */
    private static final long CHECK_EVERY_MS = 6 * 60 * 60 * 1000L;

    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("ixtedor_collections_updates", Context.MODE_PRIVATE);
    }

    /** Compare deux versions "1.12.1". Négatif si a < b. */
    static int compare(String a, String b) {
        // A null version counts as "0". Missing components count as zero, so "1.2" equals "1.2.0".
        // The first differing component decides, compared as integers, so "1.10" is greater than
        // "1.9".
        String[] pa = (a == null ? "0" : a).split("\\.");
        String[] pb = (b == null ? "0" : b).split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? parse(pa[i]) : 0;
            int y = i < pb.length ? parse(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static int parse(String s) {
        // Non-digits are stripped first, so "12-beta" gives 12. A component with no digits becomes
        // "" and, like a value too large for int, throws and yields 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); }
        catch (NumberFormatException e) { return 0; }
    }

    /** Seules les URL https du site sont acceptées (ou du serveur « ixtedor.updates » choisi). */
    static boolean safeUrl(String url) {
        String own = System.getProperty("ixtedor.updates");
        return url != null && (url.startsWith("https://vendor.example/")
                || url.startsWith("https://www.vendor.example/")
                || (own != null && own.startsWith("https://") && url.startsWith(own + "/")));
    }

    /** Mémorise la version lue si elle est bien formée et son lien sûr. */
    static void store(Context context, JSONObject app) {
        if (app == null) return;
        // Every non-null app object reaches AutoUpdate.remember, before and regardless of the
        // check below.
        AutoUpdate.remember(context, app);
        String version = app.optString("version", "");
        String url = app.optString("url", "");
        // Both conditions must hold. For example, "1.18" fails the three-part pattern, so nothing
        // is written and the check time does not advance.
        if (version.matches("\\d+\\.\\d+\\.\\d+") && safeUrl(url)) {
            sp(context).edit().putString("version", version)
                    .putString("url", url)
                    .putLong("checked", System.currentTimeMillis()).apply();
        }
    }

    /** Version publiée si l'application est plus ancienne, sinon null. */
    static String newerVersion(Context context) {
        String v = sp(context).getString("version", null);
        // Returns v only when it is strictly greater than "1.17.0"; an equal or older stored
        // version gives null.
        return v != null && compare("1.17.0", v) < 0 ? v : null;
    }

    /** Lien de téléchargement (retombe sur la page du fichier APK). */
    static String downloadUrl(Context context) {
        String url = sp(context).getString("url", null);
        // The stored link is checked again on every read, and a missing or rejected one falls back
        // to the fixed APK page.
        return safeUrl(url) ? url : "https://vendor.example/collections/mobile_collections.php?download=apk";
    }

    /** Vérification silencieuse, au plus toutes les 6 h ; à exécuter hors
     *  du fil principal. Une panne réseau n'affiche jamais rien. */
    static boolean checkIfDue(Context context) {
        // A missing key reads as 0, so the first call is due at once.
        if (System.currentTimeMillis() - sp(context).getLong("checked", 0) < CHECK_EVERY_MS) {
            return false;
        }
        try {
            // Any exception is swallowed and returns false, including the NullPointerException
            // from a null manifest. A true result only means the request answered, not that a
            // newer version was stored.
            JSONObject manifest = new Api(new Prefs(context).apiUrl(), null)
                    .get("version");
            store(context, manifest.optJSONObject("app"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

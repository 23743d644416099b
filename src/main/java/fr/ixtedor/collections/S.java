/*
 * Stores the application context once through init and offers shared helpers: string lookup
 * through that context, a display locale limited to the supported languages, and a long toast for
 * a server response's warning. init must run before t, which reads the context directly, while
 * warn simply returns when no context is stored.
 */
package fr.ixtedor.collections;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

final class S {

    /**
     * Precondition: init has already run, since app is used without a null check.
     */
    static String t(int id) {
        return app.getString(id);
    }

    private static Context app;

    private S() {}

    static void init(Context ctx) {
        // Conserver le contexte applicatif plutôt qu'une Activity
        app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /**
     * A supported language keeps the whole system locale, country included; for example de-CH
     * comes back as de-CH, while ja-JP falls back to fr-FR.
     */
    static Locale locale() {
        Locale l = Locale.getDefault();
        String g = l.getLanguage();
        // Langue prise en charge : locale du système conservée ; arabe avec
        // calendrier grégorien et chiffres latins ; sinon français.
        if ("fr".equals(g) || "en".equals(g) || "de".equals(g) || "es".equals(g)
                || "it".equals(g) || "nl".equals(g) || "pt".equals(g) || "tr".equals(g)
                || "pl".equals(g) || "ro".equals(g) || "cs".equals(g) || "sk".equals(g)
                || "sv".equals(g) || "uk".equals(g) || "hu".equals(g) || "da".equals(g)
                || "hr".equals(g) || "fi".equals(g)) {
            return l;
        }
        if ("ar".equals(g)) {
            // Keeps Arabic text but forces the Gregorian calendar and Latin digits through Unicode
            // extension keys.
            return Locale.forLanguageTag("ar-u-ca-gregory-nu-latn");
        }
        return Locale.FRANCE;
    }

    static String lang() {
        return locale().getLanguage();
    }

    // Affiche en toast le champ « warning » de la réponse, s'il est présent.
    static void warn(JSONObject resp) {
        if (resp == null || app == null) return;
        // Trimming before the empty test means a warning made only of spaces shows nothing.
        String w = resp.optString("warning", "").trim();
        if (w.isEmpty()) return;
        // Posting to the main looper lets callers on background threads use warn, because a Toast
        // must be shown on the UI thread.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(app, w, Toast.LENGTH_LONG).show());
    }
}

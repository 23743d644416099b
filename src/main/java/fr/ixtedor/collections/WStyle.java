/*
 * Holds one widget's resolved palette and the drawable ids for its frame, buttons and chips, built
 * from a theme constant and a transparency percentage. Per-widget settings live in one private
 * preferences file under "w<id>_" keys, which WBase reads and save writes. of() rebuilds a style
 * from those stored values. The RemoteViews helpers then apply the colours and backgrounds. Static
 * helpers turn the host's reported size into a fitted font size or a density level.
 */
package fr.ixtedor.collections;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

/** Style des widgets Collections : palette selon le thème (clair, sombre,
 *  anthracite) et fonds dessinés par niveau de transparence, réglés par
 *  widget. */
final class WStyle {

    /**
     * The values 0 to 3 double as the appearance radio indices in WBase.
     */
    static final int AUTO = 0, LIGHT = 1, DARK = 2, ANTHRACITE = 3;
    /** Densité de présentation, déduite des dimensions réelles (density). */
    static final int MICRO = 0, COMPACT = 1, NORMAL = 2, RICH = 3;
    /**
     * Colours are ARGB ints. The *Res fields are drawable ids found by name, and are 0 when no
     * such drawable exists.
     */
    final int theme, text, muted, accent, onAccent, ok, warn, orange, bgRes, btnRes, chipRes;
    final boolean dark;

    /** theme ∈ {AUTO,LIGHT,DARK,ANTHRACITE}, transp ∈ [0..90] (0 = opaque). */
    WStyle(Context ctx, int theme, int transp) {
        this.theme = theme;
        // AUTO se cale sur le mode nuit du système.
        boolean night = (ctx.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // AUTO is resolved once, here, so a style must be rebuilt to follow a later change of
        // night mode.
        int mode = theme == AUTO ? (night ? DARK : LIGHT) : theme;
        // Both DARK and ANTHRACITE count as dark.
        dark = mode != LIGHT;
        String suffix = mode == LIGHT ? "light" : (mode == DARK ? "dark" : "anth");
        if (mode == LIGHT) {
            text = 0xFF202124; muted = 0xFF5F6368; accent = 0xFF15803D;
            onAccent = 0xFFFFFFFF; ok = 0xFF188038; warn = 0xFFC5221F;
            orange = 0xFFE8710A;
        } else if (mode == DARK) {
            text = 0xFFE8EAED; muted = 0xFF9AA0A6; accent = 0xFF86EFAC;
            onAccent = 0xFF0B2913; ok = 0xFF81C995; warn = 0xFFF28B82;
            orange = 0xFFFDBA74;
        } else {
            text = 0xFFF4F4F5; muted = 0xFFA1A1AA; accent = 0xFFD4D4D8;
            onAccent = 0xFFF4F4F5;
            ok = 0xFF81C995; warn = 0xFFF28B82; orange = 0xFFFDBA74;
        }
        // Transparency maps to a drawable step from 0 to 9: 34 gives 3.4 and rounds to 3, 35 gives
        // 3.5 and rounds to 4, 90 gives 9. Out-of-range input is clamped.
        int step = Math.max(0, Math.min(9, Math.round(transp / 10f)));
        // getIdentifier returns 0 for an unknown name, and frame, buttons and chips then skip the
        // background.
        bgRes = ctx.getResources().getIdentifier(
                "pbw_bg_" + suffix + "_" + step, "drawable", ctx.getPackageName());
        btnRes = ctx.getResources().getIdentifier("pbw_btn_" + suffix, "drawable", ctx.getPackageName());
        chipRes = ctx.getResources().getIdentifier("pbw_chip_" + suffix, "drawable", ctx.getPackageName());
    }

    /* ===== préférences par widget ===== */
    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences("ixtedor_collections_wstyle", Context.MODE_PRIVATE);
    }
    /**
     * Keys are "w" + widget id + a suffix. Unset values read as AUTO, opaque and click action 0.
     */
    static int theme(Context ctx, int wid) { return sp(ctx).getInt("w" + wid + "_theme", AUTO); }
    static int transparency(Context ctx, int wid) { return sp(ctx).getInt("w" + wid + "_transp", 0); }
    static int click(Context ctx, int wid) { return sp(ctx).getInt("w" + wid + "_click", 0); }
    /** Élément épinglé ; defId si jamais choisi. */
    static long element(Context ctx, int wid, long defId) {
        return sp(ctx).getLong("w" + wid + "_elem", defId);
    }
    /** Vrai si ce widget a déjà mémorisé un élément. */
    static boolean hasElement(Context ctx, int wid) { return sp(ctx).contains("w" + wid + "_elem"); }
    static void save(Context ctx, int wid, int click, int theme, int transp, Long elem) {
        SharedPreferences.Editor e = sp(ctx).edit().putInt("w" + wid + "_click", click)
                .putInt("w" + wid + "_theme", theme).putInt("w" + wid + "_transp", transp);
        // A null element leaves any stored "_elem" key as it is.
        if (elem != null) e.putLong("w" + wid + "_elem", elem);
        e.apply();
    }
    static void forget(Context ctx, int... wids) {
        SharedPreferences.Editor e = sp(ctx).edit();
        // Removes all four keys for each id; ids with nothing stored are simply no-ops.
        for (int w : wids) e.remove("w" + w + "_theme").remove("w" + w + "_transp")
                .remove("w" + w + "_click").remove("w" + w + "_elem");
        e.apply();
    }
    static WStyle of(Context ctx, int wid) { return new WStyle(ctx, theme(ctx, wid), transparency(ctx, wid)); }

    /** Couleur d'un niveau : "red", "orange", sinon ok. */
    int levelColor(String milestone) {
        // null or any other milestone falls back to the ok colour.
        return "red".equals(milestone) ? warn
                : "orange".equals(milestone) ? orange : ok;
    }

    /** Pose le fond du cadre correspondant au thème et à la transparence. */
    void frame(RemoteViews v) { if (bgRes != 0) v.setInt(R.id.pbw_frame, "setBackgroundResource", bgRes); }
    void texts(RemoteViews v, int... ids) { for (int id : ids) v.setTextColor(id, text); }
    void muteds(RemoteViews v, int... ids) { for (int id : ids) v.setTextColor(id, muted); }
    void accents(RemoteViews v, int... ids) { for (int id : ids) v.setTextColor(id, accent); }
    void buttons(RemoteViews v, int... ids) {
        for (int id : ids) {
            if (btnRes != 0) v.setInt(id, "setBackgroundResource", btnRes);
            // Texte lisible sur le fond du bouton.
            v.setTextColor(id, onAccent);
        }
    }
    /** Fond des pastilles selon le thème. */
    void chips(RemoteViews v, int... ids) {
        for (int id : ids) { if (chipRes != 0) v.setInt(id, "setBackgroundResource", chipRes); }
    }
    static void sizeSp(RemoteViews v, int id, float sp) { v.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, sp); }
    /** Même principe qu'en sp, mais en dp. */
    static void sizeDp(RemoteViews v, int id, float dp) { v.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_DIP, dp); }
    static void show(RemoteViews v, int id, boolean on) { v.setViewVisibility(id, on ? View.VISIBLE : View.GONE); }

    /** Taille de police qui fait tenir « text » sur « availPt » de large et
     *  « heightPt » de haut, plafonnée à « cap », jamais sous 8.
     *  Approximation : un caractère vaut environ 0,62 fois la taille. */
    static float fit(String text, float availPt, float heightPt, float cap) {
        // Strings under 3 characters count as 3. Example: a 10-character text, availPt 100,
        // heightPt 20 and cap 16 give a width bound of 98 / 6.2 ≈ 15.8 and a height bound of 12.4,
        // so the result is 12.4.
        float atWidth = (availPt - 2f) / (0.62f * Math.max(3, text == null ? 3 : text.length()));
        float atHeight = 0.62f * heightPt;
        return Math.max(8f, Math.min(cap, Math.min(atWidth, atHeight)));
    }

    /** {largeur, hauteur} réelles du cadre en dp. */
    static int[] sizeDp(Context ctx, int wid) {
        AppWidgetManager m = AppWidgetManager.getInstance(ctx);
        Bundle o = m == null ? null : m.getAppWidgetOptions(wid);
        // With no manager or no options, the widget is assumed to be 180 × 110 dp.
        if (o == null) return new int[]{180, 110};
        boolean land = ctx.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // Landscape takes the maximum width and minimum height; portrait takes the minimum width
        // and maximum height.
        int w = o.getInt(land ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
                : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        int h = o.getInt(land ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
        // Zero or negative sizes fall back to the same 180 × 110 defaults.
        return new int[]{w > 0 ? w : 180, h > 0 ? h : 110};
    }

    /** Niveau de densité que les dimensions réelles autorisent. */
    static int density(Context ctx, int wid) {
        int[] d = sizeDp(ctx, wid);
        int h = d[1], w = d[0];
        // Examples: 250 × 140 is under 200 high and under 300 wide, so NORMAL. 320 × 140 is under
        // 150 high, so NORMAL. 320 × 160 gives RICH. Any height of 200 or more gives RICH.
        if (h < 70 || w < 120) return MICRO;
        if (h < 125) return COMPACT;
        if (h < 200 && (w < 300 || h < 150)) return NORMAL;
        return RICH;
    }
}

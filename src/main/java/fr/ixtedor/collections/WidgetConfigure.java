/*
 * Fills WBase's hooks for the collections widget. The element picker lists a "0" entry for all
 * collections, followed by the visible collections from the cached Store. The default element
 * comes from Prefs. Saving redraws the widget through CollectionsWidget.update.
 */
package fr.ixtedor.collections;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Réglage d'une instance du widget Collections : sa collection épinglée, son
 *  action au toucher, son apparence et sa transparence (WBase). */
public class WidgetConfigure extends WBase {
    /** PendingIntent ouvrant l'écran de réglage de CE widget. */
    static PendingIntent pending(Context ctx, int wid) { return pendingFor(ctx, WidgetConfigure.class, wid); }

    @Override protected String intro(String kind) {
        return S.t(R.string.s_posez_un_widget_par_collection);
    }
    @Override protected String elementTitle(String kind) { return S.t(R.string.s_collection_a_epingler); }
    @Override protected long defaultElement(String kind) { return new Prefs(this).defaultCollection(); }
    @Override protected String elementsEmpty(String kind) { return S.t(R.string.s_ouvrez_d_abord_l_application); }

    @Override protected List<Object[]> elements(String kind) {
        // The cache is loaded before Store.I.loaded is read below.
        Store.I.loadCache(this);
        Prefs prefs = new Prefs(this);
        List<Object[]> els = new ArrayList<>();
        // Without a token or a loaded cache, the list stays empty, and WBase then shows the
        // elementsEmpty message instead of choices.
        if (prefs.hasToken() && Store.I.loaded) {
            // Entrée id=0 : toutes mes collections.
            els.add(new Object[]{0L, S.t(R.string.s_toutes_mes_collections_2)});
            for (Model.Collection c : Store.I.visible(prefs)) {
                els.add(new Object[]{c.id, c.icon + "  " + c.name + " · " + c.owned + " / " + c.wanted});
            }
        }
        return els;
    }

    @Override protected String[] clickLabels(String kind) {
        // Label order sets the stored click values: 0 opens the app, 1 adds an object, 2
        // refreshes.
        return new String[]{
                S.t(R.string.s_ouvrir_l_application),
                S.t(R.string.s_ajouter_directement_un_objet),
                S.t(R.string.s_actualiser)};
    }

    @Override protected void redraw(String kind, int wid) {
        CollectionsWidget.update(this, AppWidgetManager.getInstance(this), wid);
    }
}

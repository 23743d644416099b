/*
 * Renders a home-screen widget that summarizes collections. update builds a RemoteViews from the
 * cached Store and per-widget WStyle settings, wires the tap targets, then sizes the number cells
 * to the widget's dimensions before handing the views to Trial.push. onUpdate redraws every
 * instance and starts a background refresh. The refresh button broadcasts ACTION_REFRESH back to
 * this provider, and onReceive routes it to Widgets.refreshNow. Deleted widget ids are passed to
 * WStyle.forget.
 */
package fr.ixtedor.collections;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.List;

public class CollectionsWidget extends AppWidgetProvider {

    /**
     * The same string builds the refresh PendingIntent and is matched in onReceive, so both uses
     * must stay identical.
     */
    static final String ACTION_REFRESH = "fr.ixtedor.collections.widget.REFRESH";

    @Override
    public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) update(c, mgr, id);
        Widgets.refreshInBackground(c);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context c, AppWidgetManager mgr, int id, Bundle newOptions) {
        update(c, mgr, id);
    }

    @Override
    public void onDeleted(Context c, int[] ids) {
        WStyle.forget(c, ids);
    }

    static void update(Context c, AppWidgetManager mgr, int id) {
        Prefs p = new Prefs(c);
        Store.I.loadCache(c);
        WStyle st = WStyle.of(c, id);
        int density = WStyle.density(c, id);
        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget_collections);

        long pickedCol = WStyle.element(c, id, p.defaultCollection());
        // Each action adds its own offset to the widget id so that every widget gets distinct
        // PendingIntents. With FLAG_UPDATE_CURRENT, a shared request code would let one widget's
        // "collection" extra overwrite another's.
        PendingIntent open = PendingIntent.getActivity(c, id + 5000,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent refresh = PendingIntent.getBroadcast(c, id + 4000,
                new Intent(c, CollectionsWidget.class).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent add = PendingIntent.getActivity(c, id + 6000,
                new Intent(c, EditActivity.class).putExtra(EditActivity.EXTRA_COLLECTION, pickedCol)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int tap = WStyle.click(c, id);
        // Tap mode 1 makes the whole widget open the editor, 2 refreshes it, and any other value
        // opens the main activity.
        rv.setOnClickPendingIntent(R.id.c_root, tap == 1 ? add : tap == 2 ? refresh : open);
        rv.setOnClickPendingIntent(R.id.c_refresh, refresh);
        rv.setOnClickPendingIntent(R.id.c_add, add);
        rv.setOnClickPendingIntent(R.id.pbw_gear, WidgetConfigure.pending(c, id));

        applyStyle(rv, st, density, c, id);

        // With no token, or before the Store cache is loaded, a placeholder with dashes and a hint
        // is drawn and the method returns without aggregating. The hint says open the app if a
        // token exists, otherwise connect.
        if (!p.hasToken() || !Store.I.loaded) {
            rv.setTextViewText(R.id.c_icon, "\uD83D\uDDC2\uFE0F");
            rv.setTextViewText(R.id.c_name, "Ixtedor Collections");
            rv.setTextViewText(R.id.c_sub, S.t(p.hasToken() ? R.string.s_ouvrez_l_application
                    : R.string.s_connectez_l_application));
            for (int cell : new int[]{R.id.c_owned, R.id.c_value, R.id.c_wanted}) rv.setTextViewText(cell, "—");
            rv.setTextViewText(R.id.c_status, "");
            fitBody(rv, density, c, id, "Ixtedor Collections", "—", "—", "—");
            Trial.push(c, mgr, id, rv);
            return;
        }

        // An id of 0 means all collections. An id that the Store doesn't find also falls back to
        // the totals branch.
        Model.Collection one = pickedCol == 0 ? null : Store.I.collection(pickedCol);
        int owned, wanted;
        double value, cost;
        List<Model.Collection> shown;
        String name, icon, sub;
        if (one != null) {
            owned = one.owned; wanted = one.wanted; value = one.value; cost = one.cost;
            name = one.name; icon = one.icon; sub = one.shareLabel();
        } else {
            shown = Store.I.visible(p);
            owned = 0; wanted = 0; value = 0; cost = 0;
            // Totals sum every visible collection. For example, owned counts of 3 and 5 show 8.
            for (Model.Collection k : shown) {
                owned += k.owned; wanted += k.wanted; value += k.value; cost += k.cost;
            }
            name = S.t(R.string.s_toutes_mes_collections);
            icon = "\uD83D\uDDC2\uFE0F";
            sub = shown.size() + S.t(R.string.s_collection_s);
        }

        rv.setTextViewText(R.id.c_icon, icon);
        rv.setTextViewText(R.id.c_name, name);
        String mark = Store.I.offline ? S.t(R.string.s_hors_connexion_2) : "";
        rv.setTextViewText(R.id.c_sub, sub + mark);
        rv.setTextViewText(R.id.c_owned, String.valueOf(owned));
        rv.setTextViewText(R.id.c_value, Ui.moneyShort(value));
        rv.setTextViewText(R.id.c_wanted, String.valueOf(wanted));
        double net = value - cost;
        // The status line appears only when cost > 0. For example, value 120 and cost 150 give net
        // −30, shown as "−" plus the formatted 30, so the sign is never doubled.
        rv.setTextViewText(R.id.c_status, cost > 0
                ? S.t(R.string.s_cout_2) + Ui.moneyShort(cost) + " · "
                + (net >= 0 ? "+" : "−") + Ui.moneyShort(Math.abs(net)) : "");
        // The accessibility text uses full money formatting, while the visible cells use the short
        // form.
        rv.setContentDescription(R.id.c_body, name + ". " + owned + S.t(R.string.s_objets_possedes_valeur_estimee) + Ui.money(value) + ", "
                + wanted + S.t(R.string.s_recherches));
        fitBody(rv, density, c, id, name, String.valueOf(owned),
                Ui.moneyShort(value), String.valueOf(wanted));
        Trial.push(c, mgr, id, rv);
    }

    private static void applyStyle(RemoteViews rv, WStyle st, int density,
                                   Context c, int id) {
        st.frame(rv);
        st.texts(rv, R.id.c_name, R.id.c_owned);
        st.muteds(rv, R.id.c_sub, R.id.c_l_owned, R.id.c_l_value, R.id.c_l_wanted,
                R.id.c_status, R.id.pbw_gear);
        st.accents(rv, R.id.c_refresh, R.id.c_value);
        rv.setTextColor(R.id.c_wanted, st.orange);
        st.chips(rv, R.id.c_icon, R.id.c_refresh);
        st.buttons(rv, R.id.c_add);
        // MICRO is the extra-small layout: padding shrinks and the header is hidden. The
        // footer shows only at NORMAL or higher.
        boolean xs = density == WStyle.MICRO;
        int pad = Ui.dp(c, xs ? 4f : 10f);
        rv.setViewPadding(R.id.c_root, pad, pad, pad, pad);
        WStyle.show(rv, R.id.c_header, !xs);
        WStyle.show(rv, R.id.c_foot, density >= WStyle.NORMAL);
    }

    private static void fitBody(RemoteViews rv, int density, Context c, int id,
                                String name, String owned, String value, String wanted) {
        // s[0] is used as the width and s[1] as the height, both in dp.
        int[] s = WStyle.sizeDp(c, id);
        boolean xs = density == WStyle.MICRO;
        boolean lg = density == WStyle.RICH;
        boolean three = !xs && s[0] >= 150;
        boolean four = !xs && s[0] >= 210;
        float pad = xs ? 8 : 20;
        // Width is shared by weight: value 1.4, owned .8 and wanted .9, with each extra column
        // added only when shown. For example, width 220 (not xs) gives unit = 200 / 3.1 ≈ 64.5, so
        // the value cell gets about 90.
        float unit = (s[0] - pad) / (1.4f + (three ? .8f : 0) + (four ? .9f : 0));
        // The header takes 36 and the footer 42. For example, height 110 at COMPACT gives room
        // 54, which is tall, so maxHt is 40 after 14 is reserved for labels.
        float room = s[1] - pad - (xs ? 0 : 36) - (density >= WStyle.NORMAL ? 42 : 0);
        // labels only when there is enough vertical room
        boolean tall = room >= 36;
        float maxHt = tall ? room - 14 : room, cap = lg ? 28 : 20;
        WStyle.show(rv, R.id.c_col_owned, three);
        WStyle.show(rv, R.id.c_col_wanted, four);
        WStyle.show(rv, R.id.c_l_owned, tall);
        WStyle.show(rv, R.id.c_l_value, tall || xs);
        WStyle.show(rv, R.id.c_l_wanted, tall);
        // The header is hidden at xs, so the value label carries the name instead.
        if (xs) rv.setTextViewText(R.id.c_l_value, name);
        WStyle.sizeDp(rv, R.id.c_owned, WStyle.fit(owned, .8f * unit, maxHt, cap));
        WStyle.sizeDp(rv, R.id.c_value, WStyle.fit(value, 1.4f * unit, maxHt, cap + 2));
        WStyle.sizeDp(rv, R.id.c_wanted, WStyle.fit(wanted, .9f * unit, maxHt, cap));
    }

    @Override
    public void onReceive(Context c, Intent i) {
        // super handles the standard widget broadcasts that reach onUpdate and the other
        // callbacks.
        super.onReceive(c, i);
        if (ACTION_REFRESH.equals(i.getAction())) {
            // goAsync lets the refresh keep running after onReceive returns.
            Widgets.refreshNow(c, goAsync());
        }
    }
}

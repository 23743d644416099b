/*
 * Builds a scrolling Android screen that lists wishes from the shared Store, grouped under their
 * collection in the order each collection is first met. rebuild() copies the wishlist while
 * holding the Store lock. It then filters and groups the wishes and totals a budget. Finally it
 * shows either an empty-state message or a budget header followed by each group's rows. Touching a
 * row opens EditActivity for that wish with request code MainActivity.REQ_EDIT. The constructor
 * only sets up an empty container, so rebuild() must be called to fill it.
 */
package fr.ixtedor.collections;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** List of objects to seek (wishlist), grouped by collection. */
final class WishView extends ScrollView {

    private final Activity activity;
    private final LinearLayout box;

    WishView(Activity activity) {
        super(activity);
        this.activity = activity;
        setFillViewport(true);
        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 4), Ui.dp(activity, 12), Ui.dp(activity, 110));
        addView(box, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    void rebuild() {
        // Clears the previous content so that repeated rebuilds replace the rows instead of
        // stacking them.
        box.removeAllViews();
        Prefs prefs = new Prefs(activity);
        List<Model.Wish> all;
        // The copy is taken inside the Store.I monitor, so the loop below walks a snapshot rather
        // than the live list.
        synchronized (Store.I) {
            all = new ArrayList<>(Store.I.wishlist);
        }

        // Group by collection, skipping shared lists unless the setting allows them
        Map<Long, List<Model.Wish>> groups = new LinkedHashMap<>();
        int shown = 0;
        double budget = 0;
        for (Model.Wish w : all) {
            Model.Collection c = Store.I.collection(w.listId);
            // Wishes whose collection cannot be found are dropped entirely and count toward
            // neither shown nor budget.
            if (c == null) continue;
            if (!c.mine && !prefs.showShared()) continue;
            List<Model.Wish> g = groups.get(w.listId);
            if (g == null) { g = new ArrayList<>(); groups.put(w.listId, g); }
            g.add(w);
            shown++;
            // Each priced wish adds value times quantity, e.g. a value of 12.5 with qty 2 adds 25;
            // unpriced wishes still count in shown.
            if (w.value != null) budget += w.value * w.qty;
        }

        // The empty state is used when no token is stored or nothing survived the filter; without
        // a token, the sign-in texts win even if wishes exist.
        if (!prefs.hasToken() || shown == 0) {
            // This local box shadows the field, which is why the container is reached as this.box.
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER_HORIZONTAL);
            box.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 48), Ui.dp(activity, 24), 0);
            box.addView(Ui.text(activity, "♡", 44, 0xFF202124, false));
            TextView t = Ui.text(activity, S.t(prefs.hasToken()
                    ? R.string.s_aucun_objet_recherche
                    : R.string.s_connectez_l_application), 18, 0xFF202124, true);
            t.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 6));
            box.addView(t);
            TextView help = Ui.text(activity, prefs.hasToken()
                    ? S.t(R.string.s_ajoutez_un_objet_avec_le)
                    : S.t(R.string.s_touchez_la_roue_dentee_puis_2), 14, 0xFF5F6368, false);
            help.setGravity(Gravity.CENTER);
            box.addView(help);
            this.box.addView(box);
            return;
        }

        // Budget summary
        TextView head = Ui.text(activity, "♡ " + shown + S.t(R.string.s_objet_s_recherche_s_budget)
                + Ui.money(budget), 14, 0xFFBE123C, true);
        head.setPaddingRelative(Ui.dp(activity, 4), Ui.dp(activity, 6), 0, Ui.dp(activity, 6));
        this.box.addView(head);

        for (Map.Entry<Long, List<Model.Wish>> e : groups.entrySet()) {
            // The lookup is not null-checked here because a group key is only added after this
            // same lookup succeeded in the loop above.
            Model.Collection c = Store.I.collection(e.getKey());
            TextView groupHead = Ui.text(activity, c.icon + "  " + c.name, 15, 0xFF202124, true);
            groupHead.setPaddingRelative(Ui.dp(activity, 4), Ui.dp(activity, 14), 0, Ui.dp(activity, 6));
            this.box.addView(groupHead);
            for (Model.Wish w : e.getValue()) this.box.addView(row(c, w));
        }
    }

    private View row(final Model.Collection c, final Model.Wish w) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(Ui.round(Color.WHITE, 0xFFE0E3E7, 14, activity));
        row.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12), Ui.dp(activity, 14), Ui.dp(activity, 12));

        // The quantity suffix appears only for qty above 1, e.g. "Stamp  ×3".
        TextView name = Ui.text(activity, w.name + (w.qty > 1 ? "  ×" + w.qty : ""), 15, 0xFF202124, false);
        // Zero width with weight 1 lets the name fill the leftover space, pushing the price to the
        // row's end.
        row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        if (w.value != null) {
            TextView val = Ui.text(activity, Ui.money(w.value), 14, 0xFFBE123C, true);
            row.addView(val);
        }
        row.setOnClickListener(v -> activity.startActivityForResult(
                new Intent(activity, EditActivity.class)
                        .putExtra(EditActivity.EXTRA_COLLECTION, c.id)
                        .putExtra(EditActivity.EXTRA_OBJECT, w.id), MainActivity.REQ_EDIT));

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = Ui.dp(activity, 6);
        row.setLayoutParams(p);
        return row;
    }
}

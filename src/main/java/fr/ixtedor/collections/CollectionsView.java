/*
 * Home list of the collections Store.I.visible returns for the current Prefs, inside a scroll view
 * whose single child box is emptied and refilled by each rebuild call. With no token it shows a
 * prompt to connect, and with no collections it shows either a loading or an empty message,
 * depending on Store.I.loaded. Otherwise it shows owned count, value and cost summed over the
 * visible collections, then one card per collection. Tapping a card asks the host activity to
 * start CollectionActivity for a result. Thumbs.addThumb draws the thumbnail used both
 * here and in CollectionActivity rows.
 */
package fr.ixtedor.collections;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Liste des collections visibles, précédée des chiffres-clés. */
final class CollectionsView extends ScrollView {
    /**
     * Serves as the view context and as the activity that starts CollectionActivity, so results
     * come back to it.
     */
    private final Activity a;
    private final LinearLayout box;

    CollectionsView(Activity activity) {
        super(activity);
        this.a = activity;
        // Lets the box stretch to the full viewport height even when it holds only an empty-state
        // block.
        setFillViewport(true);
        box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(a, 12), Ui.dp(a, 4), Ui.dp(a, 12), Ui.dp(a, 110));
        addView(box, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * The constructor leaves box empty, so nothing appears until this is called.
     */
    void rebuild() {
        box.removeAllViews();
        // Created on each call so the current token state is read every time.
        Prefs p = new Prefs(a);

        if (!p.hasToken()) {
            box.addView(empty("🔑", S.t(R.string.s_connectez_l_application), S.t(R.string.s_touchez_la_roue_dentee_puis)));
            return;
        }

        List<Model.Collection> shown = Store.I.visible(p);
        if (shown.isEmpty()) {
            // Store.I.loaded separates a first sync still running from an account that has no
            // collections.
            box.addView(empty("🗂️", S.t(Store.I.loaded ? R.string.s_aucune_collection : R.string.s_chargement),
                Store.I.loaded ? S.t(R.string.s_creez_votre_premiere_collection_sur) : S.t(R.string.s_synchronisation_avec_ixtedor_fr)));
            return;
        }

        // The totals cover visible collections only; wanted is shown as a note line rather than as
        // a figure card.
        int owned = 0, wanted = 0;
        double cost = 0, value = 0;
        for (Model.Collection c : shown) {
            owned += c.owned;
            wanted += c.wanted;
            cost += c.cost;
            value += c.value;
        }

        // En-tête de chiffres-clés
        LinearLayout head = new LinearLayout(a);
        head.addView(kpi(String.valueOf(owned), S.t(R.string.s_objets_possedes)), kpiParams(0));
        head.addView(kpi(Ui.moneyShort(value), S.t(R.string.s_valeur_estimee)), kpiParams(8));
        head.addView(kpi(Ui.moneyShort(cost), S.t(R.string.s_cout_d_achat)), kpiParams(8));
        box.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // The wanted-items line is added only when at least one object is wanted.
        if (wanted > 0) {
            TextView note = Ui.text(a, "♡ " + wanted + S.t(R.string.s_objet_s_recherche_s_voir), 13, 0xFF5F6368, false);
            note.setPaddingRelative(Ui.dp(a, 4), Ui.dp(a, 8), 0, Ui.dp(a, 4));
            box.addView(note);
        }

        for (Model.Collection c : shown) box.addView(card(c));
    }

    private LinearLayout.LayoutParams kpiParams(int leftDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        lp.leftMargin = Ui.dp(a, leftDp);
        return lp;
    }

    private View kpi(String big, String small) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(Ui.round(0xFFF1F4F8, 0, 14, a));
        c.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        TextView b = Ui.text(a, big, 17, 0xFF202124, true);
        b.setSingleLine(true);
        c.addView(b);
        c.addView(Ui.text(a, small, 11, 0xFF5F6368, false));
        return c;
    }

    private View card(final Model.Collection c) {
        LinearLayout card = new LinearLayout(a);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(Ui.round(Color.WHITE, 0xFFE0E3E7, 16, a));
        card.setPadding(Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12));

        Thumbs.addThumb(a, card, c.cover, c.icon, c.color, 64);

        LinearLayout txt = new LinearLayout(a);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.setPaddingRelative(Ui.dp(a, 12), 0, 0, 0);
        TextView t = Ui.text(a, c.name, 17, 0xFF202124, true);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        txt.addView(t);
        txt.addView(Ui.text(a, c.owned + S.t(R.string.s_objet_s)
            + (c.wanted > 0 ? " · " + c.wanted + S.t(R.string.s_recherche_s) : ""), 13, 0xFF5F6368, false));
        txt.addView(Ui.text(a, S.t(R.string.s_valeur_2) + Ui.money(c.value), 14, 0xFFBE123C, true));
        // The sharing line is left out only for the user's own private collections. For other
        // users' collections it names the owner when the owner string is non-empty.
        if (!c.mine || !"private".equals(c.visibility))
            txt.addView(Ui.text(a, c.shareLabel() + (c.mine || c.owner.isEmpty() ? "" : S.t(R.string.s_par) + c.owner), 12, 0xFF5F6368, false));
        card.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        card.addView(Ui.text(a, "›", 24, 0xFF5F6368, true));

        card.setOnClickListener(v -> a.startActivityForResult(
            new Intent(a, CollectionActivity.class).putExtra(CollectionActivity.EXTRA_ID, c.id), 42));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(a, 10);
        card.setLayoutParams(lp);
        return card;
    }

    private View empty(String icon, String title, String hint) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(Ui.dp(a, 24), Ui.dp(a, 48), Ui.dp(a, 24), 0);
        c.addView(Ui.text(a, icon, 44, 0xFF202124, false));
        TextView t = Ui.text(a, title, 18, 0xFF202124, true);
        t.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 6));
        c.addView(t);
        TextView h = Ui.text(a, hint, 14, 0xFF5F6368, false);
        h.setGravity(Gravity.CENTER);
        c.addView(h);
        return c;
    }

    /** Pastille emoji + photo si la couverture est connue. */
    static final class Thumbs {
        private Thumbs() {}

        /**
         * The tile takes the collection colour's RGB with alpha forced to 0x33, so 0xFFBE123C
         * becomes 0x33BE123C, with 0xFFBE123C passed as Ui.color's fallback. The emoji is sized at
         * half the tile's dp size.
         */
        static void addThumb(Activity a, LinearLayout parent, long cover, String icon, String color, int sizeDp) {
            FrameLayout thumb = new FrameLayout(a);
            thumb.setBackground(Ui.round((Ui.color(color, 0xFFBE123C) & 0x00FFFFFF) | 0x33000000, 0, 12, a));
            TextView emoji = Ui.text(a, icon, sizeDp / 2, 0xFF202124, false);
            emoji.setGravity(Gravity.CENTER);
            thumb.addView(emoji, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // When cover is positive, an image view is stacked above the emoji and handed to
            // Photos.load. Without a cover, only the emoji tile shows.
            if (cover > 0) {
                ImageView img = new ImageView(a);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setClipToOutline(true);
                img.setBackground(Ui.round(Color.WHITE, 0, 12, a));
                thumb.addView(img, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                Photos.load(a, img, cover, true, 360);
            }
            parent.addView(thumb, new LinearLayout.LayoutParams(Ui.dp(a, sizeDp), Ui.dp(a, sizeDp)));
        }
    }
}

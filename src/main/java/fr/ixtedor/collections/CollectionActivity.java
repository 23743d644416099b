/*
 * Shows one collection in detail: headline figures, an Owned/Wanted/All filter, a search box, and
 * a paged list of objects. onCreate builds the whole view tree in code and shows any detail cached
 * in Store at once. It then calls load, which fetches the detail on a worker thread and posts the
 * result back through the main-thread handler. The fields tab, query and limit hold the filter
 * state, and every change to them calls rebuild, which redraws the figures, the chip highlight and
 * the list from d in memory. An RESULT_OK from EditActivity triggers a forced reload and is passed
 * on as this activity's own result.
 */
package fr.ixtedor.collections;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/** Écran détail d'une collection : chiffres-clés, filtres Possédés/Souhaités/Tous,
 *  recherche, liste des objets (tap → modifier). Bouton + pour ajouter si propriétaire. */
public class CollectionActivity extends Activity {
    /**
     * Intent extra key for the collection id; getLongExtra gives 0 when the extra is absent.
     */
    static final String EXTRA_ID = "id";
    /**
     * Number of rows drawn at first, and the number added by each "show more" tap.
     */
    private static final int PAGE = 60;
    private final Handler h = new Handler(Looper.getMainLooper());
    private long id;
    /**
     * Stays null until the cache or load supplies a detail; rebuild does nothing while it is null.
     */
    private Model.Detail d;
    /**
     * tab is always one of "owned", "wanted" or "all", the same keys stored as the chips' tags;
     * query is the raw search text.
     */
    private String tab = "owned", query = "";
    /**
     * Reset to PAGE whenever tab or query changes, so a new filter always starts from the first
     * page.
     */
    private int limit = PAGE;
    private TextView title, info, fab;
    private LinearLayout stats, list;
    private final List<TextView> chips = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        id = getIntent().getLongExtra(EXTRA_ID, 0);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        root.setFitsSystemWindows(true);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Barre
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPaddingRelative(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 4));
        TextView back = Ui.text(this, "←", 24, 0xFF202124, true);
        back.setPaddingRelative(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 6));
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> finish());
        top.addView(back);
        title = Ui.text(this, S.t(R.string.s_collection), 20, 0xFF202124, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 makes the title take the space left between the arrow and the
        // refresh button, so a long name ellipsizes instead of pushing the button off screen.
        top.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView refresh = Ui.text(this, "⟳", 22, 0xFFBE123C, true);
        refresh.setGravity(Gravity.CENTER);
        refresh.setContentDescription(S.t(R.string.s_actualiser));
        // Passes true so Store.I.detail is asked for a forced refresh rather than the plain load
        // done at start-up.
        refresh.setOnClickListener(v -> load(true));
        top.addView(refresh, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        col.addView(top);

        info = Ui.text(this, "", 13, 0xFFBE123C, true);
        info.setBackground(Ui.round(0xFFFFE4E6, 0, 12, this));
        info.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        // Hidden until load has a loading, error or offline message to show.
        info.setVisibility(View.GONE);
        // The offline message offers a retry on touch.
        info.setOnClickListener(v -> load(true));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        ip.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 8));
        col.addView(info, ip);

        // Chiffres-clés
        stats = new LinearLayout(this);
        stats.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 4));
        col.addView(stats);

        // Onglets
        LinearLayout tabs = new LinearLayout(this);
        tabs.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4));
        // Each pair is the tab key and its label; the key becomes the chip's tag so rebuild can
        // find the selected chip by comparing tags.
        String[][] tabLabels = {{"owned", S.t(R.string.s_possedes)}, {"wanted", S.t(R.string.s_souhaits)}, {"all", S.t(R.string.s_tous)}};
        for (String[] t : tabLabels) {
            String key = t[0];
            TextView chip = Ui.text(this, t[1], 14, 0xFF5F6368, true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
            chip.setMinHeight(Ui.dp(this, 40));
            chip.setTag(key);
            chip.setOnClickListener(v -> {
                // Switching tab only re-filters the detail already held and goes back to the first
                // page; nothing is reloaded.
                tab = key; limit = PAGE; rebuild();
            });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1);
            cp.rightMargin = Ui.dp(this, 6);
            tabs.addView(chip, cp);
            chips.add(chip);
        }
        col.addView(tabs);

        // Recherche
        EditText search = Ui.field(this, S.t(R.string.s_rechercher_un_objet), null);
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Filtering runs on every keystroke, in memory, with paging reset each time.
                query = s.toString(); limit = PAGE; rebuild();
            }
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sp.setMargins(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 6));
        col.addView(search, sp);

        // Liste
        ScrollView sv = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // The 110dp bottom padding is taller than the 60dp FAB plus its 24dp margin, so the last
        // row or the "show more" button can scroll clear of the FAB.
        list.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 110));
        sv.addView(list, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Zero height with weight 1 lets the list fill whatever height is left below the header,
        // search box and chips.
        col.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // FAB "+"
        fab = Ui.text(this, "+", 30, Color.WHITE, true);
        fab.setGravity(Gravity.CENTER);
        fab.setBackground(Ui.dot(0xFFBE123C, this, 60));
        fab.setElevation(Ui.dp(this, 6));
        fab.setContentDescription(S.t(R.string.s_nouvel_objet));
        // Stays hidden until show() confirms the collection is the user's own and the store is
        // online.
        fab.setVisibility(View.GONE);
        // A new object created from the Wanted tab gets new_wanted set to true. Only the result
        // code is checked later, never the request code.
        fab.setOnClickListener(v -> startActivityForResult(new Intent(this, EditActivity.class)
            .putExtra(EditActivity.EXTRA_COLLECTION, id)
            .putExtra(EditActivity.EXTRA_NEW_WANTED, "wanted".equals(tab)), MainActivity.REQ_EDIT));
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
            Ui.dp(this, 60), Ui.dp(this, 60), Gravity.END | Gravity.BOTTOM);
        fp.setMargins(0, 0, Ui.dp(this, 18), Ui.dp(this, 24));
        root.addView(fab, fp);

        setContentView(root);
        // Showing the cached copy first avoids a blank screen; load still runs afterwards to
        // replace it.
        d = Store.I.cached(id);
        if (d != null) show();
        load(false);
    }

    private void load(boolean refresh) {
        final Context app = getApplicationContext();
        // The loading banner appears only when nothing is cached yet.
        if (d == null) { info.setText(S.t(R.string.s_chargement)); info.setVisibility(View.VISIBLE); }
        new Thread(() -> {
            // Runs on the worker thread; a null result means no detail could be obtained.
            Model.Detail got = Store.I.detail(app, id, refresh);
            // Posted to the main-looper handler because views may only be changed on the UI
            // thread.
            h.post(() -> {
                // On failure, any detail already on screen stays as it is and only the error
                // banner is shown.
                if (got == null) {
                    info.setText(S.t(R.string.s_collection_indisponible_verifiez_la_));
                    info.setVisibility(View.VISIBLE);
                    return;
                }
                d = got; show();
                if (Store.I.offline) {
                    // The saved copy's time is added only when savedAt is positive.
                    info.setText(S.t(R.string.s_hors_connexion)
                        + (got.savedAt > 0 ? S.t(R.string.s_copie_du) + Ui.dateTime(got.savedAt) : "")
                        + S.t(R.string.s_lecture_seule_toucher_pour_reessayer));
                    info.setVisibility(View.VISIBLE);
                } else info.setVisibility(View.GONE);
            });
        }).start();
    }

    private void show() {
        title.setText(d.meta.icon + "  " + d.meta.name);
        // Adding objects needs both ownership and a connection.
        fab.setVisibility(d.meta.mine && !Store.I.offline ? View.VISIBLE : View.GONE);
        rebuild();
    }

    /**
     * Lowercases text and drops accents: NFD splits "É" into "E" plus a combining acute, and
     * \p{M}+ removes the mark, so "Été" becomes "ete". Null becomes an empty string.
     */
    private static String norm(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "").toLowerCase(S.locale());
    }

    /**
     * Every token must appear as a substring of the normalised name, notes and field values joined
     * by spaces. Token order does not matter, so {"rouge","1998"} matches only when both occur
     * somewhere. An empty array matches every object.
     */
    private boolean matches(Model.Obj o, String[] tokens) {
        if (tokens.length == 0) return true;
        StringBuilder hay = new StringBuilder(o.name).append(' ').append(o.notes);
        for (Model.Field f : d.fields) hay.append(' ').append(o.value(f));
        String n = norm(hay.toString());
        for (String t : tokens) if (!n.contains(t)) return false;
        return true;
    }

    private void rebuild() {
        if (d == null) return;
        // As the labels below show, t[0] is the owned count, t[1] the cost and t[2] the value.
        double[] t = d.totals();
        stats.removeAllViews();
        // The count is held as a double and cast to int for display.
        stats.addView(kpi(String.valueOf((int) t[0]), S.t(R.string.s_possedes)), kpiParams(0));
        stats.addView(kpi(Ui.moneyShort(t[2]), S.t(R.string.s_valeur)), kpiParams(8));
        stats.addView(kpi(Ui.moneyShort(t[1]), S.t(R.string.s_cout)), kpiParams(8));

        for (TextView c : chips) {
            boolean sel = tab.equals(c.getTag());
            c.setTextColor(sel ? Color.WHITE : 0xFF5F6368);
            c.setBackground(Ui.round(sel ? 0xFFBE123C : 0xFFF1F4F8, 0, 20, this));
        }

        list.removeAllViews();
        // A blank or whitespace-only query yields no tokens and so filters nothing. Otherwise "
        // Blé  noir " normalises and splits into {"ble","noir"}.
        String[] tokens = norm(query.trim()).isEmpty() ? new String[0] : norm(query.trim()).split("\\s+");
        List<Model.Obj> shown = new ArrayList<>();
        for (Model.Obj o : d.objects) {
            // The Owned tab keeps owned objects, Wanted keeps the rest, and All keeps both.
            if ("owned".equals(tab) && !o.owned) continue;
            if ("wanted".equals(tab) && o.owned) continue;
            if (!matches(o, tokens)) continue;
            shown.add(o);
        }
        if (shown.isEmpty()) {
            // Tells an empty collection apart from a filter that matched nothing.
            TextView none = Ui.text(this, d.objects.isEmpty() ? S.t(R.string.s_aucun_objet_dans_cette_collection) : S.t(R.string.s_aucun_objet_ne_correspond), 15, 0xFF5F6368, false);
            none.setGravity(Gravity.CENTER);
            none.setPadding(0, Ui.dp(this, 36), 0, 0);
            list.addView(none);
            return;
        }
        // The count covers all matches, not just the rows drawn so far.
        TextView cnt = Ui.text(this, shown.size() + S.t(R.string.s_objet_s), 13, 0xFF5F6368, false);
        cnt.setPaddingRelative(Ui.dp(this, 4), Ui.dp(this, 4), 0, Ui.dp(this, 4));
        list.addView(cnt);
        for (int i = 0; i < shown.size() && i < limit; i++) list.addView(row(shown.get(i)));
        if (shown.size() > limit) {
            // The label shows how many matches are still hidden. With 150 matches and a limit of
            // 60 it shows 90; each tap adds PAGE, giving 30 left at 120, and at 180 the button
            // disappears.
            Button more = Ui.button(this, S.t(R.string.s_afficher_plus) + (shown.size() - limit) + ")", false);
            more.setOnClickListener(v -> {
                limit += PAGE; rebuild();
            });
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            mp.topMargin = Ui.dp(this, 12);
            list.addView(more, mp);
        }
    }

    /**
     * Zero width with weight 1 splits the row into equal thirds, and leftDp spaces each card after
     * the first.
     */
    private LinearLayout.LayoutParams kpiParams(int leftDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        p.leftMargin = Ui.dp(this, leftDp);
        return p;
    }

    private View kpi(String big, String small) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(Ui.round(0xFFF1F4F8, 0, 14, this));
        c.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        TextView b = Ui.text(this, big, 16, 0xFF202124, true);
        b.setSingleLine(true);
        c.addView(b);
        c.addView(Ui.text(this, small, 11, 0xFF5F6368, false));
        return c;
    }

    private View row(final Model.Obj o) {
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackground(Ui.round(Color.WHITE, 0xFFE0E3E7, 14, this));
        r.setPaddingRelative(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        CollectionsView.Thumbs.addThumb(this, r, o.cover, d.meta.icon, d.meta.color, 56);

        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.setPaddingRelative(Ui.dp(this, 12), 0, 0, 0);
        // A heart marks objects not owned, and "×qty" appears only when qty exceeds 1.
        TextView name = Ui.text(this, (o.owned ? "" : "♡ ") + o.name + (o.qty > 1 ? "  ×" + o.qty : ""), 15, 0xFF202124, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        txt.addView(name);

        StringBuilder sub = new StringBuilder();
        // Builds the subtitle from displayed field values joined by " · ", skipping note and
        // checkbox fields and empty values. It stops after the first append that passes 60
        // characters, so it can run somewhat longer, and the single-line ellipsis trims the rest.
        for (Model.Field f : d.fields) {
            if ("note".equals(f.type) || "checkbox".equals(f.type)) continue;
            String v = EditActivity.display(f, o.value(f));
            if (v.isEmpty()) continue;
            if (sub.length() > 0) sub.append(" · ");
            sub.append(v);
            if (sub.length() > 60) break;
        }
        if (sub.length() > 0) {
            TextView s = Ui.text(this, sub.toString(), 12, 0xFF5F6368, false);
            s.setSingleLine(true);
            s.setEllipsize(TextUtils.TruncateAt.END);
            txt.addView(s);
        }
        r.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        // The value column appears only when the object has a value.
        if (o.value != null)
            r.addView(Ui.text(this, Ui.moneyShort(o.value), 14, 0xFFBE123C, true));

        r.setOnClickListener(v -> startActivityForResult(new Intent(this, EditActivity.class)
            .putExtra(EditActivity.EXTRA_COLLECTION, id)
            .putExtra(EditActivity.EXTRA_OBJECT, o.id), MainActivity.REQ_EDIT));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 6);
        r.setLayoutParams(lp);
        return r;
    }

    /**
     * Any RESULT_OK from EditActivity, whether from a new object or an edit, forces a reload and
     * marks this activity's result OK so its caller can refresh too. Other results are ignored.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (res == RESULT_OK) {
            setResult(RESULT_OK);
            load(true);
        }
    }
}

/*
 * Builds the main screen in code: a header with refresh and settings buttons, three banners
 * (update, connect, offline) that start hidden, two stacked bodies of which only one is visible, a
 * bottom tab bar and a floating add button. onCreate loads the cached store, builds the views and
 * picks the tab from the "tab" intent extra. onResume then shows or hides the banners, rebuilds
 * the visible body and calls refresh(false). refresh runs Store.I.refresh on a background thread
 * and posts the rebuilds and the offline banner back through mainHandler. Edits started with
 * REQ_EDIT return through onActivityResult, which forces a new sync on RESULT_OK.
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
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

// Écran principal : onglets « Collections » et « Souhaits », bandeaux
// d'état (mise à jour, connexion, hors ligne) et bouton d'ajout.
public class MainActivity extends Activity {
    /**
     * Bound to the main looper, so the background threads in refresh and onResume can hand their
     * view changes back to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Prefs prefs;
    private CollectionsView lists;
    private WishView wishes;
    private TextView tabLists, tabWish, fab, connectBar, updateBar, offlineBar;
    private boolean wishTab; // onglet « Souhaits » sélectionné
    /**
     * Holds milliseconds from System.currentTimeMillis; 0 means no call yet, and onActivityResult
     * sets it back to 0.
     */
    private long lastRefresh; // dernier appel réseau (anti-rafale)
    /**
     * Sent with startActivityForResult wherever EditActivity is opened; onActivityResult never
     * reads the request code.
     */
    static final int REQ_EDIT = 42;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        // Loaded before the views are built, so the first rebuild in selectTab already shows the
        // cached copy.
        Store.I.loadCache(this); // affiche la dernière copie hors ligne
        setContentView(Trial.wrap(this, buildUi()));
        // Has to follow buildUi because selectTab touches the tab views; any extra other than
        // "wish", including none, opens the collections tab.
        selectTab("wish".equals(getIntent().getStringExtra("tab")));
        Sync.apply(this);
        // With no token, settings opens above this screen with "open" set to 0, and this screen
        // stays underneath.
        if (!prefs.hasToken()) startActivity(new Intent(this, SettingsActivity.class)
                .putExtra("open", 0)); // pas encore connecté : réglages de connexion
    }

    private View buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        root.setFitsSystemWindows(true);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        root.addView(wrap, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // En-tête : titre, actualiser, réglages
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPaddingRelative(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 6));
        // Width 0 with weight 1 makes the title take all the free width, which pushes the two
        // 48-unit buttons to the end of the row.
        top.addView(Ui.text(this, S.t(R.string.s_collections), 22, 0xFF202124, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView refresh = Ui.text(this, "\u27F3", 22, 0xFFBE123C, true);
        refresh.setGravity(Gravity.CENTER);
        refresh.setContentDescription(S.t(R.string.s_actualiser));
        refresh.setOnClickListener(v -> refresh(true));
        top.addView(refresh, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        ImageButton gear = new ImageButton(this);
        gear.setImageResource(R.drawable.ic_settings);
        gear.setBackground(Ui.round(0x00FFFFFF, 0, 24, this));
        gear.setContentDescription(S.t(R.string.s_reglages));
        gear.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        top.addView(gear, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        wrap.addView(top);

        // Bandeau « nouvelle version » — caché tant qu'il n'y en a pas
        updateBar = bar(v -> openUpdate());
        wrap.addView(updateBar, barParams());

        // Bandeau « connectez l'application » : ouvre les réglages de connexion
        connectBar = bar(v -> startActivity(new Intent(this, SettingsActivity.class)
                .putExtra("open", 0)));
        connectBar.setText(S.t(R.string.s_connectez_l_application_a_votre));
        wrap.addView(connectBar, barParams());

        // Bandeau « hors connexion » — toucher pour retenter une synchro.
        offlineBar = bar(v -> refresh(true));
        wrap.addView(offlineBar, barParams());

        // Corps : l'onglet actif s'affiche au-dessus de la barre de bas
        lists = new CollectionsView(this);
        // Both bodies have height 0 and weight 1; selectTab always sets one of them to GONE, so
        // the visible one fills the space between the banners and the tab line.
        wrap.addView(lists, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        wishes = new WishView(this);
        wrap.addView(wishes, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Barre d'onglets (bas de l'écran)
        View line = new View(this);
        line.setBackgroundColor(0xFFE0E3E7);
        wrap.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 1)));
        LinearLayout bar = new LinearLayout(this);
        bar.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        tabLists = navTab("\uD83D\uDDC2\uFE0F", S.t(R.string.s_collections));
        tabLists.setOnClickListener(v -> selectTab(false));
        tabWish = navTab("\u2661", S.t(R.string.s_souhaits_2));
        tabWish.setOnClickListener(v -> selectTab(true));
        bar.addView(tabLists, new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1));
        bar.addView(tabWish, new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1));
        wrap.addView(bar);

        // Bouton ajouter, flottant sur les listes
        fab = Ui.text(this, "+", 30, Color.WHITE, true);
        fab.setGravity(Gravity.CENTER);
        fab.setBackground(Ui.dot(0xFFBE123C, this, 60));
        fab.setElevation(Ui.dp(this, 6));
        fab.setContentDescription(S.t(R.string.s_nouvel_objet));
        fab.setOnClickListener(v -> newObject());
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                Ui.dp(this, 60), Ui.dp(this, 60), Gravity.END | Gravity.BOTTOM);
        // The bottom margin of 82 clears the tab area under the button: 56 for the tabs, 6 + 6 of
        // padding and 1 for the line make 69 in the same Ui.dp units.
        fp.setMargins(0, 0, Ui.dp(this, 18), Ui.dp(this, 82));
        root.addView(fab, fp);
        return root;
    }

    /**
     * onResume hides the button when there is no token; this check still sends the user to the
     * connection settings instead of the editor.
     */
    private void newObject() {
        if (!prefs.hasToken()) {
            startActivity(new Intent(this, SettingsActivity.class).putExtra("open", 0));
            return;
        }
        // The editor gets the default collection from prefs; its result comes back in
        // onActivityResult with REQ_EDIT.
        startActivityForResult(new Intent(this, EditActivity.class)
                .putExtra(EditActivity.EXTRA_COLLECTION, prefs.defaultCollection()), REQ_EDIT);
    }

    /**
     * Every banner starts GONE with empty text, and the callers set both later.
     */
    private TextView bar(View.OnClickListener onClick) {
        TextView t = Ui.text(this, "", 13, 0xFFBE123C, true);
        t.setBackground(Ui.round(0xFFFFE4E6, 0, 12, this));
        t.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        t.setMinHeight(Ui.dp(this, 44));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setVisibility(View.GONE);
        t.setOnClickListener(onClick);
        return t;
    }

    private LinearLayout.LayoutParams barParams() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 8));
        return p;
    }

    private TextView navTab(String icon, String label) {
        TextView t = Ui.text(this, icon + "\n" + label, 12, 0xFF5F6368, true);
        t.setGravity(Gravity.CENTER);
        t.setLineSpacing(0, 1.05f);
        return t;
    }

    /**
     * This is the one place that keeps wishTab, the visibility of the two bodies, the tab colours
     * and backgrounds and the accessibility labels in step; only the body that becomes visible is
     * rebuilt.
     */
    private void selectTab(boolean wish) {
        wishTab = wish;
        lists.setVisibility(wish ? View.GONE : View.VISIBLE);
        wishes.setVisibility(wish ? View.VISIBLE : View.GONE);
        tabLists.setTextColor(wish ? 0xFF5F6368 : 0xFFBE123C);
        tabWish.setTextColor(wish ? 0xFFBE123C : 0xFF5F6368);
        tabLists.setBackground(wish ? null : Ui.round(0xFFFFE4E6, 0, 18, this));
        tabWish.setBackground(wish ? Ui.round(0xFFFFE4E6, 0, 18, this) : null);
        // The "selected" suffix goes only on the active tab's description.
        tabLists.setContentDescription(S.t(R.string.s_onglet_collections)
                + (wish ? "" : S.t(R.string.s_selectionne)));
        tabWish.setContentDescription(S.t(R.string.s_onglet_souhaits)
                + (wish ? S.t(R.string.s_selectionne) : ""));
        if (wish) wishes.rebuild(); else lists.rebuild();
    }

    private void refresh(boolean force) {
        // With no token, no request is made and both bodies are rebuilt from what the store
        // already holds.
        if (!prefs.hasToken()) { lists.rebuild(); wishes.rebuild(); return; }
        // On n'interroge l'API qu'au plus une fois par 30 s, sauf demande
        // explicite (bouton ⟳, bandeau hors ligne, retour de saisie).
        long now = System.currentTimeMillis();
        // Example: a call at t=0 s, then refresh(false) at t=20 s gives 20000 < 30000 and returns;
        // at t=31 s it goes on.
        if (!force && now - lastRefresh < 30000) return;
        // The time is stored before the thread starts, so a sync that fails still counts toward
        // the limit.
        lastRefresh = now;
        Context app = getApplicationContext();
        if (force) Ui.toast(this, S.t(R.string.s_synchronisation));
        // The request runs off the UI thread; nothing here stops two threads from running at once
        // when forced refreshes follow each other.
        new Thread(() -> {
            String err = Store.I.refresh(app); // null = pas d'erreur
            mainHandler.post(() -> {
                // Both bodies are rebuilt, not only the visible one, so switching tabs afterwards
                // shows the new data.
                lists.rebuild(); wishes.rebuild();
                showOffline(err);
            });
        }).start();
    }

    /**
     * Order of checks: an error message wins, then the store's offline state with the date of the
     * copy; otherwise the banner is hidden.
     */
    private void showOffline(String err) {
        if (err != null) {
            offlineBar.setText("\u26A0  " + err);
            offlineBar.setVisibility(View.VISIBLE);
        } else if (Store.I.offline) {
            // Prefers Store.I.savedAt and falls back to prefs.lastSync(); if both are 0, the date
            // part is left out of the text.
            long at = Store.I.savedAt != 0 ? Store.I.savedAt : prefs.lastSync();
            offlineBar.setText(S.t(R.string.s_hors_connexion)
                    + (at > 0 ? S.t(R.string.s_copie_du) + Ui.dateTime(at) : "")
                    + S.t(R.string.s_lecture_seule_toucher_pour_reessayer_2));
            offlineBar.setVisibility(View.VISIBLE);
        } else {
            offlineBar.setVisibility(View.GONE);
        }
    }

    @Override public void onBackPressed() {
        // Back on the wish tab returns to the collections tab instead of leaving the screen.
        if (wishTab) selectTab(false); else super.onBackPressed();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (res == RESULT_OK) lastRefresh = 0; // bypass : l'état a changé
        // Rebuilds from local state for every result, cancel included; only RESULT_OK also starts
        // a network sync.
        lists.rebuild(); wishes.rebuild();
        if (res == RESULT_OK) refresh(true);
    }

    @Override protected void onPause() {
        super.onPause();
        // Runs on every pause, so the widgets reflect any change made on this screen.
        Widgets.updateAll(this); // met à jour les widgets
    }

    @Override protected void onResume() {
        super.onResume();
        Installer.onResume(this);
        AutoUpdate.onResume(this);
        Trial.refreshBanner();
        // The token may have changed in settings, so the connect banner and the add button are
        // checked again on every resume.
        connectBar.setVisibility(prefs.hasToken() ? View.GONE : View.VISIBLE);
        fab.setVisibility(prefs.hasToken() ? View.VISIBLE : View.GONE);
        if (wishTab) wishes.rebuild(); else lists.rebuild();
        updateUpdateBar();
        // Throttled: a resume within 30 s of the last call makes no request.
        refresh(false);
        // Vérification de mise à jour (si elle est due) hors thread UI.
        Context app = getApplicationContext();
        // The banner is updated on the main thread only when checkIfDue returns true; otherwise
        // the state set just above stays.
        new Thread(() -> { if (Updates.checkIfDue(app)) mainHandler.post(this::updateUpdateBar); }).start();
    }

    private void updateUpdateBar() {
        // A null result means no newer version, and the banner is hidden.
        String newer = Updates.newerVersion(this);
        updateBar.setVisibility(newer != null ? View.VISIBLE : View.GONE);
        if (newer != null) updateBar.setText(S.t(R.string.s_nouvelle_version_disponible) + newer + S.t(R.string.s_mettre_a_jour));
    }

    private void openUpdate() {
        Installer.start(this, Updates.newerVersion(this), Updates.downloadUrl(this), null);
    }
}

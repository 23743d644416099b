/*
 * Builds the whole settings screen in code as three collapsible cards stacked in a scroll view:
 * account connection, default collection, and sync plus app version. Only one card can be open at
 * a time. Every control writes to Prefs as soon as it changes, so there is no save step. Network
 * work (pairing, ping, revoke, version check, refresh) runs on plain threads and hands its results
 * back through the shared main-thread handler, which then updates the status texts and the
 * collection list. onPause pushes the sync settings and refreshes widgets, so changes take effect
 * when the user leaves the screen.
 */
package fr.ixtedor.collections;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Reglages, en un seul ecran : chaque section se deplie sur appui, les
 * reglages s'enregistrent tout seuls (aucun bouton « enregistrer »). La
 * connexion au compte passe par un code d'appairage ou un jeton. Tout l'ecran
 * est construit en code Java.
 */
public class SettingsActivity extends Activity {

    /**
     * Bound to the main looper; every background thread below posts its view changes through this
     * handler, because views may only be touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Prefs prefs;
    private EditText tokenField;
    /**
     * These views are assigned while connection() and syncAndVersion() build their sections in
     * onCreate. Later methods fill them in as status changes.
     */
    private TextView tokenState, testResult, versionState, syncState;
    private View logoutBtn;
    private LinearLayout collectionsBox;

    // Corps repliables des sections et leurs chevrons (meme index).
    private final List<View> bodies = new ArrayList<>();
    /**
     * section() appends to bodies and chevrons together, so index i in one list always matches
     * index i in the other; toggle relies on this pairing.
     */
    private final List<TextView> chevrons = new ArrayList<>();

    @Override
    protected void onCreate(final Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        // Loaded before the sections are built, because display() calls buildCollections, which
        // reads Store.I.collections; otherwise the first draw would show an empty list.
        Store.I.loadCache(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 12), Ui.dp(this, 8),
                Ui.dp(this, 12), Ui.dp(this, 32));
        // Marge de la barre systeme : la fleche de retour ne doit pas passer dessous.
        root.setFitsSystemWindows(true);
        scroll.addView(root);

        // En-tete : fleche de retour + titre.
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "←", 24, 0xFF202124,
                true);
        back.setPaddingRelative(Ui.dp(this, 6), Ui.dp(this, 6),
                Ui.dp(this, 16), Ui.dp(this, 6));
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        head.addView(back);
        head.addView(Ui.text(this, S.t(R.string.s_reglages), 22,
                0xFF202124, true));
        root.addView(head);
        root.addView(space(8));

        // The order of these three calls fixes the section indexes 0, 1 and 2. Those indexes are
        // used by toggle (1 rebuilds collections, 2 refreshes sync) and by the "open" extra, so
        // reordering the calls changes their meaning.
        section(root, S.t(R.string.s_connexion_ixtedor), S.t(R.string.s_ixtedor_fr_et_code_d), connection());
        section(root, S.t(R.string.s_collection_par_defaut_saisie), S.t(R.string.s_collection_du_widget_et_des), display());
        section(root, S.t(R.string.s_synchronisation_version), S.t(R.string.s_etat_synchronisation_automatique_mis), syncAndVersion());

        setContentView(scroll);

        // Ouvre directement une section si l'intent le demande (ex. 0 = Connexion).
        int open = getIntent().getIntExtra("open", prefs.hasToken() ? -1 : 0);
        if (open >= 0) toggle(open);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also fills syncState for the first time, since syncAndVersion creates it empty and
        // onResume always follows onCreate.
        updateSync(); // mis a jour au retour (le worker a pu synchroniser en fond)
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applique les reglages de synchronisation et rafraichit les widgets.
        Sync.apply(this);
        Widgets.updateAll(this);
    }

    // ---- Sections repliables ----------------------------------------------

    /** Construit une section : bandeau cliquable + son contenu. */
    private void section(LinearLayout root, String title, String sub, View body) {
        // Taken before this section is added to bodies, so it equals the section's position. The
        // bar's click listener captures it, and the title shows index + 1, for example "1. " for
        // the first card.
        final int index = bodies.size();

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(Color.WHITE, 0xFFE0E3E7, 16, this));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(this, 16), Ui.dp(this, 14),
                Ui.dp(this, 16), Ui.dp(this, 14));
        bar.setMinimumHeight(Ui.dp(this, 64));

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(Ui.text(this, (index + 1) + ". " + title, 16, 0xFF202124, true));
        texts.addView(Ui.text(this, sub, 13, 0xFF5F6368, false));
        // Zero width with weight 1 makes the texts take all the remaining width, which pushes the
        // chevron to the right edge of the bar.
        bar.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView chevron = Ui.text(this, "▾", 18, 0xFF5F6368, true);
        bar.addView(chevron);
        bar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggle(index); }
        });
        card.addView(bar);

        body.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 16));
        // Every body starts hidden; only toggle ever makes one visible.
        body.setVisibility(View.GONE);
        card.addView(body);

        bodies.add(body);
        chevrons.add(chevron);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 10);
        root.addView(card, lp);
    }

    /** Ouvre la section {@code index} et ferme les autres (une seule a la fois). */
    private void toggle(int index) {
        // If the tapped section is already open, opening is false and the loop hides every body,
        // so a second tap closes it. For example, with section 1 open, tapping section 2 gives
        // opening true: body 2 shows and bodies 0 and 1 are hidden.
        boolean opening = bodies.get(index).getVisibility() != View.VISIBLE;
        for (int i = 0; i < bodies.size(); i++) {
            boolean visible = opening && i == index;
            bodies.get(i).setVisibility(visible ? View.VISIBLE : View.GONE);
            chevrons.get(i).setText(visible ? "▴" : "▾");
        }
        // A l'ouverture d'une section, on rafraichit son contenu s'il depend
        // de donnees chargees de facon asynchrone.
        if (opening && index == 1) buildCollections(); // collection par defaut
        if (opening && index == 2) updateSync();
    }

    // ---- Widgets communs ---------------------------------------------------

    private LinearLayout column() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        return c;
    }

    private View space(int dp) {
        View v = new View(this);
        // Width 1 px and height in dp, used only as a vertical gap inside vertical LinearLayouts.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, Ui.dp(this, dp)));
        return v;
    }

    private TextView label(String text) {
        TextView t = Ui.text(this, text, 13, 0xFF5F6368, true);
        t.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
        return t;
    }

    /** Une ligne bascule. L'etat s'enregistre seul au changement. */
    private Switch toggleRow(LinearLayout into, String title, String sub, boolean checked) {
        Switch sw = new Switch(this);
        sw.setText(title);
        sw.setTextSize(15);
        sw.setTextColor(0xFF202124);
        sw.setChecked(checked);
        sw.setMinHeight(Ui.dp(this, 48));
        // No listener is set here; callers attach one to the returned Switch, and that listener is
        // what writes the preference.
        into.addView(sw, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (sub != null) {
            TextView s = Ui.text(this, sub, 12, 0xFF5F6368, false);
            // Le texte rejoint le BORD de la carte, pas le bord du texte du
            // switch : sinon il commence sous le curseur et s'etale trop loin.
            s.setPaddingRelative(0, 0, Ui.dp(this, 56), Ui.dp(this, 6));
            into.addView(s);
        }
        return sw;
    }

    private View buttonWith(String text, boolean primary, View.OnClickListener click) {
        Button b = Ui.button(this, text, primary);
        b.setOnClickListener(click);
        return b;
    }

    private void addButton(LinearLayout into, View b) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top margin only, so stacked buttons are spaced apart without extra space at the bottom
        // of the card.
        lp.topMargin = Ui.dp(this, 12);
        into.addView(b, lp);
    }

    private TextView choice(String text) {
        TextView t = Ui.text(this, text, 15, 0xFF202124, false);
        t.setBackground(Ui.round(0xFFF1F4F8, 0, 12, this));
        t.setPadding(Ui.dp(this, 12), Ui.dp(this, 12),
                     Ui.dp(this, 12), Ui.dp(this, 12));
        return t;
    }

    // ---- 1. Connexion au serveur ------------------------------------------

    private View connection() {
        LinearLayout c = column();

        c.addView(label(S.t(R.string.s_serveur)));
        // This text is display only; the requests in this class go to prefs.apiUrl(), not to this
        // string.
        TextView server = Ui.text(this, "🔒  https://collections.example", 16, 0xFF202124, true);
        server.setBackground(Ui.round(0xFFF1F4F8, 0, 12, this));
        server.setPadding(Ui.dp(this, 12), Ui.dp(this, 12),
                          Ui.dp(this, 12), Ui.dp(this, 12));
        c.addView(server);

        c.addView(label(S.t(R.string.s_code_d_appairage_ou_jeton)));
        tokenField = Ui.field(this, S.t(R.string.s_abcd_2345_ou_pbl), null);
        // Saisie en majuscules, visible, sans suggestions du clavier.
        tokenField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        c.addView(tokenField);
        tokenState = Ui.text(this, "", 12, 0xFF5F6368, false);
        tokenState.setPadding(0, Ui.dp(this, 4), 0, 0);
        c.addView(tokenState);

        // Un seul bouton : teste la connexion ET, si un code ou un jeton a ete
        // saisi, s'y connecte.
        addButton(c, buttonWith(S.t(R.string.s_tester_la_connexion), true, new View.OnClickListener() {
            @Override public void onClick(View v) { testConnection(); }
        }));
        testResult = Ui.text(this, "", 14, 0xFF5F6368, false);
        testResult.setPadding(0, Ui.dp(this, 10), 0, 0);
        c.addView(testResult);

        TextView hint = Ui.text(this, S.t(R.string.s_creez_un_code_sur_ixtedor), 12, 0xFF5F6368, false);
        hint.setPadding(0, Ui.dp(this, 10), 0, 0);
        c.addView(hint);

        // Deconnexion : oublie le jeton et le cache local.
        addButton(c, logoutBtn = buttonWith(S.t(R.string.s_deconnecter_ce_telephone), false, new View.OnClickListener() {
            @Override public void onClick(View v) { logout(); }
        }));

        // Sets the initial status text and the logout button visibility. logoutBtn is assigned
        // just above, so its visibility is applied from the first draw.
        updateTokenState();
        return c;
    }

    private void updateTokenState() {
        String t = prefs.token();
        // Only a stored token starting with "pbl_" counts as connected; a null or any other value
        // shows the "no account" text. When connected, the status shows the token's last six
        // characters, then the account name if it is not empty.
        boolean connected = t != null && t.startsWith("pbl_");
        tokenState.setText(connected
                ? S.t(R.string.s_connecte) + t.substring(t.length() - 6) + ")"
                  + (prefs.accountName().isEmpty() ? "" : S.t(R.string.s_compte) + prefs.accountName())
                : S.t(R.string.s_aucun_compte_connecte));
        if (logoutBtn != null) {
            logoutBtn.setVisibility(connected ? View.VISIBLE : View.GONE);
        }
    }

    private void testConnection() {
        // Both values are read on the main thread before the worker starts, so the thread never
        // touches the EditText.
        final String previous = prefs.token();
        final String typed = tokenField.getText().toString().trim();
        testResult.setTextColor(0xFF5F6368);
        testResult.setText(S.t(R.string.s_connexion_a) + "collections.example…");
        new Thread(new Runnable() {
            @Override public void run() {
                String base = prefs.apiUrl();
                // Picks the token: an empty field re-tests the stored token, a value starting with
                // "pbl_" is used as is, and any other text is treated as a pairing code and
                // exchanged below. For example, "ABCD2345" triggers pair and the token comes from
                // its response; an empty field with no stored token throws at the check below.
                String token = typed.isEmpty() ? previous : typed;
                String message;
                boolean ok = false;
                try {
                    if (!typed.isEmpty() && !typed.startsWith("pbl_")) {
                        // Un code d'appairage est echange contre un jeton.
                        JSONObject paired = new Api(base, null)
                                .pair(typed, Build.MANUFACTURER + " " + Build.MODEL);
                        token = paired.getString("token");
                    }
                    // Code 0 sends this case to the ApiException branch, so the user sees the same
                    // "✗" style message as for server-side refusals.
                    if (token == null || token.isEmpty()) {
                        throw new Api.ApiException(0, S.t(R.string.s_saisissez_le_code_d_appairage), null);
                    }
                    JSONObject r = new Api(base, token).ping();
                    message = S.t(R.string.s_connecte_au_compte_de) + r.optString("user");
                    ok = true;
                    // A final copy is needed because token is reassigned above and the anonymous
                    // Runnable can only capture effectively final locals.
                    final String kept = token;
                    // On success two runnables are posted: this one saves the account, and the one
                    // at the end sets the result text. The handler runs them in posting order on
                    // the main thread.
                    handler.post(new Runnable() {
                        @Override public void run() {
                            // Clears the cache only when switching from one stored token to a
                            // different one; on a first connection (previous null) or a re-test of
                            // the same token the cache is kept.
                            if (previous != null && !previous.equals(kept)) {
                                // Un autre compte : on oublie le cache du precedent.
                                Store.I.clear(SettingsActivity.this);
                            }
                            prefs.setToken(kept);
                            prefs.setAccountName(r.optString("user"));
                            Updates.store(SettingsActivity.this, r.optJSONObject("app"));
                            tokenField.setText("");
                            updateTokenState();
                            buildCollections();
                            // Runs after setToken in the same runnable, so syncNow's hasToken
                            // check already sees the new token and does not show the "connect
                            // first" toast.
                            syncNow();
                        }
                    });
                } catch (Api.ApiException e) {
                    message = "✗ " + e.getMessage();
                } catch (UnknownHostException e) {
                    message = S.t(R.string.s_serveur_injoignable_verifiez_la_conn);
                } catch (SSLException e) {
                    message = S.t(R.string.s_connexion_securisee_impossible_certi);
                } catch (Exception e) {
                    message = S.t(R.string.s_connexion_impossible) + e.getMessage();
                }
                // ok becomes true only after ping returns; any exception leaves it false, which
                // colours the result red.
                final boolean success = ok;
                final String text = message;
                handler.post(new Runnable() {
                    @Override public void run() {
                        testResult.setTextColor(success ? 0xFF188038 : 0xFFC5221F);
                        testResult.setText(text);
                    }
                });
            }
        }).start();
    }

    /**
     * Deconnexion apres confirmation : le jeton est revoque cote serveur en
     * arriere-plan, puis on oublie tout en local.
     */
    private void logout() {
        new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_deconnecter_ce_telephone_2))
                .setMessage(S.t(R.string.s_vos_collections_ne_seront_plus))
                .setPositiveButton(S.t(R.string.s_deconnecter), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int i) {
                        // The token is read when the user confirms, not when the dialog opens.
                        final String token = prefs.token();
                        if (token != null) {
                            // Best effort, sans bloquer la suite : un reseau
                            // absent ne doit pas empecher de se deconnecter.
                            new Thread(new Runnable() {
                                @Override public void run() {
                                    try {
                                        new Api(prefs.apiUrl(), token).post("revoke_self",
                                                new JSONObject());
                                    } catch (Exception ignored) { }
                                }
                            }).start();
                        }
                        // Local logout happens right away, without waiting for the revoke thread,
                        // so the phone is disconnected even if the request fails.
                        prefs.forgetToken();
                        Store.I.clear(SettingsActivity.this);
                        // Applied after the token is forgotten, so the sync settings and widgets
                        // reflect the disconnected state.
                        Sync.apply(SettingsActivity.this);
                        Widgets.updateAll(SettingsActivity.this);
                        updateTokenState();
                        testResult.setText("");
                    }
                })
                .setNegativeButton(S.t(R.string.s_annuler), null)
                .show();
    }

    // ---- 2. Collection par defaut -----------------------------------------

    private View display() {
        LinearLayout c = column();
        c.addView(label(S.t(R.string.s_collection_par_defaut)));
        c.addView(Ui.text(this, S.t(R.string.s_affichee_par_le_widget_et), 12, 0xFF5F6368, false));
        collectionsBox = column();
        c.addView(collectionsBox);
        // The first build uses the cache loaded in onCreate. It is rebuilt when this section
        // opens, after a manual sync and after a successful connection.
        buildCollections();

        // Collections partagees par d'autres comptes.
        toggleRow(c, S.t(R.string.s_afficher_les_collections_partagees),
                S.t(R.string.s_collections_que_votre_conjoint_ou),
                      prefs.showShared()).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                prefs.setShowShared(checked);
            }
        });

        Switch owned = toggleRow(c, S.t(R.string.s_nouvel_objet_possede_par_defaut),
                S.t(R.string.s_desactive_un_nouvel_objet_est),
                prefs.newOwned());
        owned.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                prefs.setNewOwned(checked);
            }
        });

        TextView tip = Ui.text(this, S.t(R.string.s_creation_des_collections_champs_pers), 12, 0xFF5F6368, false);
        tip.setPadding(0, Ui.dp(this, 8), 0, 0);
        c.addView(tip);
        return c;
    }

    /**
     * Construit le choix de la collection par defaut parmi les collections en
     * cache (les collections partagees sont marquees comme telles).
     */
    private void buildCollections() {
        // collectionsBox only exists once display() has run; the early return lets testConnection
        // and syncNow call this at any time.
        if (collectionsBox == null) return;
        // Cleared first so a rebuild replaces the list instead of stacking a second RadioGroup
        // under the first.
        collectionsBox.removeAllViews();

        List<Model.Collection> cols;
        // The list is copied while holding the Store.I monitor, the same lock updateSync takes, so
        // the buttons are built from a snapshot rather than the shared list.
        synchronized (Store.I) {
            cols = new ArrayList<>(Store.I.collections);
        }

        RadioGroup group = new RadioGroup(this);
        // A stored default of 0L means "all my collections" and checks this button. For example,
        // with a default of 42 the button whose collection id is 42 is checked instead; if no
        // cached collection has id 42, no button is checked.
        RadioButton all = radio(S.t(R.string.s_toutes_mes_collections_2), prefs.defaultCollection() == 0L);
        // Uses click listeners rather than a group change listener, so only user taps write the
        // preference and the setChecked calls in radio() do not.
        all.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { prefs.setDefaultCollection(0L); }
        });
        group.addView(all);

        for (final Model.Collection c : cols) {
            // Collections that are not mine get the shared suffix after their icon and name.
            RadioButton r = radio(c.icon + "  " + c.name + (c.mine ? "" : S.t(R.string.s_partagee)),
                    prefs.defaultCollection() == c.id);
            r.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { prefs.setDefaultCollection(c.id); }
            });
            group.addView(r);
        }
        collectionsBox.addView(group);

        // The group still holds the "all" button; below it, the message depends on the account:
        // ask to sync when a token exists, or to connect first when none does.
        if (cols.isEmpty()) {
            TextView empty = Ui.text(this, prefs.hasToken()
                    ? S.t(R.string.s_aucune_collection_chargee_synchronis) : S.t(R.string.s_connectez_d_abord_l_application_2),
                    13, 0xFF5F6368, false);
            collectionsBox.addView(empty);
        }
    }

    private RadioButton radio(String text, boolean checked) {
        RadioButton r = new RadioButton(this);
        r.setText(text);
        r.setTextSize(15);
        r.setMinHeight(Ui.dp(this, 48));
        // Each button gets its own generated id because RadioGroup tracks the checked child by id
        // to keep only one selected.
        r.setId(View.generateViewId());
        r.setChecked(checked);
        return r;
    }

    // ---- 3. Synchronisation + application ---------------------------------

    private View syncAndVersion() {
        LinearLayout c = column();

        c.addView(label(S.t(R.string.s_synchronisation_2)));
        syncState = Ui.text(this, "", 14, 0xFF202124, false);
        c.addView(syncState);

        addButton(c, buttonWith(S.t(R.string.s_synchroniser_maintenant), true, new View.OnClickListener() {
            @Override public void onClick(View v) { syncNow(); }
        }));

        Switch bg = toggleRow(c, S.t(R.string.s_synchronisation_automatique),
                S.t(R.string.s_toutes_les_6_heures_environ),
                prefs.backgroundSync());
        bg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                prefs.setBackgroundSync(checked);
                // Reset runs after the preference is saved, so it works from the new on/off value.
                Sync.reset(SettingsActivity.this);
            }
        });

        c.addView(label(S.t(R.string.s_application)));
        versionState = Ui.text(this, "", 14, 0xFF202124, false);
        c.addView(versionState);
        c.addView(AutoUpdate.controls(this));

        updateVersion();
        addButton(c, buttonWith(S.t(R.string.s_rechercher_une_mise_a_jour), false, new View.OnClickListener() {
            @Override public void onClick(View v) {
                versionState.setText(S.t(R.string.s_recherche_2));
                new Thread(new Runnable() {
                    @Override public void run() {
                        try {
                            // Called with a null token, so the check works without an account.
                            // Failures are ignored, but updateVersion is still posted so the
                            // "searching" text is always replaced.
                            JSONObject r = new Api(prefs.apiUrl(), null).get("version");
                            Updates.store(SettingsActivity.this, r.optJSONObject("app"));
                        } catch (Exception ignored) { }
                        handler.post(new Runnable() {
                            @Override public void run() { updateVersion(); }
                        });
                    }
                }).start();
            }
        }));

        addButton(c, buttonWith(S.t(R.string.s_ouvrir_les_collections_sur_ixtedor), false, new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://collections.example/collections/index.php")));
                } catch (RuntimeException ignored) { }
            }
        }));
        return c;
    }

    private void syncNow() {
        // Without a token this only shows a toast; no thread is started.
        if (!prefs.hasToken()) {
            Ui.toast(this, S.t(R.string.s_connectez_d_abord_l_application_2));
            return;
        }
        if (syncState != null) {
            syncState.setTextColor(0xFF5F6368);
            syncState.setText(S.t(R.string.s_synchronisation));
        }
        new Thread(new Runnable() {
            @Override public void run() {
                // Given the application context rather than the activity, since the thread can
                // outlive this screen.
                Store.I.refresh(getApplicationContext());
                handler.post(new Runnable() {
                    // After the refresh, both the sync status and the collection choices are
                    // redrawn from the updated store.
                    @Override public void run() { updateSync(); buildCollections(); }
                });
            }
        }).start();
    }

    private void updateSync() {
        if (syncState == null) return;
        long last = prefs.lastSync();
        String error = prefs.lastSyncError();
        // A lastSync of 0 or less means no sync has been recorded and shows the "never synced"
        // text instead of a date.
        StringBuilder sb = new StringBuilder(last > 0
                ? S.t(R.string.s_derniere_synchronisation) + Ui.dateTime(last) : S.t(R.string.s_jamais_synchronise));
        // Counts are shown only once the store reports loaded.
        if (Store.I.loaded) {
            int total, owned = 0, items = 0;
            synchronized (Store.I) {
                total = Store.I.collections.size();
                for (Model.Collection c : Store.I.collections) {
                    if (c.mine) owned++;
                    // Sums owned plus wanted over all collections, shared ones included. For
                    // example, a mine collection with 3 owned and 2 wanted plus a shared one with
                    // 1 owned gives 2 collections, 1 yours, 6 items.
                    items += c.owned + c.wanted;
                }
            }
            sb.append("\n").append(total).append(S.t(R.string.s_collection_s_2))
                    .append(owned).append(S.t(R.string.s_a_vous))
                    .append(items).append(S.t(R.string.s_objet_s_2));
        }
        if (!error.isEmpty()) sb.append("\n⚠ ").append(error);
        syncState.setText(sb.toString());
        // The text turns orange whenever a sync error is recorded, and dark otherwise.
        syncState.setTextColor(error.isEmpty() ? 0xFF202124 : 0xFFE37400);
    }

    private void updateVersion() {
        // A null result means no newer version is known, which shows the up-to-date text in dark;
        // otherwise the available version is shown in red with the banner hint.
        String avail = Updates.newerVersion(this);
        versionState.setText(S.t(R.string.s_version_installee) + "1.17.0"
                + (avail == null ? S.t(R.string.s_a_jour)
                : S.t(R.string.s_version) + avail + S.t(R.string.s_disponible_touchez_le_bandeau_de)));
        versionState.setTextColor(avail == null ? 0xFF202124 : 0xFFBE123C);
    }
}

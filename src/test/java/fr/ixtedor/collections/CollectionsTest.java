/*
 * Exercises the list screens against the paired test server: the main list and its offline
 * fallback, the wish tab, a collection's detail with search, filter and paging, the life of one
 * object from creation to deletion, and the list settings. Before each test the Store is emptied
 * and a device is paired, so every test starts from the server's seed collections. Changes are
 * made through the screens or directly with Api.post. They are read back with Store.I.detail
 * forced to reload, or with Store.I.refresh. Tests that point the app at an unreachable server
 * restore the shared one in finally, so later tests still connect.
 */
package fr.ixtedor.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Main list, wish list, a collection's detail, object editing and the list settings. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    /**
     * Holds the paired token; tests build Api from it and flip list settings through it.
     */
    Prefs prefs;

    @Before public void pair() throws Exception {
        Store.I.clear(RuntimeEnvironment.getApplication());
        prefs = Host.paired();
    }

    private static String root(Activity a) {
        return Host.texts(a.getWindow().getDecorView());
    }

    /**
     * After the first load, the refresh button is pressed with the server address swapped out. The
     * refresh must fail, show the offline notice and keep the cached list on screen.
     */
    @Test public void mainListShowsCountsThenOfflineCopy() throws Exception {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await(() -> root(a).contains("Montres"));
        String shown = root(a);
        // Each row shows the name, then its object count on the next line, because the texts are
        // joined with newlines.
        assertTrue(shown, shown.contains("Vinyles\n2" + S.t(R.string.s_objet_s)));
        // A shared collection is labelled with its sharing kind and its owner.
        assertTrue(shown, shown.contains("Conjoint · par Marc"));

        // The app reads its server address from this property, here a local port with no listener.
        System.setProperty("ixtedor.server", "https://127.0.0.1:1");
        try {
            Host.click(a.getWindow().getDecorView(), "⟳");
            Host.await(() -> root(a).contains(S.t(R.string.s_hors_connexion)));
            assertTrue(Store.I.offline);
            assertTrue("cached copy stays", root(a).contains("Vinyles"));
        } finally {
            // Host.use puts both server properties back to the shared server.
            Host.use(Host.server());
        }
    }

    @Test public void wishTabListsWantedObjectsOfVisibleCollections() throws Exception {
        // Hiding shared collections before the screen opens must also drop their wanted objects
        // from the wish tab.
        prefs.setShowShared(false);
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await(() -> Store.I.loaded);
        // The tab's label is its icon and title on two lines; find matches by prefix.
        Host.click(a.getWindow().getDecorView(), "♡\n" + S.t(R.string.s_souhaits_2));
        Host.await(() -> root(a).contains("Blue Train"));
        assertFalse("shared list hidden", root(a).contains("Datejust"));
    }

    /**
     * Sixty-one owned objects are added on top of the seed ones, so the list needs a show-more
     * button. Its label must end with 2), and one click must reveal the rest so that the button
     * goes away.
     */
    @Test public void collectionDetailFiltersSearchesAndPages() throws Exception {
        Api api = new Api(prefs);
        // The refresh fills Store.I.collections before returning, so the stamp collection's id can
        // be looked up right away.
        Store.I.refresh(RuntimeEnvironment.getApplication());
        Model.Collection stamps = null;
        for (Model.Collection c : Store.I.collections) if (c.name.equals("Timbres")) stamps = c;
        for (int i = 0; i < 61; i++)
            api.post("save_object", new JSONObject().put("collection_id", stamps.id).put("name", "Semeuse " + i)
                    .put("owned", 1).put("quantity", 1));
        Activity a = Robolectric.buildActivity(CollectionActivity.class,
                new Intent().putExtra(CollectionActivity.EXTRA_ID, stamps.id)).setup().get();
        Host.await(() -> root(a).contains("Marianne 1945"));
        assertTrue(root(a).contains(S.t(R.string.s_afficher_plus) + "2)"));
        Host.click(a.getWindow().getDecorView(), S.t(R.string.s_afficher_plus));
        assertFalse(root(a).contains(S.t(R.string.s_afficher_plus)));

        // Search ignores case: mixed-case text must narrow the list to the one matching stamp. The
        // count is checked without any await, so filtering is expected to happen on the main
        // thread.
        Host.first(a.getWindow().getDecorView(), EditText.class).setText("mariANNE");
        assertTrue(root(a).contains("1" + S.t(R.string.s_objet_s)));
        // Switching to the wish filter while the search is still set leaves nothing that matches,
        // so the empty-state text must appear.
        Host.click(a.getWindow().getDecorView(), S.t(R.string.s_souhaits));
        assertTrue(root(a).contains(S.t(R.string.s_aucun_objet_ne_correspond)));

        // An object is added behind the screen's back, then the list is refreshed. A newly opened
        // detail must find it, so the detail cached by the first screen must not be shown stale
        // after the list's sync.
        api.post("save_object", new JSONObject().put("collection_id", stamps.id).put("name", "Type Sage")
                .put("owned", 1).put("quantity", 1));
        Store.I.refresh(RuntimeEnvironment.getApplication());
        Activity b = Robolectric.buildActivity(CollectionActivity.class,
                new Intent().putExtra(CollectionActivity.EXTRA_ID, stamps.id)).setup().get();
        Host.await(() -> root(b).contains("Marianne 1945"));
        Host.first(b.getWindow().getDecorView(), EditText.class).setText("type sage");
        assertTrue("fresh after the list's sync", root(b).contains("1" + S.t(R.string.s_objet_s)));
    }

    /**
     * Exact-name lookup in the Store's current list; returns null when no collection matches.
     */
    private static Model.Collection named(String name) {
        for (Model.Collection c : Store.I.collections) if (c.name.equals(name)) return c;
        return null;
    }

    /**
     * Object id 0 opens the editor for a new object, as the create step below relies on.
     */
    private static EditActivity edit(long col, long obj) {
        EditActivity e = Robolectric.buildActivity(EditActivity.class, new Intent()
                .putExtra("collection", col).putExtra("object", obj)).setup().get();
        return e;
    }

    @Test public void createEditMarkOwnedAndDeleteObject() throws Exception {
        Store.I.refresh(RuntimeEnvironment.getApplication());
        long vinyl = named("Vinyles").id;

        // Saving a new object must create it on the server; this is checked by reloading the
        // detail with the force flag, not by reading the screen.
        EditActivity e = edit(vinyl, 0);
        // The test waits for the save button so that it never types into views that have not been
        // built yet.
        Host.await(() -> Host.find(e.getWindow().getDecorView(), S.t(R.string.s_enregistrer)) != null);
        EditText name = Host.first(e.getWindow().getDecorView(), EditText.class);
        name.setText("Revolver");
        Host.click(e.getWindow().getDecorView(), S.t(R.string.s_enregistrer));
        // The editor finishes itself after the save, so isFinishing marks the point where the
        // server call has returned.
        Host.await(e::isFinishing);
        Model.Detail d = Store.I.detail(e, vinyl, true);
        Model.Obj made = null;
        for (Model.Obj o : d.objects) if (o.name.equals("Revolver")) made = o;
        assertNotNull("saved on the server", made);

        EditActivity e2 = edit(vinyl, made.id);
        Host.await(() -> Host.find(e2.getWindow().getDecorView(), S.t(R.string.s_enregistrer)) != null);
        Host.first(e2.getWindow().getDecorView(), EditText.class).setText("Revolver (1966)");
        Host.click(e2.getWindow().getDecorView(), S.t(R.string.s_enregistrer));
        Host.await(e2::isFinishing);
        // The rename is read back through a forced reload, so this checks the server's copy.
        assertEquals("Revolver (1966)", Store.I.detail(e, vinyl, true).find(made.id).name);

        // The object is set to not owned directly through the API. forgetDetail drops the cached
        // detail, so the next editor loads that state and offers the mark-as-owned button.
        new Api(prefs).post("save_object", new JSONObject().put("id", made.id).put("collection_id", vinyl)
                .put("name", "Revolver").put("owned", 0));
        Store.I.forgetDetail(vinyl);
        EditActivity e3 = edit(vinyl, made.id);
        Host.await(() -> Host.find(e3.getWindow().getDecorView(), S.t(R.string.s_marquer_comme_possede)) != null);
        Host.click(e3.getWindow().getDecorView(), S.t(R.string.s_marquer_comme_possede));
        Host.await(e3::isFinishing);
        assertTrue(Store.I.detail(e, vinyl, true).find(made.id).owned);

        EditActivity e4 = edit(vinyl, made.id);
        Host.await(() -> Host.find(e4.getWindow().getDecorView(), S.t(R.string.s_supprimer_cet_objet)) != null);
        // Delete asks for confirmation. After confirming, find on a fresh detail must return null.
        Host.click(e4.getWindow().getDecorView(), S.t(R.string.s_supprimer_cet_objet));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(e4::isFinishing);
        assertNull(Store.I.detail(e, vinyl, true).find(made.id));
    }

    @Test public void settingsChooseDefaultCollectionAndHideShared() throws Exception {
        Store.I.refresh(RuntimeEnvironment.getApplication());
        // Open section 1 lists the collections as radio buttons labelled by icon and name.
        Activity s = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("open", 1)).setup().get();
        Host.await(() -> Host.find(s.getWindow().getDecorView(), "✉️  Timbres") != null);
        ((RadioButton) Host.find(s.getWindow().getDecorView(), "✉️  Timbres")).performClick();
        // The pick is stored as soon as the button is clicked, without any save step.
        assertEquals(named("Timbres").id, prefs.defaultCollection());
        // Host.near climbs from the label's parent upward until a row holds a Switch, so the
        // switch is found even when it sits beside the label.
        Host.near(s.getWindow().getDecorView(), S.t(R.string.s_afficher_les_collections_partagees), Switch.class).performClick();
        assertFalse(prefs.showShared());
        // With shared collections hidden, two of the seed collections stay visible.
        assertEquals(2, Store.I.visible(prefs).size());
    }
}

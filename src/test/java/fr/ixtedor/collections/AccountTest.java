/*
 * Drives the settings screen against the shared test server to check pairing by code, the
 * connection test, logout with revocation on the server, and the manual sync. Before each test,
 * setUp fetches the server, points the app at it, empties the Store and opens Prefs. Tests that
 * need an account call Host.paired first. After each test, settle joins the screens' worker
 * threads and drains the main looper, so late posts do not reach the next test. Screens are read
 * back as their visible texts, one per line, and the assertions search that text.
 */
package fr.ixtedor.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.CollectionsServer;

/** Pairing, connection test, logout and sync now, in the settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Shared by the whole JVM; pairing codes and the device count are read from it and compared
     * with what the app does.
     */
    CollectionsServer server;
    Prefs prefs;

    @Before public void setUp() throws Exception {
        server = Host.server();
        // Emptying the Store keeps collections loaded by an earlier test from satisfying waits on
        // Store.I.loaded.
        Store.I.clear(RuntimeEnvironment.getApplication());
        prefs = new Prefs(RuntimeEnvironment.getApplication());
    }

    @After public void settle() throws Exception {
        Host.settle();
    }

    /**
     * Joins every visible non-empty text under the window, one per line, so a single contains
     * check can span several widgets.
     */
    private static String root(Activity a) {
        return Host.texts(a.getWindow().getDecorView());
    }

    /**
     * The value is passed on as the open extra. Callers here use 0 for the account buttons and 2
     * for the sync section. setup creates, starts and resumes the activity, so its views exist at
     * once.
     */
    private Activity settings(int open) {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("open", open)).setup().get();
    }

    /**
     * A malformed code must fail and store no token. The real code is then typed in lower case and
     * must still be accepted. After success the server must hold a different code, so the used one
     * cannot be reused.
     */
    @Test public void pairingTakesTheCodeOnceAndRefusesAWrongOne() throws Exception {
        Activity s = settings(0);
        EditText field = Host.first(s.getWindow().getDecorView(), EditText.class);
        field.setText("ZZZZ-9999");
        Host.click(s.getWindow().getDecorView(), S.t(R.string.s_tester_la_connexion));
        // The result is posted from a worker thread, so it only shows once Host.await has idled
        // the main looper.
        Host.await(() -> root(s).contains("✗ Code d'appairage invalide"));
        assertFalse(prefs.hasToken());

        String code = server.pairingCode();
        field.setText(code.toLowerCase());
        Host.click(s.getWindow().getDecorView(), S.t(R.string.s_tester_la_connexion));
        Host.await(() -> root(s).contains(S.t(R.string.s_connecte_au_compte_de) + "Camille"));
        assertTrue(prefs.hasToken());
        assertEquals("Camille", prefs.accountName());
        assertNotEquals("single use", code, server.pairingCode());
        // Waiting for the load that follows pairing lets that background refresh finish inside
        // this test.
        Host.await(() -> Store.I.loaded);
    }

    /**
     * With a token already stored and the code field left empty, the same button must reach the
     * server with that token and show the account name.
     */
    @Test public void connectionTestPingsWithTheStoredToken() throws Exception {
        Host.paired();
        Activity s = settings(0);
        Host.click(s.getWindow().getDecorView(), S.t(R.string.s_tester_la_connexion));
        Host.await(() -> root(s).contains(S.t(R.string.s_connecte_au_compte_de) + "Camille"));
    }

    @Test public void logoutRevokesTheTokenOnTheServer() throws Exception {
        Host.paired();
        String token = prefs.token();
        // The device count is taken before logout, because the server must drop exactly one
        // device.
        int before = server.devices();
        Activity s = settings(0);
        // Logout asks for confirmation, and the positive button of the latest dialog confirms it.
        Host.click(s.getWindow().getDecorView(), S.t(R.string.s_deconnecter_ce_telephone));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions must hold. A logout that only forgot the token locally would time out
        // here.
        Host.await(() -> !prefs.hasToken() && server.devices() == before - 1);
        try {
            // The old token is reused directly through Api. The call must fail with 401 and the
            // invalid-token message; a successful ping fails the test.
            new Api(prefs.apiUrl(), token).ping();
            fail("revoked token accepted");
        } catch (Api.ApiException e) {
            assertEquals(401, e.code);
            assertTrue(e.getMessage(), e.getMessage().startsWith("Jeton invalide"));
        }
    }

    @Test public void syncNowRecordsTheSyncAndCounts() throws Exception {
        Host.paired();
        Activity s = settings(2);
        Host.click(s.getWindow().getDecorView(), S.t(R.string.s_synchroniser_maintenant));
        Host.await(() -> prefs.lastSync() > 0 && root(s).contains(S.t(R.string.s_derniere_synchronisation)));
        // The summary must count three collections, of which two are the user's own, matching the
        // server's seed data.
        assertTrue(root(s), root(s).contains("3" + S.t(R.string.s_collection_s_2) + "2" + S.t(R.string.s_a_vous)));
    }
}

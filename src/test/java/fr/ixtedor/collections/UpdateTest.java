/*
 * Checks updates against the shared test server. The main screen's update bar must download the
 * new APK, hash it to the SHA-256 that AutoUpdate records, and open the installer on a content
 * Uri. Auto-update must show version history and, on a manual check, post a notification, after
 * which InstallActivity opens the installer. The background sync job must follow its switch. setUp
 * makes sure a newer version is published and lets the shadow package manager allow installs, and
 * awaitInstaller polls started activities until the installer intent shows up.
 */
package fr.ixtedor.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.widget.Switch;

import java.io.InputStream;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.CollectionsServer;

/** Update check, download with sha256 check and install; auto-update; background sync. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    Application app;
    CollectionsServer server;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.server();
        // The server outlives each test, so the check and the publish share a class lock.
        // Publishing happens only while the server still reports 1.17.0, so repeated setUp calls
        // publish once.
        synchronized (UpdateTest.class) {
            // A null token is passed, so the version endpoint is read without pairing.
            JSONObject v = new Api(new Prefs(app).apiUrl(), null).get("version");
            if (v.getJSONObject("app").getString("version").equals("1.17.0")) server.publish("1.18.0");
        }
        // Makes the app's check on install permission pass.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /**
     * Reads through the content resolver, so the Uri handed to the installer is what gets hashed.
     */
    private static String sha(Uri uri, Application app) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            StringBuilder sb = new StringBuilder();
            // %02x keeps leading zeros, giving 64 lowercase hex digits.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(in.readAllBytes())) sb.append(String.format("%02x", b));
            return sb.toString();
        }
    }

    /**
     * Each poll takes the next started activity and skips anything that is not a view intent. The
     * match is kept in a one-slot array so the lambda can set it.
     */
    private Intent awaitInstaller() throws Exception {
        Intent[] got = new Intent[1];
        Host.await(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) got[0] = i;
            return got[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", got[0].getType());
        assertEquals("content://fr.ixtedor.collections.apkprovider/apk/update-1.18.0.apk", got[0].getData().toString());
        return got[0];
    }

    @Test public void updateBarDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        Host.paired();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String bar = S.t(R.string.s_nouvelle_version_disponible) + "1.18.0";
        Host.await(() -> Host.find(a.getWindow().getDecorView(), bar) != null);
        Host.click(a.getWindow().getDecorView(), bar);
        Intent install = awaitInstaller();
        // The file behind the installer's Uri must hash to the value AutoUpdate holds for that
        // version.
        assertEquals(AutoUpdate.sha(app, "1.18.0"), sha(install.getData(), app));
    }

    @Test public void autoUpdateStagesNotifiesAndListsVersions() throws Exception {
        Host.paired();
        Activity s = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("open", 2)).setup().get();
        Host.click(s.getWindow().getDecorView(), S.t(R.string.au_switch));
        assertTrue(AutoUpdate.enabled(app));

        // The history dialog fills its message after a background fetch, so the wait polls the
        // message until the published version is listed.
        Host.click(s.getWindow().getDecorView(), S.t(R.string.au_history_btn));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Host.await(() -> shadowOf(d).getMessage().toString().contains(S.t(R.string.upd_version) + "1.18.0"));

        Host.click(s.getWindow().getDecorView(), S.t(R.string.s_rechercher_une_mise_a_jour));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // With auto-update on, a manual check must post exactly one notification naming the
        // version.
        Host.await(() -> shadowOf(nm).size() == 1);
        assertEquals(app.getString(R.string.au_notif_text, "1.18.0"),
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
        // Starting InstallActivity must lead to the installer intent for that download.
        Robolectric.buildActivity(InstallActivity.class).setup();
        awaitInstaller();
    }

    @Test public void backgroundSyncFollowsTheSetting() throws Exception {
        Host.paired();
        JobScheduler js = app.getSystemService(JobScheduler.class);
        // pause runs the screen's onPause, after which the sync job must be scheduled. Turning the
        // automatic sync switch off must then cancel it at once.
        Activity s = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("open", 2)).setup().pause().get();
        assertNotNull(js.getPendingJob(Sync.JOB_ID));
        Host.near(s.getWindow().getDecorView(), S.t(R.string.s_synchronisation_automatique), Switch.class).performClick();
        assertEquals(null, js.getPendingJob(Sync.JOB_ID));
    }
}

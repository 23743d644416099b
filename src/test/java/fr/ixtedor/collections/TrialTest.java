/*
 * Checks the trial gate with two servers: the shared one, in trial with 3 days used, and a second
 * one created with 40 days used. The first test expects the trial banner on the main screen once
 * the server reports the account unpaid, while Trial.expired stays false. The second test points
 * the app at the second server, pairs and refreshes there so the expired trial is known. It then
 * checks that a new widget shows the expired screen and opens MainActivity when tapped.
 */
package fr.ixtedor.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CollectionsServer;

/** The trial gate: banner while unpaid, widget blocked once the trial is over. */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {

    @Test public void mainScreenShowsTheTrialBannerOnceTheServerSaysUnpaid() throws Exception {
        Host.paired();
        Store.I.clear(RuntimeEnvironment.getApplication());
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The banner appears only after the server's answer is posted back to the main looper,
        // hence the wait.
        Host.await(() -> Host.find(a.getWindow().getDecorView(), S.t(R.string.trial_needs)) != null);
        assertFalse(Trial.expired());
    }

    @Test public void expiredTrialReplacesTheWidgetWithTheTrialScreen() throws Exception {
        // Ensures the shared server exists, so finally can point the app back at it.
        Host.server();
        CollectionsServer over = new CollectionsServer(40);
        try {
            Host.use(over);
            Prefs p = new Prefs(RuntimeEnvironment.getApplication());
            p.setToken(over.pairDevice("Test"));
            Store.I.clear(RuntimeEnvironment.getApplication());
            // The refresh brings the second server's trial state into the app, and Trial.expired
            // is checked right after it.
            Store.I.refresh(RuntimeEnvironment.getApplication());
            assertTrue(Trial.expired());
            int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                    .createWidget(CollectionsWidget.class, R.layout.widget_collections);
            View w = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
            // The widget's usual views are replaced by the trial screen, which is read through its
            // own view ids.
            assertEquals(S.t(R.string.trial_expired), ((TextView) w.findViewById(R.id.pbt_title)).getText().toString());
            assertTrue(w.findViewById(R.id.pbt_root).performClick());
            assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The second server is stopped and the shared one restored, so later tests never reach
            // the expired account.
            over.stop();
            Host.use(Host.server());
        }
    }
}

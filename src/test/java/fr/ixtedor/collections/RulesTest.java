/*
 * Checks small rules the app relies on: parsing and formatting of typed numbers, days and colours
 * in Ui; the Store falling back to a saved detail when the server cannot be reached; and the check
 * that limits update downloads to HTTPS addresses on the host named by the update property.
 */
package fr.ixtedor.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the jobs rest on: typed numbers and days, the offline copy, the update address check. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test public void typedNumbersAndDays() {
        // A comma is taken as the decimal point and surrounding spaces are ignored. Empty input or
        // a second comma gives NaN rather than zero.
        assertEquals(12.5, Ui.parse(" 12,5 "), 0);
        assertTrue(Double.isNaN(Ui.parse("")));
        assertTrue(Double.isNaN(Ui.parse("12,5,1")));
        // Values sent to the API use a dot and exactly two decimals.
        assertEquals("12.50", Ui.api(12.5));
        // An impossible date gives -1 instead of rolling over into March, while a valid day
        // survives parseDay then isoDay unchanged.
        assertEquals(-1, Ui.parseDay("2024-02-30"));
        assertEquals("2024-03-01", Ui.isoDay(Ui.parseDay("2024-03-01")));
        // Text that is not a day comes back as it was.
        assertEquals("abc", Ui.day("abc"));
        // A six-digit hex colour gains full alpha, and unparseable text yields the given fallback.
        assertEquals(0xFF112233, Ui.color("#112233", 0));
        assertEquals(7, Ui.color("rouge?", 7));
    }

    @Test public void detailFallsBackToTheSavedCopyWhenOffline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.paired();
        Store.I.clear(app);
        Store.I.refresh(app);
        long id = Store.I.collections.get(0).id;
        // The first load is online and has savedAt 0, while keeping a copy for later.
        assertEquals(0, Store.I.detail(app, id, true).savedAt);
        System.setProperty("ixtedor.server", "https://127.0.0.1:1");
        try {
            // With the server unreachable, a collection never loaded has no copy and gives null.
            // The one loaded above comes back from its copy with a positive savedAt.
            assertNull("nothing saved", Store.I.detail(app, Store.I.collections.get(1).id, true));
            Model.Detail d = Store.I.detail(app, id, true);
            assertTrue(Store.I.offline);
            assertTrue(d.savedAt > 0);
            assertFalse("own collections stay writable targets", Store.I.writable().isEmpty());
        } finally {
            Host.use(Host.server());
        }
    }

    /**
     * The own host over HTTPS passes, but plain HTTP or a foreign HTTPS host fails. With the
     * update property cleared even the own host is refused, so the allowed host comes only from
     * that property.
     */
    @Test public void updatesComeOnlyFromHttpsAddressesAllowed() throws Exception {
        String own = Host.server().url;
        assertTrue(Updates.safeUrl(own + "/collections/app/a.apk"));
        assertFalse(Updates.safeUrl(own.replace("https:", "http:") + "/a.apk"));
        assertFalse(Updates.safeUrl("https://vendor.example.evil/a.apk"));
        System.clearProperty("ixtedor.updates");
        assertFalse(Updates.safeUrl(own + "/collections/app/a.apk"));
        Host.use(Host.server());
    }
}

/*
 * Checks object photos and the home-screen widget against the paired test server, with a freshly
 * loaded Store. The photo test writes a small JPEG to the cache and returns it to the editor as a
 * gallery pick, then saves. It then reopens the editor, waits for the thumbnail and deletes the
 * photo through its menu and a confirmation. The widget test creates a widget through the shadow
 * AppWidgetManager, reads its views and drives its refresh, open and add buttons. It then
 * configures the widget with WidgetConfigure, whose choices must survive the screen being rebuilt
 * and end up in WStyle.
 */
package fr.ixtedor.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Photos of an object, and the home-screen widget with its settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PhotoWidgetTest {

    Application app;
    Model.Collection vinyl;

    /**
     * Pairing comes before clearing and refreshing the Store, so the refresh runs with the new
     * token.
     */
    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.paired();
        Store.I.clear(app);
        Store.I.refresh(app);
        for (Model.Collection c : Store.I.collections) if (c.name.equals("Vinyles")) vinyl = c;
    }

    /**
     * Reloads the vinyl detail from the server on every call, so polling it sees photos added or
     * removed since the last look. A missing seed object fails at once.
     */
    private Model.Obj abbey() {
        for (Model.Obj o : Store.I.detail(app, vinyl.id, true).objects) if (o.name.equals("Abbey Road")) return o;
        throw new AssertionError("Abbey Road");
    }

    @Test public void photoIsAddedFromTheGalleryUploadedShownAndDeleted() throws Exception {
        // A blank 64 by 48 image is enough, since only the number of stored photos is checked,
        // never their content.
        File jpeg = new File(app.getCacheDir(), "pick.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        long id = abbey().id;
        EditActivity e = Robolectric.buildActivity(EditActivity.class, new Intent()
                .putExtra("collection", vinyl.id).putExtra("object", id)).setup().get();
        Host.await(() -> Host.find(e.getWindow().getDecorView(), S.t(R.string.s_galerie)) != null);
        Host.click(e.getWindow().getDecorView(), S.t(R.string.s_galerie));
        // The gallery click starts an activity for a result. The recorded intent is answered with
        // the file's Uri, as a picker would answer.
        Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        // The toast shows the pick was taken; after saving and finishing, the detail must hold
        // exactly one photo.
        Host.await(() -> S.t(R.string.s_photo_ajoutee_elle_sera_envoyee).equals(ShadowToast.getTextOfLatestToast()));
        Host.click(e.getWindow().getDecorView(), S.t(R.string.s_enregistrer));
        Host.await(e::isFinishing);
        assertEquals(1, abbey().photos.size());

        EditActivity v = Robolectric.buildActivity(EditActivity.class, new Intent()
                .putExtra("collection", vinyl.id).putExtra("object", id)).setup().get();
        // The thumbnail's drawable is set only once the image has been fetched, so the wait checks
        // the drawable and not just the view.
        Host.await(() -> {
            ImageView t = Host.first(v.getWindow().getDecorView(), ImageView.class);
            return t != null && t.getDrawable() != null;
        });
        Host.first(v.getWindow().getDecorView(), ImageView.class).performClick();
        // Tapping the thumbnail opens a list of actions, and item 1 leads to deletion. Its
        // confirmation dialog and button can appear a moment later, hence the wait before the
        // click.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        Host.await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // abbey reloads the detail on each poll until no photo is left.
        Host.await(() -> abbey().photos.isEmpty());
    }

    private static String text(View w, int id) {
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    @Test public void widgetShowsRefreshesOpensAndIsConfigured() throws Exception {
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        // createWidget runs the provider's update and returns the new widget id; getViewFor
        // inflates the views that update applied.
        int id = shadowOf(mgr).createWidget(CollectionsWidget.class, R.layout.widget_collections);
        View w = shadowOf(mgr).getViewFor(id);
        // An unconfigured widget covers all collections, so its owned figure must equal the sum of
        // owned over Store.I.visible with the current prefs.
        assertEquals(S.t(R.string.s_toutes_mes_collections), text(w, R.id.c_name));
        int owned = 0;
        for (Model.Collection c : Store.I.visible(new Prefs(app))) owned += c.owned;
        assertEquals(String.valueOf(owned), text(w, R.id.c_owned));

        w.findViewById(R.id.c_refresh).performClick();
        // Refresh must end with the up-to-date toast. A tap elsewhere on the widget must then
        // start MainActivity.
        Host.await(() -> S.t(R.string.s_collections_a_jour).equals(ShadowToast.getTextOfLatestToast()));
        w.findViewById(R.id.c_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Activity conf = Robolectric.buildActivity(WidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The choices are the vinyl collection, the click mode that adds an object directly, and
        // the dark theme; saving must report RESULT_OK.
        Host.click(conf.getWindow().getDecorView(), "🎵  Vinyles");
        Host.click(conf.getWindow().getDecorView(), S.t(R.string.s_ajouter_directement_un_objet));
        Host.click(conf.getWindow().getDecorView(), S.t(R.string.s_sombre));
        Host.click(conf.getWindow().getDecorView(), S.t(R.string.s_enregistrer));
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        // Turning the screen rebuilds it; the three choice groups keep the stored settings.
        Activity turned = Robolectric.buildActivity(WidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().recreate().get();
        // Saving the rebuilt screen untouched must keep the stored choices: click mode 1, the dark
        // theme, and the vinyl collection as element 0.
        Host.click(turned.getWindow().getDecorView(), S.t(R.string.s_enregistrer));
        assertEquals(1, WStyle.click(app, id));
        assertEquals(WStyle.DARK, WStyle.theme(app, id));
        assertEquals(vinyl.id, WStyle.element(app, id, 0));
        // The view is read again because saving updated it. It now shows the collection's name,
        // and its add button opens EditActivity for that collection.
        w = shadowOf(mgr).getViewFor(id);
        assertEquals("Vinyles", text(w, R.id.c_name));
        w.findViewById(R.id.c_add).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(vinyl.id, add.getLongExtra("collection", 0));
    }
}

/*
 * Redraws every placed collections widget and refreshes Store data on named background threads.
 * refreshInBackground does nothing without a token. refreshNow always refreshes and reports the
 * outcome as a toast. Both threads redraw the widgets only after the Store refresh returns.
 */
package fr.ixtedor.collections;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;

final class Widgets {
    private Widgets() {}

    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // With no widget manager there is nothing to redraw.
        if (manager == null) return;
        for (int wid : manager.getAppWidgetIds(
                new ComponentName(context, CollectionsWidget.class))) {
            CollectionsWidget.update(context, manager, wid);
        }
    }

    static void refreshInBackground(Context context) {
        // The application context is kept so the thread holds no reference to the caller's
        // context.
        final Context app = context.getApplicationContext();
        if (!new Prefs(app).hasToken()) return;
        new Thread(() -> {
            Store.I.refresh(app);
            updateAll(app);
        }, "ixtedor-collections-widget").start();
    }

    /** Actualisation demandée : interroge l'API, montre le résultat en
     *  toast, puis redessine les widgets. */
    static void refreshNow(Context context,
                           BroadcastReceiver.PendingResult pending) {
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            // The finally block calls pending.finish whatever happens, so the broadcast is always
            // released. An exception from a toast would, however, skip updateAll.
            try {
                // Without a token, error stays null and no refresh runs, so the toast reports the
                // offline state or up-to-date from the current Store flags.
                String error = new Prefs(app).hasToken() ? Store.I.refresh(app) : null;
                if (error != null) Ui.toastLater(app, "✗ " + error);
                else if (Store.I.offline) Ui.toastLater(app,
                        S.t(R.string.s_hors_connexion_dernieres_valeurs_con));
                else Ui.toastLater(app,
                        S.t(R.string.s_collections_a_jour));
                updateAll(app);
            } finally { pending.finish(); }
        }, "ixtedor-collections-widget").start();
    }
}

/*
 * Trial gate. Every reply to a request made with the account's token carries the account's
 * licence as {"trial": {"paid": bool, "days_left": n}}; Api.read hands each reply here. The last
 * state is kept in private preferences. While unpaid, the main screen shows a banner; once the
 * trial is over (unpaid with no day left) the banner says so and the widgets show the pbw_trial
 * layout instead of the collections.
 */
package fr.ixtedor.collections;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

final class Trial {

    private static SharedPreferences sp;
    private static WeakReference<TextView> banner = new WeakReference<>(null);

    private Trial() {}

    static void init(Context app) {
        sp = app.getSharedPreferences("ixtedor_collections_trial", Context.MODE_PRIVATE);
    }

    /** Lit l'état de licence d'une réponse faite avec le jeton du compte. */
    static void onResponse(int code, JSONObject j, boolean withToken) {
        if (sp == null || !withToken || j == null) return;
        JSONObject t = j.optJSONObject("trial");
        if (t == null) return;
        sp.edit().putBoolean("known", true)
                .putBoolean("paid", t.optBoolean("paid", false))
                .putInt("days_left", t.optInt("days_left", 0)).apply();
        new Handler(Looper.getMainLooper()).post(Trial::refreshBanner);
    }

    /** Essai en cours : état connu et non payé. */
    static boolean inTrial() {
        return sp != null && sp.getBoolean("known", false) && !sp.getBoolean("paid", false);
    }

    static boolean expired() {
        return inTrial() && sp.getInt("days_left", 0) <= 0;
    }

    /** Place le bandeau d'essai au-dessus du contenu de l'écran. */
    static View wrap(Activity a, View content) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView t = Ui.text(a, "", 13, 0xFF202124, true);
        t.setBackgroundColor(0xFFFFE4E6);
        t.setPadding(Ui.dp(a, 14), Ui.dp(a, 8), Ui.dp(a, 14), Ui.dp(a, 8));
        box.addView(t, new LinearLayout.LayoutParams(-1, -2));
        box.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        banner = new WeakReference<>(t);
        refreshBanner();
        return box;
    }

    static void refreshBanner() {
        TextView t = banner.get();
        if (t == null) return;
        t.setVisibility(inTrial() ? View.VISIBLE : View.GONE);
        t.setText(expired() ? S.t(R.string.trial_expired) + " — " + S.t(R.string.trial_needs)
                : S.t(R.string.trial_needs));
    }

    /** Pose les vues du widget, ou l'écran « essai terminé » qui ouvre l'application. */
    static void push(Context c, AppWidgetManager mgr, int id, RemoteViews rv) {
        if (!expired()) {
            mgr.updateAppWidget(id, rv);
            return;
        }
        RemoteViews t = new RemoteViews(c.getPackageName(), R.layout.pbw_trial);
        t.setTextViewText(R.id.pbt_title, S.t(R.string.trial_expired));
        t.setTextViewText(R.id.pbt_sub, S.t(R.string.trial_needs) + "\n" + S.t(R.string.trial_open));
        Intent open = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        t.setOnClickPendingIntent(R.id.pbt_root, PendingIntent.getActivity(c, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        mgr.updateAppWidget(id, t);
    }
}

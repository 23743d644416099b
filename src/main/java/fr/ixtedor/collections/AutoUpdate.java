/*
 * Automatic updates. Updates hands every "app" object of a version reply to remember, which keeps
 * its sha256 for Installer's check and, when the switch is on and the version is newer, downloads
 * and verifies the APK in the background (Installer.stage), then posts a notification that opens
 * InstallActivity. On the main screen a staged update is offered once per version in a dialog. At
 * start a changed versionName is recorded as installed. controls is the block of the settings: the
 * switch and the list of published versions read from the server's version reply.
 */
package fr.ixtedor.collections;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class AutoUpdate {

    private static final String CHANNEL = "updates";
    private static final int NOTIF_ID = 1701;

    private AutoUpdate() {}

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("ixtedor_collections_autoupdate", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        return sp(c).getBoolean("enabled", false);
    }

    static void init(Context app) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, S.t(R.string.au_notif_ch),
                NotificationManager.IMPORTANCE_DEFAULT));
        String current;
        try {
            current = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return;
        }
        String last = sp(app).getString("run_version", null);
        sp(app).edit().putString("run_version", current).apply();
        if (last != null && !last.equals(current)) {
            nm.cancel(NOTIF_ID);
            Ui.toast(app, app.getString(R.string.au_installed, current));
        }
    }

    /** Garde l'empreinte de la version publiée ; prépare la mise à jour si l'option est active. */
    static void remember(Context ctx, JSONObject app) {
        String version = app.optString("version", "");
        String sha = app.optString("sha256", "");
        if (version.isEmpty()) return;
        sp(ctx).edit().putString("sha_" + version, sha).apply();
        String url = app.optString("url", "");
        if (!enabled(ctx) || Updates.compare("1.17.0", version) >= 0 || !Updates.safeUrl(url)) return;
        Context appCtx = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                Installer.stage(appCtx, version, url, null, sha, null);
                sp(appCtx).edit().putString("staged", version).apply();
                notifyReady(appCtx, version);
            } catch (Exception ignored) {
                // Nouvel essai à la prochaine vérification.
            }
        }, "pb-autoupdate").start();
    }

    static String sha(Context ctx, String version) {
        return sp(ctx).getString("sha_" + version, null);
    }

    /** APK préparé et vérifié d'une version plus récente, sinon null. */
    private static File staged(Context c) {
        String v = sp(c).getString("staged", null);
        if (v == null || Updates.compare("1.17.0", v) >= 0) return null;
        File apk = new File(Installer.dir(c), "update-" + v + ".apk");
        return apk.isFile() && Installer.shaOk(apk, sha(c, v)) ? apk : null;
    }

    private static void notifyReady(Context c, String version) {
        PendingIntent open = PendingIntent.getActivity(c, 0,
                new Intent(c, InstallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(S.t(R.string.au_title))
                .setContentText(c.getString(R.string.au_notif_text, version))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        try {
            c.getSystemService(NotificationManager.class).notify(NOTIF_ID, n);
        } catch (SecurityException ignored) {
            // Notifications refusées : le dialogue de l'écran principal reste.
        }
    }

    /** Lance l'installeur sur la mise à jour préparée ; faux s'il n'y en a pas. */
    static boolean installStaged(Activity a) {
        File apk = staged(a);
        if (apk == null) return false;
        Installer.install(a, apk);
        return true;
    }

    /** Propose une fois par version d'installer la mise à jour préparée. */
    static void onResume(Activity a) {
        File apk = staged(a);
        String v = sp(a).getString("staged", "");
        if (apk == null || v.equals(sp(a).getString("asked", ""))) return;
        sp(a).edit().putString("asked", v).apply();
        new AlertDialog.Builder(a)
                .setTitle(S.t(R.string.au_title))
                .setMessage(a.getString(R.string.au_msg, v))
                .setPositiveButton(S.t(R.string.upd_btn_downloaded), (d, w) -> Installer.install(a, apk))
                .setNegativeButton(S.t(R.string.au_later), null)
                .show();
    }

    /** Bloc des réglages : interrupteur et historique des versions. */
    static LinearLayout controls(Activity a) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        Switch sw = new Switch(a);
        sw.setText(S.t(R.string.au_switch));
        sw.setChecked(enabled(a));
        sw.setOnCheckedChangeListener((b, on) -> sp(a).edit().putBoolean("enabled", on).apply());
        box.addView(sw);
        box.addView(Ui.text(a, S.t(R.string.au_enable), 12, 0xFF5F6368, false));
        android.widget.Button history = Ui.button(a, S.t(R.string.au_history_btn), false);
        history.setOnClickListener(v -> showHistory(a));
        box.addView(history);
        return box;
    }

    private static void showHistory(Activity a) {
        AlertDialog d = new AlertDialog.Builder(a)
                .setTitle(S.t(R.string.au_history_title))
                .setMessage(S.t(R.string.au_loading))
                .setPositiveButton(S.t(R.string.upd_btn_close), null)
                .show();
        String url = new Prefs(a).apiUrl();
        Handler h = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String text;
            try {
                JSONArray list = new Api(url, null).get("version").optJSONArray("history");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject r = list.optJSONObject(i);
                    if (r == null) continue;
                    sb.append(S.t(R.string.upd_version)).append(r.optString("version"));
                    String day = r.optString("date", "");
                    if (!day.isEmpty()) sb.append(" — ").append(Ui.day(day));
                    sb.append('\n');
                }
                text = sb.length() == 0 ? S.t(R.string.au_none) : sb.toString().trim();
            } catch (IOException e) {
                text = S.t(R.string.au_offline);
            } catch (Api.ApiException e) {
                text = e.getMessage();
            }
            final String shown = text;
            h.post(() -> d.setMessage(shown));
        }, "pb-autoupdate-history").start();
    }
}

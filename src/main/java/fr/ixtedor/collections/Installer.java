/*
 * Downloads an update APK on a background thread, checks it, and hands it to the Android package
 * installer, while one static dialog shows progress. start checks the https URL and stores
 * version, URL and token in shared static fields. It then either parks the action in pending until
 * onResume re-runs it after the unknown-sources setting, reuses an already staged file, or
 * launches download. The worker calls stage, which fetches through open, writes a .part file,
 * renames it, and checks the hash with shaOk and the package with valid. progress and fail update
 * state and percent and post refresh to the UI thread of the weakly held activity; install then
 * opens the installer through a content URI.
 */
package fr.ixtedor.collections;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Téléchargement et installation de la mise à jour de l'application :
 * téléchargement en arrière-plan → vérification d'intégrité → installeur Android,
 * avec un dialogue de suivi.
 */
final class Installer {

    /**
     * MIME type of an APK, sent in the Accept header of each request and set as the data type of
     * the installer intent.
     */
    private static final String MIME = "application/vnd.android.package-archive";

    /**
     * Download states shared by the worker thread and the UI: refresh picks text and buttons from
     * them, and start will not begin a second download while the state is DOWNLOADING.
     */
    private static final int IDLE = 0, DOWNLOADING = 1, READY = 2, ERROR = 3;

    /** Référence faible pour ne pas retenir l'activité. */
    private static WeakReference<Activity> act = new WeakReference<>(null);
    /**
     * Views of the single dialog currently built by showDialog; onResume drops them once their
     * owner activity is destroyed, so refresh then does nothing until a new dialog is shown.
     */
    private static AlertDialog dialog;
    private static TextView msgView;
    private static ProgressBar bar;
    private static Button btnMain, btnReady;

    /**
     * Set to DOWNLOADING or READY by start, to READY by the worker on success, and to ERROR by
     * fail.
     */
    private static int state = IDLE;
    /**
     * Last reported percentage, or -1 when the server gave no length, which refresh shows as an
     * indeterminate bar.
     */
    private static int percent;
    /**
     * Staged APK once the state is READY, null while a download runs; the neutral button installs
     * it.
     */
    private static File ready;
    /**
     * Parameters of the last start, kept so the permission resume, the main button and the worker
     * thread can reuse them; errorText is shown only in the ERROR state.
     */
    private static String version = "", url, token, errorText = "";

    /** Vrai dès que l'installeur Android a été lancé. */
    static boolean launched;

    /** Action suspendue pendant l'octroi de la permission « sources inconnues ». */
    private static Job pending;
    /**
     * Time askPermission opened the settings screen; onResume ignores a resume less than 800 ms
     * after it.
     */
    private static long askedAt;

    /** Dossier de téléchargement (stockage externe de l'appli, sinon cache). */
    static File dir(Context ctx) {
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
        // to an "updates" folder in the cache.
        File d = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (d == null) {
            d = new File(ctx.getCacheDir(), "updates");
        }
        if (!d.isDirectory()) {
            d.mkdirs();
        }
        return d;
    }

    static boolean canInstall(Context ctx) {
        // Reports whether the user has allowed this app to request package installs; the answer
        // can change while the app is in the background, so callers check it each time.
        return ctx.getPackageManager().canRequestPackageInstalls();
    }

    private static void toast(Context ctx, String s) {
        Toast.makeText(ctx, s, Toast.LENGTH_LONG).show();
    }

    private static String clean(String v) {
        // Keeps only letters, digits, dots and hyphens so the version is safe in a file name, e.g.
        // "v1.2 beta/3" gives "v1.2beta3"; a null version gives "new".
        return v == null ? "new" : v.replaceAll("[^0-9A-Za-z.\\-]", "");
    }

    /**
     * Vrai si l'APK porte le même package que l'appli avec un versionCode
     * STRICTEMENT supérieur.
     */
    private static boolean valid(Context ctx, File apk) {
        try {
            // Parses the archive on disk; a null result means it is not a readable APK.
            PackageInfo info = ctx.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            if (info == null || !ctx.getPackageName().equals(info.packageName)) {
                return false;
            }
            PackageInfo cur = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            // Equal version codes are rejected, so an APK of the installed version is never
            // treated as an update.
            return info.versionCode > cur.versionCode;
        } catch (Exception e) {
            // Any failure while reading either package counts as invalid, which makes stage delete
            // the file.
            return false;
        }
    }

    /** Lance une mise à jour, ou réaffiche le dialogue si un téléchargement est en cours.
     *  Seules les URL https sont acceptées. */
    static void start(Activity a, String v, String u, String t) {
        // A null activity or a non-https URL stops here; the toast is shown only when there is an
        // activity to show it on.
        if (a == null || u == null || !u.startsWith("https://")) {
            if (a != null) {
                toast(a, a.getString(R.string.upd_failed) + "URL");
            }
            return;
        }
        // Updated before the DOWNLOADING check so a running worker reports to the newest activity;
        // in that case v, u and t are ignored.
        act = new WeakReference<>(a);
        if (state == DOWNLOADING) {
            showDialog(a);
            return;
        }
        version = v == null ? "" : v;
        url = u;
        token = t;
        errorText = "";
        percent = 0;

        // The resumed job reads the static fields again when it runs, so it uses whatever version,
        // URL and token are stored at that moment.
        if (!canInstall(a)) {
            // Permission non accordée → ouvrir le réglage, reprendre à l'onResume.
            askPermission(a, resumed -> start(resumed, version, url, token));
            return;
        }
        // Déjà téléchargé auparavant (et toujours installable) ?
        File apk = new File(dir(a), "update-" + clean(version) + ".apk");
        // Only the package and version code are checked for a reused file here; stage also
        // compares the hash before reusing one.
        if (apk.isFile() && valid(a, apk)) {
            ready = apk;
            state = READY;
            showDialog(a);
            install(a, apk);
            return;
        }
        ready = null;
        state = DOWNLOADING;
        showDialog(a);
        // The application context is given to the worker so the thread does not hold the activity.
        download(a.getApplicationContext());
    }

    /**
     * À appeler quand l'activité principale revient à l'écran : relance l'action
     * suspendue après le réglage « sources inconnues ».
     */
    static void onResume(Activity a) {
        // A dialog left on a screen destroyed since (a rotation) is let go with its views.
        if (dialog != null && dialog.getOwnerActivity().isDestroyed()) {
            // Clearing these views makes refresh return early until showDialog builds a new
            // dialog.
            dialog = null;
            msgView = null;
            bar = null;
            btnMain = btnReady = null;
        }
        // The new activity becomes the target of later progress and result callbacks.
        act = new WeakReference<>(a);
        Job job = pending;
        if (job == null) {
            return;
        }
        // Ignorer une reprise trop rapide après l'ouverture du réglage.
        if (System.currentTimeMillis() - askedAt < 800) {
            // Returning without clearing pending keeps the job for a later resume.
            return;
        }
        // Cleared before running, so a job that asks for permission again can store a fresh
        // pending job.
        pending = null;
        if (canInstall(a)) {
            job.run(a);
        } else {
            toast(a, a.getString(R.string.upd_perm_refused));
        }
    }

    /** Ouvre le réglage « sources inconnues » de l'appli, sinon les réglages de sécurité.
     */
    private static void askPermission(Activity a, Job job) {
        // Stored before opening settings so the job survives the trip to the other screen.
        pending = job;
        askedAt = System.currentTimeMillis();
        toast(a, a.getString(R.string.upd_perm_needed));
        try {
            a.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + a.getPackageName())));
        } catch (Exception e) {
            try {
                // Fallback when the per-app unknown-sources screen cannot be opened.
                a.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            } catch (Exception e2) {
                // No settings screen could be opened, so there is nothing to resume.
                pending = null;
            }
        }
    }

    private static void download(Context appCtx) {
        new Thread(() -> {
            try {
                // Snapshot of the shared fields at thread start, so the whole download uses one
                // consistent set.
                String v = version, u = url, t = token;
                // The returned string is the expected hash; shaOk checks it only when it has 64
                // characters.
                String sha = AutoUpdate.sha(appCtx, v);
                // Progress callbacks arrive on this worker thread and are posted to the UI by
                // progress.
                File apk = stage(appCtx, v, u, t, sha, Installer::progress);
                ready = apk;
                state = READY;
                percent = 100;
                Activity a = act.get();
                // If no live activity remains, the READY state and file are still kept for the
                // next dialog.
                if (a != null && !a.isFinishing()) {
                    a.runOnUiThread(() -> {
                        refresh();
                        install(a, apk);
                    });
                }
            } catch (Exception e) {
                // When the exception has no message its simple class name is appended instead,
                // e.g. "IOException".
                fail(appCtx.getString(R.string.upd_failed)
                        + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            }
        }, "pb-update").start();
    }

    /**
     * Avancement du téléchargement en pourcentage (-1 si la taille est inconnue).
     */
    interface Progress {

        /**
         * Called from the download thread, at most about once every 150 ms.
         */
        void pct(int pct);
    }

    /**
     * Returns a checked APK for version v, either reusing a matching file or downloading it
     * through a temporary .part file; any failure throws and leaves no partial or rejected file
     * behind.
     */
    static File stage(Context ctx, String v, String url, String token,
            String sha, Progress p) throws Exception {
        File d = dir(ctx);
        File apk = new File(d, "update-" + clean(v) + ".apk");
        if (apk.isFile() && valid(ctx, apk) && shaOk(apk, sha)) {
            return apk; // déjà téléchargé (et toujours valide).
        }
        // Supprimer les anciens fichiers de mise à jour.
        File[] old = d.listFiles();
        if (old != null) {
            for (File f : old) {
                if (f.getName().startsWith("update-")) {
                    f.delete();
                }
            }
        }
        File part = new File(d, "update-" + clean(v) + ".apk.part");
        HttpURLConnection c = null;
        try {
            c = open(url, token);
            // -1 when the server sends no length, which makes each progress report -1.
            long total = c.getContentLengthLong();
            try {
                try (InputStream in = c.getInputStream();
                        OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[32 * 1024];
                    long done = 0, last = 0;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (p != null && now - last > 150) {
                            // The product is computed in long to avoid overflow, e.g. 3 000 000 of
                            // 12 000 000 bytes gives 25.
                            p.pct(total > 0 ? (int) (done * 100 / total) : -1);
                            last = now;
                        }
                    }
                }
            } finally {
                // The connection is released after both streams are closed, whether or not the
                // copy succeeded.
                c.disconnect();
            }
            // Files under 1024 bytes are treated as incomplete, as is a failed rename.
            if (part.length() < 1024 || !part.renameTo(apk)) {
                throw new IOException("fichier incomplet");
            }
        } catch (Exception e) {
            // The partial file is deleted on any error before the exception is rethrown.
            part.delete();
            throw e;
        }
        // The hash is checked after renaming, so a mismatching file is deleted here.
        if (!shaOk(apk, sha)) {
            apk.delete();
            throw new IOException("SHA-256");
        }
        if (!valid(ctx, apk)) {
            apk.delete();
            throw new IOException(ctx.getString(R.string.upd_invalid));
        }
        return apk;
    }

    /** Vérifie l'empreinte SHA-256 du fichier ; sans empreinte de 64 caractères,
     *  rien n'est vérifié. */
    static boolean shaOk(File apk, String sha) {
        // A null hash or one not 64 characters long skips the check and counts as a match.
        if (sha == null || sha.length() != 64) {
            return true; // Rien à vérifier.
        }
        try (InputStream in = new FileInputStream(apk)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[32 * 1024];
            int n;
            while ((n = in.read(b)) > 0) {
                md.update(b, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte x : md.digest()) {
                // Lowercase hex; the comparison below ignores case, so an uppercase expected hash
                // also matches.
                hex.append(String.format("%02x", x));
            }
            return hex.toString().equalsIgnoreCase(sha);
        } catch (Exception e) {
            // A read or digest error counts as a mismatch.
            return false;
        }
    }

    /** Suit manuellement les redirections (4 au plus), uniquement en https et vers
     *  le même hôte, pour que le jeton « Authorization » ne parte pas ailleurs. */
    private static HttpURLConnection open(String u, String token) throws Exception {
        // Host of the first URL; every redirect must keep exactly this host.
        String host = new URL(u).getHost();
        // Four requests at most, so a fourth redirect ends the loop with "trop de redirections".
        for (int i = 0; i < 4; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            // Redirects are handled by the loop so each target can be checked before the token is
            // sent again.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Accept", MIME + ",*/*");
            if (token != null) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            int code;
            try {
                code = c.getResponseCode();
            } catch (IOException e) {
                c.disconnect();
                throw e;
            }
            // Only 200 is accepted; other 2xx codes and 304 fall into the error branch below.
            if (code == 200) {
                return c;
            }
            if (code < 300 || code >= 400) {
                c.disconnect();
                throw new IOException("HTTP " + code);
            }
            String loc = c.getHeaderField("Location");
            c.disconnect();
            if (loc == null) {
                throw new IOException("redirection");
            }
            URL next = new URL(new URL(u), loc);
            if (!"https".equals(next.getProtocol())
                    || !host.equals(next.getHost())) {
                throw new IOException("redirection refusée");
            }
            u = next.toString();
        }
        throw new IOException("trop de redirections");
    }

    /* Ouvre l'installeur Android sur l'APK téléchargé. */
    static void install(Activity a, File apk) {
        // Posted to the UI thread so the worker thread can call this method too.
        a.runOnUiThread(() -> {
            if (!canInstall(a)) {
                // Without permission the install is parked and re-run with the resumed activity.
                askPermission(a, resumed -> install(resumed, apk));
                return;
            }
            try {
                // Fichier servi par le provider de l'appli.
                Uri uri = Uri.parse("content://" + a.getPackageName()
                        + ".apkprovider/apk/" + Uri.encode(apk.getName()));
                Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, MIME);
                // Droit de lecture transmis aussi via ClipData.
                i.setClipData(ClipData.newRawUri("apk", uri));
                // Tells the installer that the APK comes from this app rather than from an unknown
                // source.
                i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                a.startActivity(i);
                // Set only after the installer activity started without throwing.
                launched = true;
            } catch (ActivityNotFoundException e) {
                toast(a, a.getString(R.string.upd_no_installer));
            } catch (Exception e) {
                toast(a, a.getString(R.string.upd_failed) + e.getMessage());
            }
        });
    }

    /**
     * Runs on the worker thread; only the refresh is posted to the UI thread.
     */
    static void progress(int pct) {
        percent = pct;
        Activity a = act.get();
        if (a != null && !a.isFinishing()) {
            a.runOnUiThread(Installer::refresh);
        }
    }

    /**
     * Stores the error first, so a dialog shown later still displays it.
     */
    private static void fail(String msg) {
        state = ERROR;
        errorText = msg;
        Activity a = act.get();
        if (a != null && !a.isFinishing()) {
            a.runOnUiThread(Installer::refresh);
        }
    }

    private static int dp(Context c, int d) {
        // Rounds to the nearest pixel, e.g. 22 dp at density 2.75 gives 60.5 + 0.5, so 61 px.
        return (int) (d * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static void showDialog(Activity a) {
        try {
            // Any earlier dialog is dismissed; errors are ignored because its window may already
            // be gone.
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(a, 22), dp(a, 8), dp(a, 22), 0);
        msgView = new TextView(a);
        msgView.setTextSize(15);
        box.addView(msgView);
        bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(a, 12);
        box.addView(bar, lp);

        dialog = new AlertDialog.Builder(a)
                .setTitle(a.getString(R.string.upd_title))
                .setView(box)
                .setPositiveButton(a.getString(R.string.upd_btn_install), null)
                .setNeutralButton(a.getString(R.string.upd_btn_downloaded), null)
                .setNegativeButton(a.getString(R.string.upd_btn_close), null)
                .create();
        // onResume checks this owner to drop dialogs left on a destroyed activity.
        dialog.setOwnerActivity(a);
        dialog.show();
        // Écouteurs posés après show() pour que les boutons ne ferment pas
        // automatiquement le dialogue.
        btnMain = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnReady = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        btnMain.setOnClickListener(v -> {
            if (state == DOWNLOADING) {
                return; // Téléchargement déjà en cours
            }
            Activity x = act.get();
            if (x != null) {
                start(x, version, url, token);
            }
        });
        btnReady.setOnClickListener(v -> {
            Activity x = act.get();
            if (x != null && ready != null && ready.isFile()) {
                install(x, ready);
            }
        });
        // Also replaced after show(), so Close dismisses only through this listener.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> dialog.dismiss());
        // Fills in the text and button states for the current state right away.
        refresh();
    }

    private static void refresh() {
        // Calls posted from the worker can arrive after the dialog was dismissed or dropped.
        if (dialog == null || !dialog.isShowing() || msgView == null) {
            return;
        }
        Activity a = act.get();
        if (a == null) {
            return;
        }

        // The version line heads every message, followed by a blank line.
        String head = a.getString(R.string.upd_version) + version + "\n\n";
        if (state == DOWNLOADING) {
            msgView.setText(head + a.getString(R.string.upd_downloading)
                    + (percent >= 0 ? " " + percent + " %" : ""));
            bar.setVisibility(View.VISIBLE);
            // A negative percent switches the bar to indeterminate; the progress value is clamped
            // at 0.
            bar.setIndeterminate(percent < 0);
            bar.setProgress(Math.max(percent, 0));
        } else {
            msgView.setText(head + (state == READY
                    ? a.getString(R.string.upd_ready)
                    : state == ERROR ? errorText : ""));
            bar.setVisibility(View.GONE);
        }
        // Main button is disabled while downloading and hidden once READY; the neutral button
        // shows only when READY and the staged file still exists.
        btnMain.setEnabled(state != DOWNLOADING);
        btnMain.setVisibility(state == READY ? View.GONE : View.VISIBLE);
        btnReady.setVisibility(state == READY && ready != null && ready.isFile()
                ? View.VISIBLE : View.GONE);
    }

    /** Action différée après octroi de la permission. */
    interface Job {

        /**
         * Receives the activity that was resumed, not the one that asked for permission.
         */
        void run(Activity a);
    }

    /**
     * Private constructor, so the class is used only through its static members.
     */
    private Installer() {
    }
}

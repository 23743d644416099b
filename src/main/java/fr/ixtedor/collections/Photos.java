/*
 * Loads photos into ImageViews by checking three places in order: an in-memory LRU keyed by photo
 * id, variant and target size, then a per-photo file under the cache directory, and only then a
 * download through Api. Work runs on a three-thread pool, and results go back to the main thread
 * through a Handler. The view's tag is set before any async work and decides whether a late result
 * still belongs to that view. The memory cache and the disk folder are shared by all callers and
 * are cleared together. compress and preview go the other way: compress shrinks an image read from
 * a content Uri to JPEG bytes, and preview scales raw bytes for display.
 */
package fr.ixtedor.collections;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Téléchargement, cache (mémoire + disque) et décodage léger des photos pour l'affichage en
 * miniature ou plein format.
 *
 * <p>Chaîne : {@link LruCache} en mémoire → fichier en cache disque → téléchargement via l'API.
 * Les bitmaps sont décodés avec {@code inSampleSize} pour ne charger en mémoire que ce qui est
 * affiché.
 */
final class Photos {

    /** Cache mémoire borné (10 Mo). */
    private static final LruCache<String, Bitmap> MEM = new LruCache<String, Bitmap>(10 * 1024 * 1024) {
        // Entries are weighed by their pixel byte count, so the bound limits memory, not entry
        // count; a 1000x1000 ARGB_8888 bitmap weighs 4,000,000, so only two such bitmaps fit.
        @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
    };

    /**
     * At most three downloads or decodes run at once; further load() calls wait in the queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /**
     * Results are posted to the main looper, the only thread allowed to touch the ImageView.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private Photos() {}

    /** Dossier de cache disque : getCacheDir()/photos. */
    private static File dir(Context ctx) {
        File d = new File(ctx.getCacheDir(), "photos");
        // The folder is recreated on every call, so writes still work after the cache directory
        // has been wiped.
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** Vide le cache mémoire et disque. */
    static void clearCache(Context ctx) {
        MEM.evictAll();
        // listFiles returns null if the folder cannot be listed, and then only memory is cleared;
        // leftover .tmp files are deleted too.
        File[] fs = dir(ctx).listFiles();
        if (fs != null) for (File f : fs) f.delete();
    }

    /**
     * Affiche une photo dans {@code into} de façon asynchrone. {@code thumb} choisit la miniature
     * ou l'original (téléchargement et fichier de cache) ; {@code reqPx} = taille cible approximative
     * du décodage (côté le plus long ciblé). L'ImageView garde une balise pour ignorer un callback
     * périmé lors du recyclage de la vue.
     */
    static void load(Context ctx, ImageView into, long photoId, boolean thumb, int reqPx) {
        // The background task keeps only the application context, so the queued work holds no
        // Activity.
        final Context app = ctx.getApplicationContext();
        // For example, photo 42 as a thumbnail at 300 px gives the key 42t300, so each decode size
        // is cached separately.
        final String key = photoId + (thumb ? "t" : "o") + reqPx;
        // The tag is set before the cache-hit early return, so a recycled view always carries its
        // latest request.
        into.setTag(key);

        Bitmap hit = MEM.get(key);
        if (hit != null) { into.setImageBitmap(hit); return; }
        // The old image is cleared so a recycled view does not show another photo while this one
        // loads.
        into.setImageDrawable(null);

        POOL.execute(() -> {
            Bitmap bmp = null;
            try {
                // The disk file depends only on id and variant, not on reqPx, so one download
                // serves every decode size.
                File f = new File(dir(app), photoId + (thumb ? "_t" : "_o") + ".img");
                // A zero-length leftover counts as missing and triggers a new download.
                if (!f.isFile() || f.length() == 0) {
                    // Téléchargement vers un fichier temporaire, puis renommage.
                    byte[] bytes = new Api(new Prefs(app)).bytes("photo",
                            "id=" + photoId + (thumb ? "&thumb=1" : ""),
                            thumb ? 2 * 1024 * 1024 : 16 * 1024 * 1024);
                    // The bytes are written under a .tmp name and then renamed, so a partial write
                    // is never read as a complete cached file.
                    File tmp = new File(f.getPath() + ".tmp");
                    try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(bytes); }
                    tmp.renameTo(f);
                }
                // An exception from the download, the write or the decode leaves bmp null, so
                // nothing is cached or shown.
                bmp = decode(f, reqPx);
            } catch (Exception ignored) {
                // Image absente / réseau KO : on laisse l'emplacement vide.
            }
            if (bmp != null) {
                MEM.put(key, bmp);
                final Bitmap result = bmp;
                // The bitmap is set only if the tag still equals this key; if the view was reused
                // meanwhile, the result stays cached but is not shown.
                UI.post(() -> { if (key.equals(into.getTag())) into.setImageBitmap(result); });
            }
        });
    }

    /** Décodage avec sous-échantillonnage (puissance de 2) sans descendre sous {@code reqPx}. */
    private static Bitmap decode(File f, int reqPx) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        // The bounds-only pass leaves outWidth at zero or below when the file is not a decodable
        // image.
        if (o.outWidth <= 0) return null;
        // The sample doubles while the halved size still reaches reqPx. For 4000x3000 and reqPx
        // 500 it goes 2, 4, 8 (4000/8 = 500) and stops because 4000/16 = 250, giving 500x375.
        int sample = 1;
        int largest = Math.max(o.outWidth, o.outHeight);
        while (largest / (sample * 2) >= reqPx) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getPath(), o2);
    }

    /**
     * Redimensionne (≤ 1920 px sur le grand côté) + ré-encode en JPEG (qualité 85), et corrige
     * l'orientation selon l'EXIF.
     */
    static byte[] compress(Context ctx, Uri uri) throws Exception {
        // 1) Dimensions sans décoder l'image.
        BitmapFactory.Options b = new BitmapFactory.Options();
        // The Uri is opened three times, once each for bounds, pixels and EXIF, because each read
        // consumes the stream.
        b.inJustDecodeBounds = true;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, b);
        }
        if (b.outWidth <= 0) throw new Exception(S.t(R.string.s_image_illisible));
        // The same doubling runs with 1920 as the target: a 4000x3000 source gets sample 2 (4000/4
        // = 1000 < 1920) and decodes at 2000x1500.
        int sample = 1, maxSide = 1920;
        int largest = Math.max(b.outWidth, b.outHeight);
        while (largest / (sample * 2) >= maxSide) sample *= 2;

        // 2) Décodage échantillonné.
        BitmapFactory.Options d = new BitmapFactory.Options();
        d.inSampleSize = sample;
        Bitmap bmp;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in, null, d);
        }
        if (bmp == null) throw new Exception(S.t(R.string.s_image_illisible));

        // 3) Rotation selon l'EXIF (les téléphones orientent la photo via métadonnées).
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            ExifInterface ex = new ExifInterface(in);
            int orient = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int deg = 0;
            // Only the three plain rotations are handled; mirrored orientations leave deg at 0.
            if (orient == ExifInterface.ORIENTATION_ROTATE_90) deg = 90;
            else if (orient == ExifInterface.ORIENTATION_ROTATE_180) deg = 180;
            else if (orient == ExifInterface.ORIENTATION_ROTATE_270) deg = 270;
            if (deg != 0) {
                Matrix m = new Matrix();
                m.postRotate(deg);
                // Rotation happens before the final resize, so the 1920 bound applies to the
                // rotated frame; width and height swap for 90 and 270.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }
        } catch (Exception ignored) {
            // EXIF absent / non géré : on garde l'orientation d'origine.
        }

        // 4) Réduction fine à 1920 px max (le sample 2^n laisse encore le cadre trop grand).
        float ratio = Math.min(1f, (float) maxSide / Math.max(bmp.getWidth(), bmp.getHeight()));
        // Continuing the example, ratio = 1920/2000 = 0.96 gives 1920x1440; the ratio is capped at
        // 1, so small images are never enlarged.
        if (ratio < 1f) {
            int tw = Math.round(bmp.getWidth() * ratio), th = Math.round(bmp.getHeight() * ratio);
            bmp = Bitmap.createScaledBitmap(bmp, tw, th, true);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is always JPEG at quality 85 whatever the source format, so any transparency
        // is lost.
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }

    /** Décode un tableau brut et le met à l'échelle (grand côté = {@code reqPx}) pour aperçu. */
    static Bitmap preview(byte[] data, int reqPx) {
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Bytes that are not a decodable image give null.
        if (b == null) return null;
        // Unlike compress, the ratio is not capped. 800x600 at reqPx 200 gives r = 0.25 and
        // 200x150, while 100x50 is enlarged to 200x100; Math.max keeps each side at least 1 px.
        float r = (float) reqPx / Math.max(b.getWidth(), b.getHeight());
        return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * r)),
                Math.max(1, Math.round(b.getHeight() * r)), true);
    }
}

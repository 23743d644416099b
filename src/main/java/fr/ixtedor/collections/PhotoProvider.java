/*
 * Serves a single cached file, objet.jpg in the app's cache directory, through a content URI under
 * AUTHORITY; URI is the link that can be handed out. openFile maps the mode string to
 * ParcelFileDescriptor flags, query reports the file name and current size, and getType always
 * answers JPEG. insert, delete and update change nothing.
 */
package fr.ixtedor.collections;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// Fournisseur de contenu : expose le JPEG du cache (objet.jpg) via un lien
// `content://`, avec un nom de fichier portant l'extension `.jpg`.
// Restreint : seul objet.jpg est servi.
public class PhotoProvider extends ContentProvider {
    static final String AUTHORITY = "fr.ixtedor.collections.photos";
    static final Uri URI = Uri.parse("content://" + AUTHORITY + "/objet.jpg");

    static File file(Context c) {
        return new File(c.getCacheDir(), "objet.jpg");
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any path other than "/objet.jpg" is refused, so no other cache file can be opened.
        if (!"/objet.jpg".equals(uri.getPath())) throw new FileNotFoundException();
        int flags = ParcelFileDescriptor.MODE_READ_ONLY;
        // Example: "r" opens read-only; "rw" opens read-write and creates the file without
        // truncating; "w" or "wt" also truncates.
        if (mode.contains("w")) {
            flags = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
            if (mode.contains("t") || "w".equals(mode)) flags |= ParcelFileDescriptor.MODE_TRUNCATE;
        }
        return ParcelFileDescriptor.open(file(getContext()), flags);
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // One row whatever the URI or projection; File.length gives 0 when the file does not exist
        // yet.
        c.addRow(new Object[]{"objet.jpg", file(getContext()).length()});
        return c;
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}

/*
 * Exposes .apk files from the installer folder to other apps as read-only content reachable by
 * URI. Both openFile and query go through file, which accepts only a bare .apk name that resolves
 * to a regular file directly inside that folder; anything else is reported as not found. Writes
 * are refused or have no effect.
 */
package fr.ixtedor.collections;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Donne un accès en lecture seule aux archives .apk du dossier de l'installeur.
 */
public final class ApkProvider extends ContentProvider {

  /** Résout une URI en fichier réel situé directement dans le dossier de l'installeur.
   *  Rien d'autre n'est servi. */
  private File file(Uri uri) throws FileNotFoundException {
    // Only the last segment names the file; a name that still contains a slash or lacks the .apk
    // ending is rejected before the disk is touched.
    String name = uri.getLastPathSegment();
    if (name == null || name.contains("/") || !name.endsWith(".apk"))
      throw new FileNotFoundException();
    try {
      File base = Installer.dir(getContext()).getCanonicalFile();
      // Le chemin canonique résout « .. » et les liens symboliques : le fichier doit
      // ensuite se trouver directement dans le dossier.
      File f = new File(base, name).getCanonicalFile();
      // Comparing the canonical parent with the canonical folder rejects subfolders and links that
      // lead elsewhere; isFile rejects directories and missing files.
      if (!f.getParentFile().equals(base) || !f.isFile())
        throw new FileNotFoundException();
      return f;
    } catch (IOException e) {
      // Any failure to resolve canonical paths is reported as a missing file.
      throw new FileNotFoundException();
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
    // Lecture seule.
    if (!"r".equals(mode)) throw new SecurityException("lecture seule");
    return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri u, String[] projection, String sel, String[] selArgs, String sort) {
    File f;
    // An unresolvable URI yields a null cursor instead of an exception.
    try { f = file(u); } catch (FileNotFoundException e) { return null; }
    if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
    MatrixCursor c = new MatrixCursor(projection);
    Object[] row = new Object[projection.length];
    for (int i = 0; i < projection.length; i++)
      row[i] = OpenableColumns.SIZE.equals(projection[i]) ? f.length() : f.getName();
    c.addRow(row);
    return c;
  }

  @Override public String getType(Uri u) { return "application/vnd.android.package-archive"; }
  @Override public boolean onCreate() { return true; }

  // Aucune écriture : insertion refusée, suppression et mise à jour sans effet.
  @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri u, String sel, String[] a) { return 0; }
  @Override public int update(Uri u, ContentValues v, String sel, String[] a) { return 0; }
}

/*
 * Serves JPEG and PDF files read-only from the app cache folder `print-photos` to other apps.
 * `openFile` and `query` both resolve the file through `file(uri)`, which checks the authority and
 * a single path segment against a strict name pattern. `query` answers the `OpenableColumns`
 * display-name and size lookups. Insert, update and delete always throw.
 */
package ca.dalvonor.widget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class PrintPhotoProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  private File file(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    // A single segment matching the pattern cannot hold a slash or "..", so lookups stay inside
    // `print-photos`. The name is 36 hex or hyphen characters, optionally prefixed by "rapport-",
    // ending in .jpg or .pdf.
    if (!"ca.dalvonor.widget.print".equals(uri.getAuthority()) ||
      uri.getPathSegments().size() != 1 || name == null ||
      !name.matches("(?:rapport-)?[0-9a-f-]{36}\\.(jpg|pdf)")) {
      throw new FileNotFoundException();
    }

    File file = new File(new File(getContext().getCacheDir(), "print-photos"), name);
    if (!file.isFile()) throw new FileNotFoundException();
    return file;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only the exact mode "r" is accepted; "rw", "w" and others fail as not found.
    if (!"r".equals(mode)) throw new FileNotFoundException("Lecture seulement");
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) {
    String name = uri.getLastPathSegment();
    // The URI is not validated here; any name not ending in .pdf reports `image/jpeg`.
    return name != null && name.endsWith(".pdf") ? "application/pdf" : "image/jpeg";
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    // An invalid or missing file yields a null cursor rather than an exception.
    try {
      File file = file(uri);
      // A null projection defaults to display name and size.
      if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] row = new Object[projection.length];
      for (int index = 0; index < projection.length; index += 1) {
        // The "rapport-" prefix picks one fixed PDF name, other PDFs another, and JPEGs an image
        // name. Size is the file length in bytes, and unknown columns get null.
        row[index] = OpenableColumns.DISPLAY_NAME.equals(projection[index])
          ? (file.getName().startsWith("rapport-") ? "Nordvale-avancement-chantier.pdf" : file.getName().endsWith(".pdf") ? "Nordvale-etiquette-QR.pdf" : "Nordvale-impression.jpg")
          : OpenableColumns.SIZE.equals(projection[index]) ? file.length() : null;
      }
      cursor.addRow(row);
      return cursor;
    } catch (FileNotFoundException failure) { return null; }
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}

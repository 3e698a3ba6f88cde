/*
 * Serves camera captures stored in an app-private directory through content URIs, so an external
 * camera app can write a photo that this app reads back. create makes an empty file with a unique
 * name and returns its URI. capture wraps that URI in a camera intent with read and write grants.
 * file maps URIs back to existing files for openFile and query. discard deletes a capture and
 * revokes its grants. insert and delete throw, and update changes nothing.
 */
package ca.dalvonor.widget;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

/** Owns native camera captures in app-private storage. */
public class CameraPhotoProvider extends ContentProvider {
    static final String AUTHORITY = "ca.dalvonor.widget.camera";
    private static final String DIRECTORY = "camera-captures";
    /**
     * The pattern matches only names that create produces, a random UUID plus ".jpg". Segments
     * such as ".." or other names in the directory cannot resolve.
     */
    private static final String NAME = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.jpg";

    @Override public boolean onCreate() { return true; }

    static Uri create(Context c) throws IOException {
        File dir = new File(c.getFilesDir(), DIRECTORY);
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("Stockage photo indisponible.");
        File f = new File(dir, UUID.randomUUID() + ".jpg");
        // createNewFile returns false when the name already exists, which throws instead of
        // reusing the file.
        if (!f.createNewFile()) throw new IOException("Création de photo impossible.");
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .appendPath(f.getName()).build();
    }

    static boolean owns(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && AUTHORITY.equals(uri.getAuthority());
    }

    /** Resolves an owned capture URI to its existing file, rejecting anything else. */
    static File file(Context c, Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The URI must carry exactly one path segment, so a nested path is refused before any file
        // is built.
        if (!owns(uri) || uri.getPathSegments().size() != 1 || name == null || !name.matches(NAME))
            throw new FileNotFoundException("Photo invalide.");
        File dir = new File(c.getFilesDir(), DIRECTORY);
        File f = new File(dir, name);
        if (!f.isFile()) throw new FileNotFoundException("Photo introuvable.");
        return f;
    }

    static Intent capture(Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Putting the URI in ClipData lets the grant flags reach the camera app, because Android
        // applies intent grants to data and ClipData URIs, not to extras.
        intent.setClipData(ClipData.newRawUri("Photo Dé/axé", uri));
        return intent;
    }

    /** Removes an abandoned capture and its per-URI camera grant. */
    static void discard(Context c, Uri uri) {
        if (!owns(uri)) return;
        try {
            // A URI that fails lookup, including a file already gone, ends in the catch and skips
            // both the delete and the revoke.
            File f = file(c, uri);
            f.delete();
            c.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {}
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // The caller's mode string is parsed as given, so a camera app opening with "w" or "rw"
        // can write the capture.
        return ParcelFileDescriptor.open(file(getContext(), uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Every URI reports JPEG, the only kind of file create makes.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        try {
            File f = file(getContext(), uri);
            // A null projection yields the display name and size. Requested columns other than
            // these two stay null in the row.
            String[] cols = projection != null ? projection
                    : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(cols);
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
                else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException e) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}

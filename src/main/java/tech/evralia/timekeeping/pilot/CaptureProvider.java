/*
 * Exposes one cached JPEG, `selfie.jpg`, under a single fixed content URI, readable only and never
 * writable through the provider. `file()` is the one path used both here and by any code that
 * writes the image. Other URIs get null from `getType` and `query` and a `FileNotFoundException`
 * from `openFile`.
 */
package tech.evralia.timekeeping.pilot;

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

public final class CaptureProvider extends ContentProvider {
    public static final Uri URI = Uri.parse(
            "content://tech.evralia.timekeeping.pilot.capture/selfie.jpg");

    /**
     * `openFile` and `query` both resolve the image through this path in the cache directory.
     */
    public static File file(Context context) {
        return new File(context.getCacheDir(), "selfie.jpg");
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        return URI.equals(uri) ? "image/jpeg" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact URI in mode "r" is served, so "w", "rw" or any other mode is refused.
        if (!URI.equals(uri) || !"r".equals(mode)) throw new FileNotFoundException("Not available");
        // Opening fails with `FileNotFoundException` when the file does not exist yet.
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] arguments, String sort) {
        if (!URI.equals(uri)) return null;
        // A null projection defaults to display name and size.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // Columns other than name and size stay null in the single row; size uses
            // `File.length`, which is 0 for a missing file.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = "selfie.jpg";
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file(getContext()).length();
        }
        cursor.addRow(row);
        return cursor;
    }

    /**
     * All changes through the provider are refused.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}

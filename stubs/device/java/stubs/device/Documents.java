package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the phone's document provider behind the system file picker (ACTION_OPEN_DOCUMENT):
 * the file the user picks is handed to the app as a content Uri whose name, size and bytes it can
 * read, and nothing else.
 */
public final class Documents extends ContentProvider {
  private static final String AUTHORITY = "stubs.device.documents";

  /**
   * The Uri the picker returns for the file, with this provider registered to answer it. Its bytes
   * come through the resolver's stream (a provider's file descriptor can't be closed on this JVM).
   */
  static Uri pick(Path file) {
    Robolectric.setupContentProvider(Documents.class, AUTHORITY);
    Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.toAbsolutePath().toString()).build();
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
      try { return Files.newInputStream(file); } catch (java.io.IOException e) { throw new UncheckedIOException(e); }
    });
    return uri;
  }

  @Override public boolean onCreate() { return true; }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    File file = new File(uri.getPath());
    MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    cursor.addRow(new Object[] {file.getName(), file.length()});
    return cursor;
  }

  @Override public String getType(Uri uri) { return null; }

  @Override public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

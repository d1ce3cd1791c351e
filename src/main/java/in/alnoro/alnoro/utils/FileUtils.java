package in.alnoro.alnoro.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static String TAG = "FileUtils";

    /**
     * Turns a picked image's URI into a file path. A file URI gives its own path; a content URI
     * gives the provider's _data column, or, when the provider has none, a copy of its stream
     * in the cache dir. Returns null when the content cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column >= 0 && cursor.moveToFirst() && cursor.getString(column) != null) {
                    return cursor.getString(column);
                }
            } finally {
                cursor.close();
            }
        }
        try {
            File copy = File.createTempFile("picked", ".img", context.getCacheDir());
            InputStream in = resolver.openInputStream(uri);
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            return copy.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Unable to copy " + uri + ": " + e.getMessage());
            return null;
        }
    }
}

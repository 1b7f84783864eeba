/*
 * Exposes APK files stored under the cache's native-apk-updates directory through a read-only
 * content provider. Every request resolves its URI through file, which accepts only a single path
 * segment of 64 lowercase hex characters plus .apk that names an existing regular file. openFile
 * and query build on that check, and insert, update and delete always throw.
 */
package com.galvavia.post.shell;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkFileProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The pattern admits no slash and no dot except the suffix's, so the resolved file always
        // sits directly in the updates directory; anything else reads as not found.
        if (uri.getPathSegments().size() != 1 || name == null
                || !name.matches("[a-f0-9]{64}\\.apk")) {
            throw new FileNotFoundException();
        }
        File file = new File(new File(getContext().getCacheDir(),
                "native-apk-updates"), name);
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override public ParcelFileDescriptor openFile(
            Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode r is served; w, rw or rt are refused with FileNotFoundException.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(
                file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection,
                                  String selection, String[] args,
                                  String sort) {
        try {
            File file = file(uri);
            // A null projection defaults to display name and size; any other requested column
            // stays null in the single row.
            if (projection == null) {
                projection = new String[]{
                        OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                    // Every file gets the same fixed display name, whatever its stored name.
                    row[i] = "\u5ba2\u542fAI.apk";
                } else if (OpenableColumns.SIZE.equals(projection[i])) {
                    row[i] = file.length();
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ignored) {
            // A bad URI or a missing file yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values,
                                String where, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException();
    }
}

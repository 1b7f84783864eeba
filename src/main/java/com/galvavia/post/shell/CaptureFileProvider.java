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

/**
 * Provider at content://&lt;package&gt;.capture/ for camera captures in the cache subdirectory
 * camera-captures. The WebView's file chooser reads them; the system camera app writes the file
 * MainActivity created for it. Only existing files are served. Insert, update and delete always
 * throw.
 */
public final class CaptureFileProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Requires exactly one path segment made of 32 lowercase hex characters plus .mp4 or
        // .jpg, the names MainActivity and CloneCaptureActivity give. Such a name cannot hold a
        // separator or "..", so lookups stay inside the capture directory.
        if (uri.getPathSegments().size() != 1 || name == null
                || !name.matches("[a-f0-9]{32}\\.(mp4|jpg)")) {
            throw new FileNotFoundException();
        }
        File file = new File(new File(getContext().getCacheDir(),
                "camera-captures"), name);
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null) return null;
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".jpg")) return "image/jpeg";
        return null;
    }

    @Override public ParcelFileDescriptor openFile(
            Uri uri, String mode) throws FileNotFoundException {
        // Any mode ParcelFileDescriptor understands ("r", "w", "wt", "rw", ...); writes go to the
        // file that already exists.
        int flags;
        try {
            flags = ParcelFileDescriptor.parseMode(mode);
        } catch (IllegalArgumentException invalid) {
            throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(file(uri), flags);
    }

    @Override public Cursor query(Uri uri, String[] projection,
                                  String selection, String[] args,
                                  String sort) {
        try {
            File file = file(uri);
            // A null projection returns both display name and size.
            if (projection == null) {
                projection = new String[]{
                        OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            // Requested columns other than name and size stay in the cursor with a null value.
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                    row[i] = file.getName();
                } else if (OpenableColumns.SIZE.equals(projection[i])) {
                    row[i] = file.length();
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ignored) {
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

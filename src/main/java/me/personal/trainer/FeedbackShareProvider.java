/*
 * Serves cached text snapshots to other apps through read-only content URIs. getType, query and
 * openFile all go through resolve, so a URI that fails its checks is rejected the same way by each
 * of them. insert, update and delete always throw.
 */
package me.personal.trainer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Read-only provider that serves feedback text snapshots from the cache directory under one
 * content authority. UpdateFileProvider serves its files the same way through its own resolve.
 */
public class FeedbackShareProvider extends ContentProvider {
    File resolve(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (getContext() == null || !"content".equals(uri.getScheme())
                || !(getContext().getPackageName() + ".feedback").equals(uri.getAuthority())
                || segments.size() != 3 || !"feedback".equals(segments.get(0))
                || !segments.get(1).matches("[a-f0-9]{32}")
                || !segments.get(2).matches("svoy-trener-feedback-[0-9]{4}-[0-9]{2}-[0-9]{2}\\.txt")) {
            throw new FileNotFoundException("Unknown feedback file");
        }
        File directory = new File(getContext().getCacheDir(), "feedback-share");
        File file = new File(directory, segments.get(1) + ".txt");
        // A well-formed URI whose file is no longer in the cache fails here, with a message
        // distinct from the shape check.
        if (!file.isFile()) {
            throw new FileNotFoundException("Feedback file is no longer available");
        }
        return file;
    }

    @Override public String getType(Uri uri) {
        try {
            resolve(uri);
            return "text/plain";
        } catch (FileNotFoundException exception) {
            // This override cannot declare the checked exception, so unknown URIs surface as
            // IllegalArgumentException.
            throw new IllegalArgumentException("Unknown feedback file");
        }
    }

    @Override public Cursor query(Uri uri, String[] requested, String selection, String[] args, String order) {
        try {
            File file = resolve(uri);
            // A null projection means the two openable columns, display name then size.
            String[] columns = requested == null ? new String[] {
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE
            } : requested;
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            Object[] row = new Object[columns.length];
            // Requested columns other than these two stay null in the single row.
            for (int index = 0; index < columns.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) row[index] = uri.getLastPathSegment();
                else if (OpenableColumns.SIZE.equals(columns[index])) row[index] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException exception) {
            throw new IllegalArgumentException("Unknown feedback file");
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused, including "w" and "rw".
        if (!"r".equals(mode)) throw new FileNotFoundException("Feedback snapshots are read only");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override public boolean onCreate() { return true; }
}

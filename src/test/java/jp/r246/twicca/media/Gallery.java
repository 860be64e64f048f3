/*
 * Rows live in a static map from id to a pair of file and MIME type, with ids counting up from 1.
 * add stores a row and returns EXTERNAL_CONTENT_URI with the new id appended. query, getType,
 * openFile and delete all find their row by the id at the end of the URI they are given.
 */
package jp.r246.twicca.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the device's media store (authority "media"), which Robolectric does not host:
 * rows are files in a temporary folder with their type; the app reads, inserts and deletes them.
 */
public class Gallery extends ContentProvider {
    /**
     * Each value holds the File at index 0 and its MIME type string at index 1.
     */
    private static final Map<Long, Object[]> rows = new HashMap<>();
    private static long next = 1;

    /** Puts a file into the gallery as the camera or a download would; returns its content URI. */
    public static Uri add(File file, String type) {
        rows.put(next, new Object[] {file, type});
        // The first call stores id 1, returns a URI ending in "/1" and leaves next at 2.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, next++);
    }

    private static Object[] row(Uri uri) {
        // Only the trailing id is used, so any URI that ends in a stored id finds that row.
        return rows.get(ContentUris.parseId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        Object[] row = row(uri);
        // With no projection, the cursor offers these five columns.
        String[] columns = projection != null ? projection : new String[] {"_id", "_size", "_data", "mime_type", "orientation"};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (row != null) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                File f = (File) row[0];
                // Each column takes its value from the row: _size is the file's length, _data its
                // path, mime_type the stored type and _id the id from the URI. Any other column,
                // such as orientation, is 0. An unknown id returns a cursor with no rows.
                values[i] = columns[i].equals("_size") ? f.length() : columns[i].equals("_data") ? f.getPath()
                        : columns[i].equals("mime_type") ? row[1] : columns[i].equals("_id") ? ContentUris.parseId(uri) : 0;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Object[] row = row(uri);
        return row == null ? null : (String) row[1];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            // The target URI is ignored: a new empty temp file is stored with the "mime_type"
            // value, and an IOException yields null.
            return add(File.createTempFile("gallery", ".img"), values.getAsString("mime_type"));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The result is the number of rows removed, 1 or 0; the file itself stays on disk.
        return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // No row is ever changed.
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Object[] row = row(uri);
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The mode string, such as "r", is turned into the open flags for the stored file.
        return ParcelFileDescriptor.open((File) row[0], ParcelFileDescriptor.parseMode(mode));
    }
}

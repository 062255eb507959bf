package com.cynorix.isd.uno_next.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the phone's document picker and storage: the provider behind the documents that
 * the picker hands the app, where content://picked/NAME is the file NAME in the app's files dir.
 */
public class PickedDocuments extends ContentProvider {
    public static final String AUTHORITY = "picked";

    /** The file behind a content://picked/NAME document. */
    public static File file(Uri uri) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), uri.getLastPathSegment());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
            row[i] = OpenableColumns.SIZE.equals(columns[i]) ? file(uri).length() : file(uri).getName();
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

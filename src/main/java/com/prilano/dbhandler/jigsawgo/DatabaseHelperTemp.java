/*
 * Snapshots the progress database file into a second file, progress_temp, before an upgrade
 * replaces it, and opens or removes that snapshot afterwards. Info calls createTempDb before
 * DatabaseHelper copies the new asset. DbCreateService reads the snapshot through this helper, and
 * deleteTempDb runs once the merge ends. DatabaseHelper also renames the snapshot back when the
 * asset copy fails.
 */
package com.prilano.dbhandler.jigsawgo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelperTemp extends SQLiteOpenHelper {

    Context mContext = null;

    DatabaseHelperTemp(Context context) {
        super(context, InfoMetaData.DATABASE_NAME_TEMP, null, InfoMetaData.DATABASE_VERSION);
        mContext = context;
    }

    /**
     * The schema hooks are empty, so opening progress_temp never creates or changes tables; the
     * file is expected to hold the copied tables already.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void createTempDb(final Context context) throws Throwable {
        final String from = context.getDatabasePath(InfoMetaData.DATABASE_NAME).getPath();
        final String to = context.getDatabasePath(InfoMetaData.DATABASE_NAME_TEMP).getPath();

        File fileFrom = new File(from);
        File fileTo = new File(to);
        // With no progress file there is nothing to snapshot, and no temp file is made.
        if (fileFrom.exists()) {
            copy(fileFrom, fileTo);
        }
    }

    public static void deleteTempDb(final Context context) {
        final String to = context.getDatabasePath(InfoMetaData.DATABASE_NAME_TEMP).getPath();
        File fileTo = new File(to);
        if (fileTo.exists()) {
            fileTo.delete();
        }
    }

    /**
     * FileOutputStream truncates the destination, so an earlier snapshot is overwritten rather
     * than appended to. The loop copies 4096-byte chunks until read returns 0 or less.
     */
    public static void copy(final File source, final File destination) throws IOException {
        final InputStream input = new FileInputStream(source);
        try {
            final OutputStream output = new FileOutputStream(destination);
            try {
                final byte[] buffer = new byte[4096];

                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
            } finally {
                // Flush and close run in finally, so the output handle is released even when a
                // read or write throws.
                output.flush();
                output.close();
            }
        } finally {
            input.close();
        }
    }
}

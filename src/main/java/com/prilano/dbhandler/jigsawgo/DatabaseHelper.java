package com.prilano.dbhandler.jigsawgo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the prebuilt "progress" database that is copied from assets. The installed asset version
 * is kept in shared preferences, not in SQLite's own version tracking, so onCreate and onUpgrade
 * stay empty.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    Context mContext = null;

    private SharedPreferences preferences;

    DatabaseHelper(Context context) {
        super(context, InfoMetaData.DATABASE_NAME, null, InfoMetaData.DATABASE_VERSION);
        mContext = context;
        preferences = context.getSharedPreferences(context.getPackageName() + ".database_versions", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns 0 when no asset database has been installed yet. installOrUpdateIfNecessary treats 0
     * as a fresh install.
     */
    public int getInstalledDatabaseVersion() {
        return preferences.getInt(InfoMetaData.DATABASE_NAME, 0);
    }

    public boolean hasPendingUpdate() {
        return preferences.getBoolean("has_pending_update", false);
    }

    public void setPendingUpdate(boolean hasPendingUpdate) {
        preferences.edit().putBoolean("has_pending_update", hasPendingUpdate).apply();
    }


    public void writeDatabaseVersionInPreferences() {
        preferences.edit().putInt(InfoMetaData.DATABASE_NAME, InfoMetaData.DATABASE_VERSION).apply();
    }

    private void installDatabaseFromAssets(final Context context) throws Throwable {
        final InputStream inputStream = context.getAssets().open("db/" + InfoMetaData.DATABASE_NAME);
        try {
            final String outFileName = context.getDatabasePath(InfoMetaData.DATABASE_NAME).getPath();
            final File databaseFile = new File(outFileName);
            final File databaseDirectory = databaseFile.getParentFile();
            databaseDirectory.mkdirs();
            final OutputStream output = new FileOutputStream(outFileName);
            try {
                final byte[] buffer = new byte[4096];
                int length;

                while ((length = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                }

                output.flush();
            } finally {
                output.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * The asset is copied only when the stored version is below DATABASE_VERSION, and an existing
     * older file is deleted first. The version is written only after the copy finishes, so a
     * failed copy is tried again on the next call. When the copy of an upgrade fails, the old file
     * is put back from the snapshot that Info took, so its saved progress stays. Returns false when
     * the copy failed.
     */
    public synchronized boolean installOrUpdateIfNecessary() {
        if (getInstalledDatabaseVersion() < InfoMetaData.DATABASE_VERSION) {
            if (getInstalledDatabaseVersion() != 0) {
                mContext.deleteDatabase(InfoMetaData.DATABASE_NAME);
            }
            try {
                installDatabaseFromAssets(mContext);
                writeDatabaseVersionInPreferences();
            } catch (Throwable e) {
                e.printStackTrace();
                if (getInstalledDatabaseVersion() != 0) {
                    mContext.deleteDatabase(InfoMetaData.DATABASE_NAME);
                    mContext.getDatabasePath(InfoMetaData.DATABASE_NAME_TEMP).renameTo(mContext.getDatabasePath(InfoMetaData.DATABASE_NAME));
                }
                return false;
            }
        }
        return true;
    }
}

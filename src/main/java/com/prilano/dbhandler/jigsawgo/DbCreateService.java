/*
 * Runs as an AsyncTask after Info has installed the new asset database, and merges progress rows
 * from the progress_temp snapshot into it. doInBackground opens both files, matches rows on
 * category and image number, and updates or inserts them in one transaction on the new database.
 * onPostExecute runs afterwards on the main thread, deletes the snapshot, clears Info.UPDATING_DB
 * and sends the native message.
 */
package com.prilano.dbhandler.jigsawgo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.prilano.nativeplugin.NativePluginHelper;

public class DbCreateService extends AsyncTask<Context, Void, Object[]> {

    // Copies saved progress from the temporary copy of the old database into the newly installed one.
    @Override
    protected Object[] doInBackground(Context... params) {
        Context context = params[0];
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        DatabaseHelperTemp databaseHelperTemp = new DatabaseHelperTemp(context);
        // Both databases stay open for the whole merge and are closed only after the transaction
        // ends.
        SQLiteDatabase targetDb = databaseHelper.getWritableDatabase();
        SQLiteDatabase sourceDb = databaseHelperTemp.getReadableDatabase();

        Cursor cursor;
        // Nothing in the code sets this flag to true, so merged rows get 0 in both locked and
        // collection_nr.
        boolean shouldLockCategories = false;

        // Cursor indexes follow this projection: 1 was_completed, 2 placed, 3 width, 4 height, 5
        // categ_number, 6 image_number. Rows are taken when they have some progress or belong to
        // category 0.
        cursor = sourceDb.query(InfoMetaData.DATABASE_NAME,
                new String[]{"_id", "was_completed", "placed", "width", "height", "categ_number", "image_number"}, "was_completed > ? OR placed > ? OR categ_number == ? ",
                new String[]{"0", "0", "0"}, null, null, null);

        // All updates and inserts commit together at setTransactionSuccessful and endTransaction,
        // rather than once per row.
        targetDb.beginTransaction();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int completed = cursor.getInt(1);
                    int placed = cursor.getInt(2);
                    int categoryNumber = cursor.getInt(5);
                    int imageNumber = cursor.getInt(6);

                    if (completed > 0 || placed > 0 || categoryNumber == 0) {
                        ContentValues values = new ContentValues();
                        values.put(InfoMetaData.StageTableMetaData.WAS_COMPLETED, completed);
                        values.put(InfoMetaData.StageTableMetaData.PLACED, placed);
                        values.put(InfoMetaData.StageTableMetaData.LOCKED, shouldLockCategories ? 1 : 0);
                        values.put(InfoMetaData.StageTableMetaData.WIDTH, cursor.getInt(3));
                        values.put(InfoMetaData.StageTableMetaData.HEIGHT, cursor.getInt(4));

                        // The match is on category and image number, not _id, because ids in the
                        // new asset can differ from the old file. Example: an old row with categ
                        // 2, image 5 and was_completed 1 updates the new row for 2/5.
                        int rows = targetDb.update(InfoMetaData.DATABASE_NAME, values, "categ_number = ? AND image_number = ? ", new String[]{"" + categoryNumber, "" + imageNumber});
                        if (rows > 0) {
                            // In a do-while, continue jumps to the moveToNext check, so a row that
                            // was updated is never inserted as well.
                            continue;
                        }

                        // Only when the new asset has no matching row are the key columns added
                        // and the row inserted.
                        values.put(InfoMetaData.StageTableMetaData.CATEGORY_NUMBER, categoryNumber);
                        values.put(InfoMetaData.StageTableMetaData.IMAGE_NUMBER, imageNumber);
                        values.put(InfoMetaData.StageTableMetaData.COLLECTION_NR, shouldLockCategories ? 1 : 0);
                        targetDb.insert(InfoMetaData.DATABASE_NAME, InfoMetaData.StageTableMetaData._ID, values);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        targetDb.setTransactionSuccessful();
        targetDb.endTransaction();
        sourceDb.close();
        targetDb.close();
        // The context is passed through the result, because onPostExecute needs it to delete the
        // snapshot.
        return new Object[]{context, true};
    }

    @Override
    protected void onPostExecute(Object[] result) {
        Context context = (Context) result[0];
        // The temp file is removed and UPDATING_DB reset only after the merge has run. "DbUpdate"
        // is sent with "true" whatever result[1] holds.
        DatabaseHelperTemp.deleteTempDb(context);
        Info.UPDATING_DB = false;
        NativePluginHelper.sendMessage("DbUpdate", "true");

        super.onPostExecute(result);
    }
}

/*
 * Exposes the progress table through a ContentProvider and installs or upgrades the database file
 * when the provider is created. onCreate compares the stored version with
 * InfoMetaData.DATABASE_VERSION. On an upgrade it snapshots the old file, lets DatabaseHelper copy
 * in the new asset, and starts DbCreateService to merge progress back. query, insert, bulkInsert,
 * update and delete send each URI through sUriMatcher and share a single DatabaseHelper. Each
 * write calls notifyChange, which refreshes any cursor that query registered on the same URI.
 */
package com.prilano.dbhandler.jigsawgo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class Info extends ContentProvider {

    /**
     * Set when an upgrade merge is started; DbCreateService resets it when the merge ends.
     */
    public static boolean UPDATING_DB = false;

	/**
	 * Created in onCreate; every query and write opens its database through this helper.
	 */
	private DatabaseHelper mOpenHelper;

	/**
	 * Maps each public column name to itself; query installs it on the builder, so requested
	 * columns are resolved through these entries.
	 */
	private static HashMap<String, String> sInfoDataProjectionMap;

	private static final int INCOMING_STAGE_COLLECTION_URI_INDICATOR = 1;

	private static final int INCOMING_SINGLE_STAGE_URI_INDICATOR = 2;

    private static final int INCOMING_COLLECTION_GROUP = 3;

	static {
		sInfoDataProjectionMap = new HashMap<String, String>();
		sInfoDataProjectionMap.put(InfoMetaData.StageTableMetaData._ID,
				InfoMetaData.StageTableMetaData._ID);
		sInfoDataProjectionMap.put(
				InfoMetaData.StageTableMetaData.CATEGORY_NUMBER,
				InfoMetaData.StageTableMetaData.CATEGORY_NUMBER);
        sInfoDataProjectionMap.put(
                InfoMetaData.StageTableMetaData.COLLECTION_NR,
                InfoMetaData.StageTableMetaData.COLLECTION_NR);
		sInfoDataProjectionMap.put(
				InfoMetaData.StageTableMetaData.IMAGE_NUMBER,
				InfoMetaData.StageTableMetaData.IMAGE_NUMBER);
		sInfoDataProjectionMap.put(
				InfoMetaData.StageTableMetaData.WAS_COMPLETED,
				InfoMetaData.StageTableMetaData.WAS_COMPLETED);
		sInfoDataProjectionMap.put(
                InfoMetaData.StageTableMetaData.PLACED,
                InfoMetaData.StageTableMetaData.PLACED);
        sInfoDataProjectionMap.put(
                InfoMetaData.StageTableMetaData.WIDTH,
                InfoMetaData.StageTableMetaData.WIDTH);
        sInfoDataProjectionMap.put(
                InfoMetaData.StageTableMetaData.HEIGHT,
                InfoMetaData.StageTableMetaData.HEIGHT);
        sInfoDataProjectionMap.put(
                InfoMetaData.StageTableMetaData.ORDER_ID,
                InfoMetaData.StageTableMetaData.ORDER_ID);
        sInfoDataProjectionMap.put(
                InfoMetaData.StageTableMetaData.LOCKED,
                InfoMetaData.StageTableMetaData.LOCKED);
	}

	private static final UriMatcher sUriMatcher;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The "/#" pattern matches only a numeric segment, so path segment 1 in the single-row
		// branches is always digits.
		sUriMatcher.addURI(InfoMetaData.AUTHORITY,
				InfoMetaData.DATABASE_NAME, INCOMING_STAGE_COLLECTION_URI_INDICATOR);
		sUriMatcher.addURI(InfoMetaData.AUTHORITY,
				InfoMetaData.DATABASE_NAME + "/#", INCOMING_SINGLE_STAGE_URI_INDICATOR);
        sUriMatcher.addURI(InfoMetaData.AUTHORITY,
                "collections", INCOMING_COLLECTION_GROUP);
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());

        // A nonzero version below the current one means an older file is installed, so its
        // progress must be carried over. A version of 0 means a first install, and an equal
        // version needs nothing.
        if (mOpenHelper.getInstalledDatabaseVersion() < InfoMetaData.DATABASE_VERSION && mOpenHelper.getInstalledDatabaseVersion() != 0) {
            try {
                // The snapshot has to exist before installOrUpdateIfNecessary deletes the old
                // file; the merge and the rollback both read it.
                DatabaseHelperTemp.createTempDb(getContext());
                // The merge starts only when the new asset was copied; on failure DatabaseHelper
                // has already put the snapshot back.
                if (mOpenHelper.installOrUpdateIfNecessary()) {
                    UPDATING_DB = true;

                    new DbCreateService().execute(getContext());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        else{
            // Either copies the asset on a first install or, when the version is already current,
            // does nothing.
            mOpenHelper.installOrUpdateIfNecessary();
        }
		// Returns true even when installation failed; the failure is only printed.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
        // An empty sortOrder becomes null, so the default order below applies to it as well.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = null;
        }

        // A first projection entry of "_count" or "max_order_id" switches to an aggregate query.
        // It ignores the rest of the projection, sortOrder, and the row id in a single-row URI, so
        // only selection filters it.
        if (projection != null && projection.length > 0 && ("_count".equals(projection[0]) || "max_order_id".equals(projection[0]))) {
            switch (sUriMatcher.match(uri)) {
                case INCOMING_STAGE_COLLECTION_URI_INDICATOR:
                case INCOMING_SINGLE_STAGE_URI_INDICATOR:
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            SQLiteQueryBuilder aggregateQueryBuilder = new SQLiteQueryBuilder();
            aggregateQueryBuilder.setTables(InfoMetaData.StageTableMetaData.TABLE_NAME);
            aggregateQueryBuilder.setStrict(true);

            // Returns one row whose column is named max_order_id, matching
            // InfoMetaData.StageTableMetaData.MAX_ORDER_ID; otherwise one row named _count.
            if ("max_order_id".equals(projection[0])) {
                return aggregateQueryBuilder.query(db, new String[]{"MAX (order_id) AS max_order_id"}, selection,
                        selectionArgs, null, null, null);
            }
            else {
                return aggregateQueryBuilder.query(db, new String[]{"COUNT (_id) AS _count"}, selection,
                        selectionArgs, null, null, null);
            }

        }
		SQLiteQueryBuilder stageQueryBuilder = new SQLiteQueryBuilder();
		stageQueryBuilder.setStrict(true);
		String groupBy = null;

		switch (sUriMatcher.match(uri)) {
		case INCOMING_STAGE_COLLECTION_URI_INDICATOR:
            if (sortOrder == null) {
                sortOrder = InfoMetaData.StageTableMetaData.DEFAULT_SORT_ORDER;
            }
			stageQueryBuilder
					.setTables(InfoMetaData.StageTableMetaData.TABLE_NAME);
			stageQueryBuilder.setProjectionMap(sInfoDataProjectionMap);
			break;
		case INCOMING_SINGLE_STAGE_URI_INDICATOR:
            if (sortOrder == null) {
                sortOrder = InfoMetaData.StageTableMetaData.DEFAULT_SORT_ORDER;
            }
			stageQueryBuilder
					.setTables(InfoMetaData.StageTableMetaData.TABLE_NAME);
			stageQueryBuilder.setProjectionMap(sInfoDataProjectionMap);
			stageQueryBuilder.appendWhere(InfoMetaData.StageTableMetaData._ID
					+ "=" + uri.getPathSegments().get(1));
			break;
            case INCOMING_COLLECTION_GROUP:
                if (sortOrder == null) {
                    sortOrder = InfoMetaData.StageTableMetaData.DEFAULT_SORT_ORDER;
                }
                stageQueryBuilder
                        .setTables(InfoMetaData.StageTableMetaData.TABLE_NAME);
                stageQueryBuilder.setProjectionMap(sInfoDataProjectionMap);
                // The collections URI groups the rows by collection_nr.
                groupBy = InfoMetaData.StageTableMetaData.COLLECTION_NR;
                break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = stageQueryBuilder.query(db, projection, selection,
				selectionArgs, groupBy, null, sortOrder);

		// Ties the cursor to this URI, so the notifyChange calls in the write methods reach
		// observers of this cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// The collections URI has no MIME type here and falls through to the exception.
		switch (sUriMatcher.match(uri)) {
		case INCOMING_STAGE_COLLECTION_URI_INDICATOR:
			return InfoMetaData.StageTableMetaData.CONTENT_TYPE;
		case INCOMING_SINGLE_STAGE_URI_INDICATOR:
			return InfoMetaData.StageTableMetaData.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] initialValues) {
        if(initialValues == null)return 0;
        int count = 0;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Only the collection URI inserts; any other URI returns 0.
        switch (sUriMatcher.match(uri)) {
            case INCOMING_STAGE_COLLECTION_URI_INDICATOR:
                db.beginTransaction();
                for(ContentValues stage : initialValues) {
                    // SQLiteDatabase.insert returns -1 on failure, so count holds only rows that
                    // were really written. Three values with one rejected return 2.
                    if (db.insert(InfoMetaData.StageTableMetaData.TABLE_NAME,
                            InfoMetaData.StageTableMetaData._ID, stage) > 0)
                        count++;
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                // A single notification is sent for the whole batch, after the transaction
                // commits.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }

        return count;
	}

    @Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		if (initialValues != null) {
			// Works on a copy, so the caller's ContentValues is not changed; a null argument
			// inserts a row of defaults.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
		case INCOMING_STAGE_COLLECTION_URI_INDICATOR:
			long rowID = db.insert(InfoMetaData.StageTableMetaData.TABLE_NAME,
					InfoMetaData.StageTableMetaData._ID, values);
			// On success the returned URI is CONTENT_URI plus the new row id, and that URI is also
			// the one notified.
			if (rowID > 0) {
				Uri stageUri = ContentUris.withAppendedId(
						InfoMetaData.StageTableMetaData.CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(stageUri, null);
				return stageUri;
			}
			break;
		}
		// Reached for any URI other than the collection URI, and when insert returned -1.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		String finalWhere;
		switch (sUriMatcher.match(uri)) {
		case INCOMING_STAGE_COLLECTION_URI_INDICATOR:
			count = db.delete(InfoMetaData.StageTableMetaData.TABLE_NAME,
					where, whereArgs);
			break;
		case INCOMING_SINGLE_STAGE_URI_INDICATOR:

			// The id from the path is always applied. A caller's where is ANDed in parentheses, so
			// "_id=7" with "placed > 0" becomes "_id=7 AND (placed > 0)".
			finalWhere = InfoMetaData.StageTableMetaData._ID + "="
					+ uri.getPathSegments().get(1);

			if (!TextUtils.isEmpty(where)) {
				finalWhere = finalWhere + " AND (" + where + ")";
			}

			count = db.delete(InfoMetaData.StageTableMetaData.TABLE_NAME,
					finalWhere, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Sent even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		SQLiteDatabase writableDatabase = mOpenHelper.getWritableDatabase();
        int count;
		String finalWhere;
		switch (sUriMatcher.match(uri)) {
		case INCOMING_STAGE_COLLECTION_URI_INDICATOR:
            count = writableDatabase.update(InfoMetaData.StageTableMetaData.TABLE_NAME, values,
					where, whereArgs);
			break;
		case INCOMING_SINGLE_STAGE_URI_INDICATOR:
			// Built like the delete case: the path id is ANDed with the caller's where, and
			// whereArgs bind only that where part.
			finalWhere = InfoMetaData.StageTableMetaData._ID + "="
					+ uri.getPathSegments().get(1);
			if (!TextUtils.isEmpty(where)) {
				finalWhere = finalWhere + " AND (" + where + ")";
			}
            count = writableDatabase.update(InfoMetaData.StageTableMetaData.TABLE_NAME, values,
					finalWhere, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}

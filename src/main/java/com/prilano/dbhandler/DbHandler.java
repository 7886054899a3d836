/*
 * Static helpers that read and write puzzle progress rows through the app's content provider, one
 * row per image with chapter (categ_number), collection, order, lock, completion, placed and size
 * columns. Each call builds a selection string with "?" placeholders and a matching argument
 * array, so each method keeps those two in the same order. Methods that return a Cursor hand it
 * back already moved to its first row, or return null when nothing matched; the caller then owns
 * and must close it. Update and delete calls discard any Throwable, and QueryLevelsToUnlock writes
 * through UnlockLevel and CheckUpdateDb.
 */
package com.prilano.dbhandler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.prilano.dbhandler.jigsawgo.Info;
import com.prilano.dbhandler.jigsawgo.InfoMetaData.StageTableMetaData;

public class DbHandler {
	
	public static final int IMPORTED_CHAPTER_ID = 0;
	public static final int DAILY_CHAPTER_ID = 1;
	/**
	 * QuerySuggestionsExclude uses this value as the categ_number filter for premium suggestions.
	 */
	public static final int COLLECTIONS_CHAPTER_ID = 20;
	
	public static final int HIDDEN_COLLECTION_ID = 2;
	
	public  static final int UNLOCKED_PREMIUM_COLLECTION = 1;
	
	/**
	 * Projection shared by most queries; its order fixes column indexes, so index 0 is _id, which
	 * PackCursor and QueryLevelsToUnlock rely on.
	 */
	static final String[] allCursorCols = {  "_id",
											  "categ_number",
											  "image_number",
											  "order_id",
											  "locked",
											  "was_completed",
											  "placed",
											  "width",
											  "height",
											  "collection_nr",
											  };
	
	/**
	 * Logs every row of the stage table, one line per row, as comma-separated integers built by
	 * PackCursor.
	 */
	public static void PrintDb(Context ctx) {
		Cursor c = ctx.getContentResolver().query(StageTableMetaData.CONTENT_URI, allCursorCols, null, null, null);
		if (c != null) {
			while (c.moveToNext())
				Log.i("jigsaw", PackCursor(c, allCursorCols.length));
			c.close();
		}
	}
	
	public static void CheckUpdateDbCompleted(Context ctx, int levelNr, int placed, int completed)  {
		ContentValues cv = new ContentValues();
		cv.put("placed",placed);
		cv.put("was_completed",completed);
		CheckUpdateDb(ctx,levelNr,cv);
	}
	
	public static void CheckUpdateDbSize(Context ctx, int levelNr, int width , int height,int placed, int completed)  {
		ContentValues cv = new ContentValues();
		cv.put("width",width);
		cv.put("height",height);
		cv.put("placed",placed);
		cv.put("was_completed",completed);
		CheckUpdateDb(ctx,levelNr,cv);
	}
	/**
	 * Only reads the shared static flag held in Info; nothing in this class sets it.
	 */
	public static boolean IsUpdatingDb() {
		return Info.UPDATING_DB;
	}
	
	
	public static void CheckUpdateDbPlaced(Context ctx, int levelNr, int placed ) {
		ContentValues cv = new ContentValues();

		cv.put("placed",placed );
		CheckUpdateDb(ctx, levelNr,cv);
	
	}
	/**
	 * Writes only the columns present in cv, to the row whose _id equals levelNr; any Throwable is
	 * discarded, so the caller learns nothing about how many rows changed.
	 */
	public static void CheckUpdateDb(Context ctx, int levelNr, ContentValues cv) {
		try{
			ctx.getContentResolver().update(StageTableMetaData.CONTENT_URI, 
					cv,
					"_id=?",
					new String[] { levelNr +"" } );
		} catch(Throwable t) {}
								
	}
	/**
	 * Same as CheckUpdateDb but matches every row with the given collection_nr, so one call can
	 * change many levels at once.
	 */
	public static void CheckUpdateCollectionDb(Context ctx,  int collectionNr,  ContentValues cv) {
		try{
			ctx.getContentResolver().update(StageTableMetaData.CONTENT_URI, 
					cv,
					"collection_nr=?",
					new String[] { collectionNr +"" } );
		} catch(Throwable t) {}
								
	}
	
	
	
	/**
	 * Returns the _id of the row for this chapter and image, inserting one if none exists; any
	 * Throwable in lookup, insert or id parsing makes it return 0.
	 */
	public static int InsertProgress(Context ctx, int chNr, int collectionNr, int levelNr, int orderId, int locked, int completed, int placed, int width, int height) {
		
		try{
		 
	
		//see if the level is already stored
		Cursor c = ctx.getContentResolver().query(StageTableMetaData.CONTENT_URI, 
				  new String[] { "_id" },
						"categ_number =?  AND image_number =? ",
						new String[] { chNr +"", levelNr +"" },
						"order_id ASC,image_number ASC LIMIT 1 ");
		
		// The cursor is closed on both branches before falling through to the insert.
		if (c !=null) {
			
			if (c.moveToFirst() ) {
				int existingId = c.getInt(0);
				c.close();
				return existingId;
			}
			else {
				c.close();
			}//	if (c.moveToFirst())
			

		}//	if (c!=null) 
		

			ContentValues cv = new ContentValues();
			cv.put("categ_number", chNr);
			cv.put("image_number",levelNr);
			cv.put("was_completed",completed);
			cv.put("placed",placed);
			cv.put("width",width);
			cv.put("height",height);
			cv.put("order_id",orderId);
			cv.put("collection_nr",collectionNr);
			cv.put("locked",locked);
			
			Uri uri  = ctx.getContentResolver().insert(StageTableMetaData.CONTENT_URI, cv);
			// The provider's returned Uri ends with the new row id, which is parsed here; a null
			// Uri or a non-numeric segment throws and ends in the return 0 below.
			int newId = Integer.parseInt(uri.getLastPathSegment());
		
			// Example: levelNr -1 and a new id of 57 leaves the row with image_number 57 and
			// order_id 57, and 57 is returned. Because the stored image_number no longer equals
			// the negative number, a later call with that same number inserts a new row instead of
			// finding this one.
			if (levelNr < 0) {
			//	negative level numbers take the new row id as image number and order
				ContentValues cvFixDaily = new ContentValues();
				cvFixDaily.put("image_number",newId);
				cvFixDaily.put("order_id",newId);
				ctx.getContentResolver().update(StageTableMetaData.CONTENT_URI, 
						cvFixDaily,
						"_id=?",
						new String[] { "" + newId} );
			}
	
			return newId;
		
			} catch (Throwable t) {}
			
			
		return 0;
	}
	
	
	/**
	 * Builds one row per image number from start to finish inclusive, all unlocked, unplayed and
	 * unsized. Example: start 5, finish 7, startOrder 100 gives images 5, 6, 7 with order_id 100,
	 * 101, 102. With finish equal to start-1 the array is empty; a smaller finish makes the array
	 * size negative and throws, as nothing here catches it.
	 */
	public static void BulkInsertProgress(Context ctx, int chNr,int collectionNr, int start, int finish, int startOrder) {
		
	
		ContentValues[] inserts = new ContentValues[finish-start+1];
		for (int i = start; i <=finish; i++) {
			ContentValues cv = new ContentValues();
			cv.put("categ_number",chNr);
			cv.put("image_number",i);
			cv.put("order_id",startOrder+i-start);
			cv.put("collection_nr",collectionNr);
			cv.put("was_completed",0);
			cv.put("placed",0);
			cv.put("width",0);
			cv.put("height",0);
			cv.put("locked",0);
			inserts[i-start] = cv;
		}
	 
		ctx.getContentResolver().bulkInsert(StageTableMetaData.CONTENT_URI, inserts);
	}
	
	
	
	/**
	 * Deletes by row _id, not by image number; failures are discarded like the update helpers.
	 */
	public static void DeleteProgress(Context ctx, int levelNr) {
		try {
			ctx.getContentResolver().delete(StageTableMetaData.CONTENT_URI, 
					"_id =?",
					new String[] { levelNr +"" } );
		} catch (Throwable t) {}
	}
	
		
	

	/**
	 * Needs all three keys to match; the row limit travels inside the sort-order argument. Returns
	 * the cursor on its first row or null.
	 */
	public static Cursor QueryProgress(Context ctx, int chNr,  int collectionNr,int levelNr ) {
	

		Cursor c = ctx.getContentResolver().query(StageTableMetaData.CONTENT_URI, 
				  allCursorCols,
						"categ_number =?  AND image_number =?   AND collection_nr =? ",
						new String[] { chNr +"", levelNr +"",collectionNr +"" },
						"order_id ASC,image_number ASC LIMIT 1 ");
		
		
		
			
		if (c !=null) {
			
			if (c.moveToFirst() ) {
			
				return c;
			}
			else {
				c.close();
			}//	if (c.moveToFirst())
			
			
		}//	if (c!=null) 
		return null;
	}
	
	/**
	 * levelVal 0 counts every row of the chapter and collection, 2 counts rows with was_completed
	 * exactly 2, and any other value counts was_completed >= levelVal (for example 1 counts both 1
	 * and 2). The count is read from the "_count" column of the first row, and the argument array
	 * grows to three entries only when the extra placeholder is added.
	 */
	public static int QueryProgressForCh(Context ctx, int chNr,  int collectionNr, int levelVal ) {
		
		String condition = "";
		if (levelVal != 0)
			condition +=" AND was_completed" +(levelVal==2 ? " =? " : " >=? " );

		Cursor c = ctx.getContentResolver().query(StageTableMetaData.CONTENT_URI, 
				  new String[] { "_count"},
						"categ_number =? AND collection_nr =? " + condition,
						levelVal != 0 ? new String[] { chNr +"", collectionNr +"", levelVal +"" } : new String[] { chNr +"", collectionNr +"" },
						null);
	
		if (c !=null) {
			int retVal = 0;
			if (c.moveToFirst() )
				retVal =  c.getInt(0);
			c.close();
			return retVal;
		}
		return 0;
	}
	
	
	/**
	 * Same filter as QueryProgressForCh, but the count is the number of rows in an _id cursor
	 * rather than a "_count" column value; an empty result gives 0.
	 */
	public static int QueryProgressForCh1(Context ctx, int chNr,  int collectionNr, int levelVal ) {
		
		String condition = "";
		if (levelVal != 0)
			condition +=" AND was_completed" +(levelVal==2 ? " =? " : " >=? " );

		Cursor c = ctx.getContentResolver().query(StageTableMetaData.CONTENT_URI, 
				  new String[] {"_id"},
						"categ_number =? AND collection_nr =? " + condition,
						levelVal != 0 ? new String[] { chNr +"", collectionNr +"", levelVal +"" } : new String[] { chNr +"", collectionNr +"" },
						null);
	
		if (c !=null) {
			int retVal = 0;
			if (c.moveToFirst() )
				retVal =  c.getCount();
			c.close();
			return retVal;
		}
		return 0;
	}
	
	/**
	 * Counts rows with was_completed equal to 2 whose order_id lies in start..end, both ends
	 * included.
	 */
	public static int QueryProgressForMonth(Context ctx, int chNr,  int collectionNr, int start, int end ) {
		
		Cursor c = ctx.getContentResolver().query(StageTableMetaData.CONTENT_URI, 
				  new String[] { "_count"},
						"categ_number =? AND was_completed =? AND collection_nr =? AND order_id >= ? AND order_id <= ? ",
						new String[] { chNr +"", "2", collectionNr +"", start +"", end +"" },
						null);
	
		if (c !=null) {
			int retVal = 0;
			if (c.moveToFirst() )
				retVal =  c.getInt(0);
			c.close();
			return retVal;
		}
		return 0;
	}
	
	/**
	 * Returns the image_number of the first row by order within the chapter, or of the last when
	 * last is true; 0 both when nothing matches and when that image number is itself 0.
	 */
	public static int QuerySingleLevel(Context ctx, int chNr,boolean last) {
		Cursor c = ctx.getContentResolver().query(StageTableMetaData.CONTENT_URI, 
				  new String[] { "image_number"},
						"categ_number =? ",
								 new String[] { chNr +""},
						(last ? "order_id DESC,image_number DESC"
								:
							"order_id ASC,image_number ASC")
									+" LIMIT 1 ");
		
		if (c !=null) {
		
			if (c.moveToFirst() ) {
				int retVal =    c.getInt(0 );
				
				c.close();
				return retVal;
			
			}//	if (c.moveToFirst())
			c.close();
			return 0;
		}//	if (c!=null)
		return 0;
	}
	
	
	
	/**
	 * Picks up to limit rows with placed <= 0, was_completed <= 1, locked = 0 and width and height
	 * <= 0. A negative chNr drops the chapter and collection filter, and the argument array
	 * shrinks from seven to five entries to match.
	 */
	public static Cursor QuerySuggestions(Context ctx,int chNr,int collectionNr, int limit ) {
		
		String condition = "placed <= ? AND was_completed <= ? AND locked = ? AND " +
                "width <= ? AND height <= ? "  
												+(chNr>=0 ? " AND categ_number = ? AND collection_nr =? " : " ");
		Cursor c = ctx.getContentResolver().query(StageTableMetaData.CONTENT_URI, 
				allCursorCols,
				condition,
						(chNr>=0 ?       new String[] { "0","1","0","0", "0",chNr +"" , ""+collectionNr }     :  new String[] { "0","1","0","0", "0"    }), 
						"order_id ASC,image_number ASC LIMIT " +limit);
		
		if (c !=null) {
			if (!c.moveToFirst() ) {
	
				c.close();
				return null;
			
			}//	if (c.moveToFirst())
			return c;
		}//	if (c!=null)
		
		return null;
	}
	
	/**
	 * Same suggestion filter with optional row exclusions; premium instead requires locked = 1,
	 * categ_number equal to COLLECTIONS_CHAPTER_ID and collection_nr 2 (both OR branches get "2").
	 */
	public static Cursor QuerySuggestionsExclude(Context ctx,   String exclude, int limit,boolean isPremium) {
		String condition = "placed <= ? AND was_completed <= ? AND "
									+(isPremium ? "locked = ? AND ( categ_number =? AND  (collection_nr = ?  OR "
                                         + "collection_nr = ? ))  " : "locked = ? " )
									+" AND width <= ? AND height <= ? ";
		// idx is the count of fixed placeholders, 5 plain or 8 premium; excluded ids are stored
		// after them so their "_id != ?" clauses, appended last, line up.
		int idx = 5;
		if (isPremium)
			idx+=3;
		String[] conds = null;
		if (exclude == null||exclude.equals(""))
			conds = new String[idx];
		else {
			// Example: non-premium with exclude "3,9" gives conds {"0","1","0","0","0","3","9"}
			// and two extra "_id != ?" clauses.
			String[] levels = exclude.split(",");
			conds = new String[idx+levels.length];
			if (levels.length > 0) {
				for (int i = 0; i < levels.length; i++) {
					conds[i+idx] = levels[i];
					condition +=" AND _id != ?";
				}
			}
		}
		conds[0] = "0";
		conds[1] = "1";
		
		if (isPremium) {
			conds[2] = "1";
			conds[3] = DbHandler.COLLECTIONS_CHAPTER_ID+"";
			conds[4] = "2";
            conds[5] = "2";
            conds[6] = "0";
            conds[7] = "0";

		}
		else {
			conds[2] = "0";
			conds[3] = "0";
			conds[4] = "0";
		}
		
		Cursor c = ctx.getContentResolver().query(StageTableMetaData.CONTENT_URI, 
				allCursorCols,
				     condition, 
						 conds     , 
						"order_id ASC,image_number ASC LIMIT " +limit);
		
		if (c !=null) {
			if (!c.moveToFirst() ) {
	
				c.close();
				return null;
			
			}//	if (c.moveToFirst())
			return c;
		}//	if (c!=null)
		
		return null;
	}
	
	
	/**
	 * Same plain suggestion filter as QuerySuggestions across all chapters, in random order with
	 * no row limit.
	 */
	public static Cursor QueryRandSuggestions(Context ctx ) {
		
	
		String condition = "placed <= ? AND was_completed <= ? AND locked = ?  AND " +
                "width <= ? AND height <= ? ";
		      
		Cursor c = ctx.getContentResolver().query(StageTableMetaData.CONTENT_URI, 
				allCursorCols,     condition, 
				new String[] { "0","1","0","0", "0"}  , 
						" RANDOM() ");
		
		if (c !=null) {
			if (!c.moveToFirst() ) {
	
				c.close();
				return null;
			
			}//	if (c.moveToFirst())
			return c;
		}//	if (c!=null)
		
		return null;
	}
	
	
	
	
	
	/**
	 * Played means placed > 0 or was_completed > 1 within this chapter and collection.
	 */
	public static Cursor QueryPlayedList(Context ctx,int chNr, int collectionNr,  int chCount) {
		Cursor c = ctx.getContentResolver().query(StageTableMetaData.CONTENT_URI, 
				  new String[] {"_id", "categ_number", "image_number", "collection_nr"},
							"categ_number = ? AND collection_nr = ? AND ( placed > ?  OR was_completed > ? )" ,
							new String[] { ""+chNr, ""+collectionNr,"0","1"},
						null  );
		
		if (c !=null) {
			// When the count exceeds chCount-2 the query is rerun across every chapter and
			// collection; example: chCount 10 switches once 9 or more rows match.
			if (c.getCount() > chCount-2) {
				c.close();
				c = ctx.getContentResolver().query(StageTableMetaData.CONTENT_URI, 
						  new String[] { "_id", "categ_number", "image_number", "collection_nr"},
									" ( placed > ?  OR was_completed > ? )" ,
									new String[] { "0","1"},
								null);
			}
			if (!c.moveToFirst() ) {
				c.close();
				return null;
			
			}//	if (c.moveToFirst())
			return c;
		}//	if (c!=null)
		
		return null;
	}
	
	
	
	
	
	/**
	 * Because + binds tighter than ?:, the " AND was_completed < ?" clause attaches only to the
	 * false branch. wasPlaced true matches placed, sized or categ_number 0 rows; false matches
	 * placed or sized rows with was_completed below 2. Both argument arrays hold four entries to
	 * match.
	 */
	public static Cursor QueryProgressList(Context ctx, boolean wasPlaced) {
		
		Cursor c = ctx.getContentResolver().query(StageTableMetaData.CONTENT_URI, 
				 allCursorCols,
							wasPlaced ? 
	                                  " (placed > ? OR ( width > ? AND height > ? ) OR categ_number = ?) "
									: " (placed > ? OR ( width > ? AND height > ? )) "

										+" AND was_completed < ?",
							wasPlaced ? 
                                    new String[] { "0", "0","0","0"}
                            :
									new String[] { "0","0", "0" ,"2"}, 
									"was_completed ASC, order_id ASC,image_number ASC" );
		if (c !=null) {
			if (!c.moveToFirst() ) {
				c.close();
				return null;
			
			}//	if (c.moveToFirst())
			return c;
		}//	if (c!=null)
		
		return null;
	}
	
	
	public static Cursor QueryLevelsList(Context ctx, int chNr,int collectionNr, boolean notCompleted) {
		
		// chNr -1 matches every chapter above 1 in collection collectionNr, 1 or 2; otherwise one
		// chapter and collection.
		String condition = chNr == -1 ? "categ_number > ?" 
                                             + " AND (collection_nr = ? OR "+
                "collection_nr = ?  OR "+
                "collection_nr = ?  )"
									  : "categ_number = ? AND collection_nr = ? "; 
		// The notCompleted arrays carry one extra "0" for the was_completed <= ? clause added
		// below; example: chNr -1, collectionNr 5, notCompleted gives {"1","5","1","2","0"}.
		String params[] = chNr == -1? (notCompleted ? new String[] {"1",collectionNr +"" , "1","2", "0"}: new String[] {"1",collectionNr +"" , "1" ,"2"}): (notCompleted ? new String[] {chNr +"", collectionNr+"", "0"} : new String[] { chNr +"", collectionNr+""});
		if (notCompleted) {
		 condition +=" AND was_completed <= ? ";
		}
		Cursor c = ctx.getContentResolver().query(StageTableMetaData.CONTENT_URI, 
				 allCursorCols,
				condition, params, "order_id ASC,image_number ASC");
		if (c !=null) {
			if (!c.moveToFirst() ) {
				c.close();
				return null;
			
			}//	if (c.moveToFirst())
			return c;
		}//	if (c!=null)
		
		return null;
	}
	
	/**
	 * Reads the provider's "max_order_id" column; a negative chNr passes no selection, so the
	 * maximum covers the whole table. Returns 0 when no row comes back.
	 */
	public static int QueryLastOrderLevel(Context ctx, int chNr,int collectionNr) {
		Cursor c = ctx.getContentResolver().query(StageTableMetaData.CONTENT_URI, 
												  new String[] { "max_order_id" },
													chNr >=0 ?  "categ_number =? AND collection_nr = ? " : null,
													chNr >=0 ?  new String[] {chNr +"", collectionNr+""} : null,
													null);
		
		if (c !=null) {
			int retVal = 0;
			if (c.moveToFirst() )
				retVal =  c.getInt(0);
			c.close();
			return retVal;
		}
		return 0;
	}
	
	
	/**
	 * Returns up to noLevels locked rows in play order; with unlockFirst the first row's _id
	 * (column 0) is unlocked before the cursor is returned, still on that first row.
	 */
	public static Cursor QueryLevelsToUnlock(Context ctx, int noLevels,boolean unlockFirst) {
		
		Cursor c = ctx.getContentResolver().query(StageTableMetaData.CONTENT_URI, 
				 allCursorCols,
				"locked > ?", new String[] {"0" }, "order_id ASC,image_number ASC LIMIT " + noLevels);
		if (c !=null) {
			if (!c.moveToFirst() ) {
				c.close();
				return null;
			
			}//	if (c.moveToFirst())
			if (unlockFirst) {
				int levelId = c.getInt(0);
				UnlockLevel(ctx,false,levelId,0,0);
			}
			return c;
		}//	if (c!=null)
		
		return null;
	}
	
	/**
	 * Writes value into locked, matched by collection_nr when isCollection is true, otherwise by
	 * _id; the other id argument is ignored.
	 */
	public static void UnlockLevel(Context ctx, boolean isCollection, int levelId, int collectionId, int value) {
		ContentValues cv = new ContentValues();
		cv.put("locked", value);
		if (isCollection)
			CheckUpdateCollectionDb(ctx, collectionId, cv);
		else
			CheckUpdateDb(ctx, levelId, cv);
	}
	

	public static Cursor QueryCollectionsList(Context ctx,  int chNr) {
		// Uses the collections URI rather than the stage URI, with the same projection and a
		// one-chapter filter.
		Cursor c = ctx.getContentResolver().query(StageTableMetaData.COLLECTIONS_CONTENT_URI,
				allCursorCols,
				 "categ_number =? ", 
				 new String[] { chNr+"" },
				"categ_number ASC ");
		
		if (c !=null) {
			if (!c.moveToFirst() ) {
				c.close();
				return null;
			
			}//	if (c.moveToFirst())
			return c;
		}//	if (c!=null)
		
		return null;
	}
	
	/**
	 * Reads the first size columns as ints and joins them with commas, no trailing comma; example:
	 * values 4, 1, 7 give "4,1,7". The builder's initial capacity only sizes its buffer.
	 */
	public static String PackCursor(Cursor c, int size) {
		StringBuilder retVal =new StringBuilder(c.getColumnCount());
		for (int i = 0; i < size; i++) {
			retVal.append(c.getInt(i));
			retVal.append(i==size-1 ? "" : ",");
		}
		return retVal.toString();
	}
	
	
}

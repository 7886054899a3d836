/*
 * Tests the static DbHandler API against the progress database. Rows are seeded with add, which
 * returns the row id, and are checked either as PackCursor strings (_id, chapter, level, order,
 * locked, completed, placed, width, height, collection) or as lists of ids. Robolectric gives each
 * test a fresh application, so every test starts with only the asset database. Two tests build a
 * database of asset version 3 and check the upgrade: one holds the merge on a paused executor, and
 * one makes the asset copy fail.
 */
package com.prilano.dbhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.prilano.dbhandler.jigsawgo.Info;
import com.prilano.dbhandler.jigsawgo.InfoMetaData;
import com.prilano.dbhandler.jigsawgo.InfoMetaData.StageTableMetaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbHandlerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Arguments follow the packed column order after the id: chapter, collection, level, order,
     * locked, completed, placed, width, height. The result is the row id.
     */
    private int add(int ch, int coll, int level, int order, int locked, int completed, int placed, int w, int h) {
        return DbHandler.InsertProgress(app, ch, coll, level, order, locked, completed, placed, w, h);
    }

    /** The first row of c packed as the engine receives it, or null for no cursor. */
    private static String pack(Cursor c) {
        if (c == null) return null;
        // Packing getColumnCount() columns gives the whole row; closing here lets callers pass a
        // query result inline.
        String packed = DbHandler.PackCursor(c, c.getColumnCount());
        c.close();
        return packed;
    }

    /** Column col of every row from the current one on; empty for no cursor. */
    private static List<Integer> column(Cursor c, int col) {
        List<Integer> values = new ArrayList<>();
        if (c == null) return values;
        // A do-while reads the current row before moving, because DbHandler's cursors come back
        // already on their first row.
        do {
            values.add(c.getInt(col));
        } while (c.moveToNext());
        c.close();
        return values;
    }

    private static List<Integer> ids(Cursor c) {
        return column(c, 0);
    }

    @Test
    public void firstStartInstallsTheAssetDatabase() {
        // Touching DbHandler installs the asset database; chapter 0 has no levels there, and the
        // version preference is set to DATABASE_VERSION.
        assertEquals(0, DbHandler.QueryProgressForCh(app, 0, 0, 0));
        assertEquals(InfoMetaData.DATABASE_VERSION, app.getSharedPreferences(
                app.getPackageName() + ".database_versions", Context.MODE_PRIVATE).getInt("progress", 0));
        assertTrue(app.getDatabasePath("progress").exists());
    }

    /** A database of asset version 3 with saved progress, as an earlier release left it. */
    private void installVersion3() {
        // commit writes the preference synchronously, so the provider created afterwards reads
        // version 3.
        app.getSharedPreferences(app.getPackageName() + ".database_versions", Context.MODE_PRIVATE)
                .edit().putInt("progress", 3).commit();
        app.deleteDatabase("progress");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("progress"), null);
        // Same columns, in the same order, as the packed rows.
        old.execSQL("CREATE TABLE progress (_id INTEGER PRIMARY KEY, categ_number INTEGER, image_number INTEGER,"
                + " order_id INTEGER, locked INTEGER, was_completed INTEGER, placed INTEGER, width INTEGER,"
                + " height INTEGER, collection_nr INTEGER)");
        // Row 1 is chapter 2, level 1, completed 2 with 30 placed and 800x600. Row 2 is chapter 2,
        // level 2 with no progress. Row 3 is chapter 3, level 4, collection 1 with 5 placed.
        old.execSQL("INSERT INTO progress VALUES (1, 2, 1, 1, 1, 2, 30, 800, 600, 0), (2, 2, 2, 2, 0, 0, 0, 0, 0, 0),"
                + " (3, 3, 4, 4, 0, 0, 5, 0, 0, 1)");
        old.close();
    }

    @Test
    public void upgradeMergesSavedProgressIntoTheNewAsset() {
        installVersion3();
        PausedExecutorService merge = new PausedExecutorService();
        // AsyncTasks now queue on this executor and run only at runAll, so the state during the
        // merge can be checked.
        ShadowPausedAsyncTask.overrideExecutor(merge);

        // Creating the provider starts the upgrade: IsUpdatingDb is true and the old data waits in
        // progress_temp.
        Robolectric.buildContentProvider(Info.class).create(InfoMetaData.AUTHORITY);
        assertTrue(DbHandler.IsUpdatingDb());
        assertTrue(app.getDatabasePath("progress_temp").exists());
        // Inserted while the merge is pending, so it plays a level that ships with the new asset.
        int shipped = add(2, 0, 1, 9, 1, 0, 0, 0, 0); // a level of the new asset
        merge.runAll();
        // Idling the main looper runs the merge's completion, which sends DbUpdate(true) to the
        // engine.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(DbHandler.IsUpdatingDb());
        assertFalse(app.getDatabasePath("progress_temp").exists());
        assertEquals("NativePluginCallbacks.DbUpdate(true)", ShadowLog.getLogsForTag("Unity").get(0).msg);
        // The shipped row keeps its id, level and order 9 and is expected to take completed 2,
        // placed 30 and 800x600 from old row 1, with locked 0.
        assertEquals(shipped + ",2,1,9,0,2,30,800,600,0", pack(DbHandler.QueryProgress(app, 2, 0, 1)));
        // Old row 2 had no progress and is not carried over.
        assertNull(DbHandler.QueryProgress(app, 2, 0, 2));
        // Old row 3 had progress but no shipped match; it is expected as a new row with the next
        // id, order 0 and collection 0.
        assertEquals((shipped + 1) + ",3,4,0,0,0,5,0,0,0", pack(DbHandler.QueryProgress(app, 3, 0, 4)));
    }

    @Test
    public void failedUpgradeCopyKeepsTheOldDatabase() {
        installVersion3();
        Context copyFailsOnce = new ContextWrapper(app) {
            boolean failed;

            @Override
            public boolean deleteDatabase(String name) {
                boolean deleted = super.deleteDatabase(name);
                // The first deleteDatabase leaves a directory at the database path, so the asset
                // copy cannot write a file there. mkdir returning true marks that this happened,
                // and later calls behave normally.
                if (!failed) failed = getDatabasePath(name).mkdir(); // the asset copy cannot write here
                return deleted;
            }
        };
        Info provider = new Info();
        ProviderInfo info = new ProviderInfo();
        info.authority = InfoMetaData.AUTHORITY;
        // The provider is attached by hand so it runs with the failing context; registering it
        // under the authority sends DbHandler's resolver calls to it.
        provider.attachInfo(copyFailsOnce, info);
        ShadowContentResolver.registerProviderInternal(InfoMetaData.AUTHORITY, provider);

        // After the failed copy the expected state is: no upgrade running, old row 1 still
        // readable, and the version preference still 3.
        assertFalse(DbHandler.IsUpdatingDb());
        assertEquals("1,2,1,1,1,2,30,800,600,0", pack(DbHandler.QueryProgress(app, 2, 0, 1)));
        assertEquals(3, app.getSharedPreferences(app.getPackageName() + ".database_versions", Context.MODE_PRIVATE).getInt("progress", 0));
    }

    @Test
    public void addLevels() {
        int id = add(2, 0, 5, 3, 0, 0, 0, 0, 0);
        // Adding the same chapter, collection and level again returns the existing id instead of a
        // second row.
        assertEquals(id, add(2, 0, 5, 8, 1, 1, 1, 1, 1));
        // Level -1 is expected to store the new row id as both level and order: with id 5 the row
        // packs as 5,1,5,5,0,0,0,0,0,0.
        int daily = add(1, 0, -1, 0, 0, 0, 0, 0, 0);
        assertEquals(daily + ",1," + daily + "," + daily + ",0,0,0,0,0,0", pack(DbHandler.QueryProgress(app, 1, 0, daily)));

        // Levels 3 to 5 of chapter 3, collection 1 get orders 10, 11 and 12.
        DbHandler.BulkInsertProgress(app, 3, 1, 3, 5, 10);
        Cursor levels = DbHandler.QueryLevelsList(app, 3, 1, false);
        assertEquals("[3, 4, 5]", column(levels, 2).toString());
        // Column 2 is the level and column 3 the order.
        assertEquals("[10, 11, 12]", column(DbHandler.QueryLevelsList(app, 3, 1, false), 3).toString());
    }

    @Test
    public void recordProgressByRowId() {
        int a = add(2, 0, 1, 1, 0, 0, 0, 0, 0);
        int b = add(2, 0, 2, 2, 0, 0, 0, 0, 0);
        int c = add(2, 1, 3, 3, 0, 0, 0, 0, 0);
        DbHandler.CheckUpdateDbCompleted(app, a, 30, 2);
        // Argument order is width 800, height 600, placed 12, completed 1, as the packed row for b
        // shows.
        DbHandler.CheckUpdateDbSize(app, b, 800, 600, 12, 1);
        DbHandler.CheckUpdateDbPlaced(app, c, 7);
        assertEquals(a + ",2,1,1,0,2,30,0,0,0", pack(DbHandler.QueryProgress(app, 2, 0, 1)));
        assertEquals(b + ",2,2,2,0,1,12,800,600,0", pack(DbHandler.QueryProgress(app, 2, 0, 2)));
        assertEquals(c + ",2,3,3,0,0,7,0,0,1", pack(DbHandler.QueryProgress(app, 2, 1, 3)));

        ContentValues locked = new ContentValues();
        locked.put("locked", 1);
        // Sets locked on every row of collection 0, which here means a and b; row c is in
        // collection 1.
        DbHandler.CheckUpdateCollectionDb(app, 0, locked);
        assertEquals("[" + a + ", " + b + "]", ids(DbHandler.QueryLevelsToUnlock(app, 9, false)).toString());

        DbHandler.DeleteProgress(app, b);
        assertNull(DbHandler.QueryProgress(app, 2, 0, 2));
        // One row is left in each of (2, 0) and (2, 1), so the counts add to 2.
        assertEquals(2, DbHandler.QueryProgressForCh(app, 2, 0, 0) + DbHandler.QueryProgressForCh(app, 2, 1, 0));
    }

    @Test
    public void readLevelAsTheEngineReceivesIt() {
        int id = add(4, 2, 6, 5, 1, 2, 40, 640, 480);
        Cursor level = DbHandler.QueryProgress(app, 4, 2, 6);
        assertEquals(id + ",4,6,5,1,2,40,640,480,2", DbHandler.PackCursor(level, 10));
        // The count limits the columns packed: 3 gives id, chapter and level, and 0 gives an empty
        // string.
        assertEquals(id + ",4,6", DbHandler.PackCursor(level, 3));
        assertEquals("", DbHandler.PackCursor(level, 0));
        level.close();
        // An unknown chapter, collection and level combination gives null rather than an empty
        // cursor.
        assertNull(DbHandler.QueryProgress(app, 4, 1, 6));
    }

    @Test
    public void countLevelsOfTheGivenChapterAndCollection() {
        add(2, 0, 1, 1, 0, 0, 0, 0, 0);
        add(2, 0, 2, 2, 0, 1, 0, 0, 0);
        add(2, 0, 3, 3, 0, 2, 0, 0, 0);
        add(2, 0, 4, 4, 0, 2, 0, 0, 0);
        add(2, 1, 5, 5, 0, 2, 0, 0, 0);
        add(0, 0, 6, 6, 0, 2, 0, 0, 0);
        // The (2, 0) rows have completed 0, 1, 2 and 2, so counts of rows with at least 0, 1 and 2
        // give 4, 3 and 2.
        assertEquals(4, DbHandler.QueryProgressForCh(app, 2, 0, 0));
        assertEquals(3, DbHandler.QueryProgressForCh(app, 2, 0, 1));
        assertEquals(2, DbHandler.QueryProgressForCh(app, 2, 0, 2));
        assertEquals(1, DbHandler.QueryProgressForCh(app, 2, 1, 2));
        assertEquals(4, DbHandler.QueryProgressForCh1(app, 2, 0, 0));
        assertEquals(3, DbHandler.QueryProgressForCh1(app, 2, 0, 1));
        assertEquals(2, DbHandler.QueryProgressForCh1(app, 2, 0, 2));
        assertEquals(0, DbHandler.QueryProgressForCh1(app, 7, 0, 0));
        // Levels 1..3 hold one row with completed 2 and levels 3..9 hold two, which matches the
        // expected 1 and 2.
        assertEquals(1, DbHandler.QueryProgressForMonth(app, 2, 0, 1, 3));
        assertEquals(2, DbHandler.QueryProgressForMonth(app, 2, 0, 3, 9));
    }

    @Test
    public void firstLastAndLastOrderLevels() {
        add(4, 0, 7, 2, 0, 0, 0, 0, 0);
        add(4, 0, 9, 5, 0, 0, 0, 0, 0);
        add(4, 0, 8, 5, 0, 0, 0, 0, 0);
        add(5, 1, 1, 11, 0, 0, 0, 0, 0);
        // false gives the lowest level of chapter 4 (7), true the highest (9), and a chapter with
        // no rows gives 0.
        assertEquals(7, DbHandler.QuerySingleLevel(app, 4, false));
        assertEquals(9, DbHandler.QuerySingleLevel(app, 4, true));
        assertEquals(0, DbHandler.QuerySingleLevel(app, 6, true));
        assertEquals(5, DbHandler.QueryLastOrderLevel(app, 4, 0));
        assertEquals(0, DbHandler.QueryLastOrderLevel(app, 4, 1));
        // Chapter -1 spans every chapter, so the highest order is 11, from chapter 5.
        assertEquals(11, DbHandler.QueryLastOrderLevel(app, -1, 0));
    }

    @Test
    public void suggestions() {
        int fresh = add(2, 0, 1, 3, 0, 0, 0, 0, 0);
        int started = add(2, 0, 2, 1, 0, 1, 0, 0, 0);
        add(2, 0, 3, 2, 0, 0, 5, 0, 0);
        int other = add(3, 0, 1, 0, 0, 0, 0, 0, 0);
        add(2, 0, 4, 4, 1, 0, 0, 0, 0);
        int premium = add(DbHandler.COLLECTIONS_CHAPTER_ID, 2, 1, 0, 1, 0, 0, 0, 0);
        add(DbHandler.COLLECTIONS_CHAPTER_ID, 1, 2, 0, 1, 0, 0, 0, 0);

        // Only unlocked rows of chapter 2 with nothing placed count. They come in order value,
        // started (1) before fresh (3), and the limit cuts the list.
        assertEquals("[" + started + ", " + fresh + "]", ids(DbHandler.QuerySuggestions(app, 2, 0, 5)).toString());
        assertEquals("[" + started + "]", ids(DbHandler.QuerySuggestions(app, 2, 0, 1)).toString());
        // Chapter -1 takes every chapter, so other, with order 0, comes first.
        assertEquals("[" + other + ", " + started + ", " + fresh + "]", ids(DbHandler.QuerySuggestions(app, -1, 0, 5)).toString());
        assertNull(DbHandler.QuerySuggestions(app, 7, 0, 5));

        assertEquals("[" + other + ", " + started + ", " + fresh + "]", ids(DbHandler.QuerySuggestionsExclude(app, "", 5, false)).toString());
        // The exclude argument is a comma-separated id list; an empty string excludes nothing.
        assertEquals("[" + fresh + "]", ids(DbHandler.QuerySuggestionsExclude(app, other + "," + started, 5, false)).toString());
        assertEquals("[" + premium + "]", ids(DbHandler.QuerySuggestionsExclude(app, null, 5, true)).toString());
        assertNull(DbHandler.QuerySuggestionsExclude(app, "" + premium, 5, true));

        // The random query's order is not fixed, so the ids are sorted before comparing.
        List<Integer> random = ids(DbHandler.QueryRandSuggestions(app));
        random.sort(null);
        assertEquals("[" + fresh + ", " + started + ", " + other + "]", random.toString());
    }

    @Test
    public void levelsAndProgressLists() {
        int done = add(2, 0, 1, 1, 0, 2, 0, 0, 0);
        int open = add(2, 0, 2, 2, 0, 0, 0, 0, 0);
        int inCollection = add(3, 1, 1, 3, 0, 0, 0, 0, 0);
        add(1, 1, 1, 4, 0, 0, 0, 0, 0);
        add(5, 4, 1, 5, 0, 0, 0, 0, 0);
        assertEquals("[" + done + ", " + open + "]", ids(DbHandler.QueryLevelsList(app, 2, 0, false)).toString());
        // true leaves out completed rows.
        assertEquals("[" + open + "]", ids(DbHandler.QueryLevelsList(app, 2, 0, true)).toString());
        // Chapter -1 is expected to take chapter 3, collection 1, but not the rows of chapters 1
        // and 5.
        assertEquals("[" + done + ", " + open + ", " + inCollection + "]", ids(DbHandler.QueryLevelsList(app, -1, 0, false)).toString());
        assertEquals("[" + open + ", " + inCollection + "]", ids(DbHandler.QueryLevelsList(app, -1, 0, true)).toString());

        int placed = add(6, 0, 1, 6, 0, 0, 5, 0, 0);
        int sized = add(6, 0, 2, 7, 0, 2, 0, 10, 10);
        int imported = add(0, 0, 1, 8, 0, 0, 0, 0, 0);
        // The expected order is placed, imported, sized, which is not insertion order; false keeps
        // only the row with pieces placed.
        assertEquals("[" + placed + ", " + imported + ", " + sized + "]", ids(DbHandler.QueryProgressList(app, true)).toString());
        assertEquals("[" + placed + "]", ids(DbHandler.QueryProgressList(app, false)).toString());
    }

    @Test
    public void playedListWidensToEveryChapter() {
        int placed = add(2, 0, 1, 1, 0, 0, 5, 0, 0);
        add(2, 0, 2, 2, 0, 1, 0, 0, 0);
        int elsewhere = add(3, 0, 1, 3, 0, 2, 0, 0, 0);
        assertEquals("[" + placed + "]", ids(DbHandler.QueryPlayedList(app, 2, 0, 10)).toString());
        // With limit 2 the list is expected to reach the completed row of chapter 3. Its order is
        // not fixed, so it is sorted first.
        List<Integer> widened = ids(DbHandler.QueryPlayedList(app, 2, 0, 2));
        widened.sort(null);
        assertEquals("[" + placed + ", " + elsewhere + "]", widened.toString());
        assertNull(DbHandler.QueryPlayedList(app, 4, 0, 10));
    }

    @Test
    public void collectionsListHasOneRowPerCollection() {
        add(DbHandler.COLLECTIONS_CHAPTER_ID, 1, 1, 1, 0, 0, 0, 0, 0);
        add(DbHandler.COLLECTIONS_CHAPTER_ID, 1, 2, 2, 0, 0, 0, 0, 0);
        add(DbHandler.COLLECTIONS_CHAPTER_ID, 2, 3, 3, 0, 0, 0, 0, 0);
        add(2, 3, 1, 4, 0, 0, 0, 0, 0);
        // One row is expected per collection of that chapter; column 9 is the collection, and the
        // chapter 2 row with collection 3 is not included.
        List<Integer> collections = column(DbHandler.QueryCollectionsList(app, DbHandler.COLLECTIONS_CHAPTER_ID), 9);
        collections.sort(null);
        assertEquals("[1, 2]", collections.toString());
    }

    @Test
    public void unlockLevelsAndCollections() {
        int first = add(2, 0, 1, 1, 1, 0, 0, 0, 0);
        int second = add(2, 0, 2, 2, 1, 0, 0, 0, 0);
        int collected = add(3, 5, 1, 3, 0, 0, 0, 0, 0);
        // true gives both locked rows of chapter 2; false gives only the second.
        assertEquals("[" + first + ", " + second + "]", ids(DbHandler.QueryLevelsToUnlock(app, 5, true)).toString());
        assertEquals("[" + second + "]", ids(DbHandler.QueryLevelsToUnlock(app, 5, false)).toString());
        DbHandler.UnlockLevel(app, true, second, 5, 1);
        DbHandler.UnlockLevel(app, false, second, 0, 0);
        // After the two UnlockLevel calls, the collection 5 row is the one left to unlock.
        assertEquals("[" + collected + "]", ids(DbHandler.QueryLevelsToUnlock(app, 5, false)).toString());
    }

    @Test
    public void printDbLogsEveryRow() {
        int a = add(2, 0, 1, 1, 0, 2, 30, 0, 0);
        int b = add(3, 1, 2, 2, 1, 0, 0, 0, 0);
        DbHandler.PrintDb(app);
        // PrintDb logs one packed line per row under the tag "jigsaw", in row order.
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("jigsaw");
        assertEquals(2, lines.size());
        assertEquals(a + ",2,1,1,0,2,30,0,0,0", lines.get(0).msg);
        assertEquals(b + ",3,2,2,1,0,0,0,0,1", lines.get(1).msg);
    }

    @Test
    public void providerAnswersSingleRowUrisAndRefusesUnknownOnes() {
        ContentResolver resolver = app.getContentResolver();
        int id = add(2, 0, 1, 1, 0, 0, 0, 0, 0);
        add(2, 0, 2, 2, 0, 0, 0, 0, 0);
        Uri row = ContentUris.withAppendedId(StageTableMetaData.CONTENT_URI, id);
        assertEquals("[" + id + "]", ids(moveToFirst(resolver.query(row, new String[]{"_id"}, null, null, null))).toString());
        ContentValues placed = new ContentValues();
        placed.put("placed", 9);
        // The selection applies on top of the row id: the first update matches placed 0, and the
        // second finds placed 9 and changes nothing.
        assertEquals(1, resolver.update(row, placed, "placed = ?", new String[]{"0"}));
        assertEquals(0, resolver.update(row, placed, "placed = ?", new String[]{"0"}));
        assertEquals(0, resolver.delete(row, "placed = ?", new String[]{"0"}));
        assertEquals(1, resolver.delete(row, null, null));
        // Deleting the row leaves only level 2 in chapter 2, collection 0.
        assertEquals(1, DbHandler.QueryProgressForCh(app, 2, 0, 0));

        assertEquals(StageTableMetaData.CONTENT_TYPE, resolver.getType(StageTableMetaData.CONTENT_URI));
        assertEquals(StageTableMetaData.CONTENT_ITEM_TYPE, resolver.getType(row));
        Uri unknown = Uri.parse("content://" + InfoMetaData.AUTHORITY + "/levels");
        // Only the table and single-row paths are known; any other path throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, placed, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }

    /**
     * Resolver cursors start before the first row, unlike DbHandler's, so column() needs them
     * moved first.
     */
    private static Cursor moveToFirst(Cursor c) {
        return c.moveToFirst() ? c : null;
    }
}

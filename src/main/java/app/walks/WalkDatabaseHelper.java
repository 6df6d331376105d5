/*
 * Stores walks, their chapters and waypoints, achievements with their predicates, purchase tokens,
 * walk ratings and per-day step counts in one SQLite database opened at schema version 2. Each
 * getter runs a parameterised query and maps cursor rows into model objects through the typed
 * getString, getInt, getLong and getDouble helpers. Each add or update method builds ContentValues
 * through putValue, which also adds any column the table lacks before the insert or update runs.
 * Most queries and rows are scoped by the userId field, and nearly every method catches its own
 * exceptions and reports failure as null, false, 0 or an empty collection.
 */
package app.walks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class WalkDatabaseHelper extends SQLiteOpenHelper {
    // Table name to the column that holds a serialized list
    HashMap<String, String> serializedColumns = new HashMap<String, String>() {
        {
            put("waypoints", "waypoint_audio_names");
        }
    };
    /**
     * This value is bound into the WHERE clause of most queries and written into each walk,
     * chapter, waypoint, achievement and predicate row, so one file can hold rows for several
     * users and each helper sees only its own. rated_content, travelling_days and both purchase
     * tables have no user column, so their rows are shared by every userId.
     */
    public String userId;

    public WalkDatabaseHelper(Context context, String userId) {
        // This opens the database file named walks at version 2. On the first getWritableDatabase
        // call, SQLiteOpenHelper runs onCreate for a new file, or onUpgrade when the stored
        // version is lower.
        super(context, "walks", null, 2);
        this.userId = userId;
    }

    // Getters
    public Walk getWalk(String walkId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT * FROM walks WHERE walk_id = ? AND userID = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(walkId), String.valueOf(userId)});
            // With no matching row, moveToFirst returns false and every read below fails inside
            // the typed getters, which then return null or 0. walkId therefore comes back null,
            // and the check further down turns that into a null result rather than an empty Walk.
            cursor.moveToFirst();
            Walk walk = walkFromCursor(cursor);
            cursor.close();
            if (walk.walkId != null && !walk.walkId.equals("")) {
                return walk;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This reads only the row the cursor is on, so callers must position the cursor first. The
     * three flags are rebuilt by testing the stored integer against zero, and a column the table
     * lacks reads as 0 from getInt, which gives false.
     */
    public Walk walkFromCursor(Cursor cursor) {
        return new Walk(
                getString(cursor, "walks", "walk_id"),
                getString(cursor, "walks", "walk_name"),
                getInt(cursor, "walks", "walk_nochapters"),
                getString(cursor, "walks", "walk_source"),
                getString(cursor, "walks", "walk_description"),
                getInt(cursor, "walks", "walk_epicDistance")!=0,
                getInt(cursor, "walks", "walk_isFinished")!=0,
                getInt(cursor, "walks", "walk_isFree")!=0
        );
    }

    public Waypoint getWaypoint(int chapterNo, String walkId, int waypointNo) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The four conditions cover the whole waypoints primary key (waypoint_no, chapter_no,
            // walk_id, userID), so at most one row can match. The int arguments are bound as
            // strings; SQLite applies the INTEGER affinity of chapter_no and waypoint_no to them,
            // so "3" compares equal to a stored 3.
            String query = "SELECT * FROM waypoints WHERE walk_id = ? AND " +
                    "chapter_no = ? AND " +
                    "waypoint_no = ? AND " +
                    "userID = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(walkId), String.valueOf(chapterNo),
                    String.valueOf(waypointNo), String.valueOf(userId)});
            cursor.moveToFirst();
            Waypoint waypoint = waypointFromCursor(cursor);
            cursor.close();
            if (waypoint.walkId != null && !waypoint.walkId.equals("")) {
                return waypoint;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * waypoint_audio_names is stored through Waypoint.serializeAudioNames and read back through
     * Waypoint.parseAudioNames. The two must stay inverse to each other.
     */
    public Waypoint waypointFromCursor(Cursor cursor) {
        // The argument order must match the Waypoint constructor position by position. Swapping
        // two int columns, such as waypoint_progress and waypoint_distance, would still compile
        // but would silently exchange the two values.
        return new Waypoint(
                getInt(cursor, "waypoints", "waypoint_no"),
                getString(cursor, "waypoints", "waypoint_name"),
                getString(cursor, "waypoints", "waypoint_text"),
                getInt(cursor, "waypoints", "waypoint_progress"),
                getInt(cursor, "waypoints", "waypoint_distance"),
                getString(cursor, "waypoints", "waypoint_images"),
                getInt(cursor, "waypoints", "chapter_no"),
                getString(cursor, "waypoints", "walk_id"),
                getInt(cursor, "waypoints", "isFinished")!=0,
                getDouble(cursor, "waypoints", "read_progress"),
                getDouble(cursor, "waypoints", "lastwaypoint_progress"),
                Waypoint.parseAudioNames(getString(cursor, "waypoints", "waypoint_audio_names"))
        );
    }

    public Stage getChapter(int chapterNo, String walkId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The three conditions make up the chapters primary key (chapter_no, walk_id, userID),
            // so this returns at most one Stage. An empty result is turned into null by the walkId
            // check, in the same way as getWalk.
            String query = "SELECT * FROM chapters WHERE walk_id = ? AND " +
                    "chapter_no = ? AND " +
                    "userID = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(walkId), String.valueOf(chapterNo),
                    String.valueOf(userId)});
            cursor.moveToFirst();
            Stage stage = chapterFromCursor(cursor);
            cursor.close();
            if (stage.walkId != null && !stage.walkId.equals("")) {
                return stage;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * chapter_isowned and isDownloaded are read here, but addChapter and updateChapter never write
     * them. Their values therefore come only from rows or columns filled some other way.
     * lastUpdated holds whole seconds, as written by addChapter.
     */
    public Stage chapterFromCursor(Cursor cursor) {
        return new Stage(
                getInt(cursor, "chapters", "chapter_no"),
                getInt(cursor, "chapters", "chapter_isowned")!=0,
                getString(cursor, "chapters", "walk_id"),
                getInt(cursor, "chapters", "isFinished")!=0,
                getInt(cursor, "chapters", "isDownloaded")!=0,
                getLong(cursor, "chapters", "lastUpdated")
                );
    }

    public Achievement getAchievement(String achievementID) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The key (achiev_id, user_id) is the achievements primary key, so at most one row
            // matches. The predicates are fetched with the argument id through a second query,
            // made while this cursor is still open.
            String query = "SELECT * FROM achievements WHERE achiev_id = ? AND " +
                    "user_id = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(achievementID), String.valueOf(userId)});
            cursor.moveToFirst();
            Achievement achievement = new Achievement(
                    getString(cursor, "achievements", "achiev_id"),
                    getString(cursor, "achievements", "achiev_description"),
                    getPredicates(achievementID),
                    getInt(cursor, "achievements", "achiev_isheroic")!=0,
                    getString(cursor, "achievements", "achiev_followup"),
                    getInt(cursor, "achievements", "achiev_iscompleted")!=0,
                    getInt(cursor, "achievements", "achiev_progress"),
                    getString(cursor, "achievements", "achiev_title"),
                    getLong(cursor, "achievements", "achiev_dateearned")
            );
            cursor.close();
            // When no row matched, the getters return null for achiev_id. The Achievement is still
            // built, but null is returned in its place.
            if (achievement.id != null && !achievement.id.equals("")) {
                return achievement;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each row triggers its own getPredicates query, so n achievements cost n + 1 queries. If an
     * exception occurs partway through, the catch returns the achievements collected up to that
     * row, and the cursor is left unclosed.
     */
    public ArrayList<Achievement> getAchievements() {
        ArrayList<Achievement> result = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT * FROM achievements WHERE " +
                    "user_id = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(userId)});
            while (cursor.moveToNext()) {
                Achievement achievement = new Achievement(
                        getString(cursor, "achievements", "achiev_id"),
                        getString(cursor, "achievements", "achiev_description"),
                        getPredicates(getString(cursor, "achievements", "achiev_id")),
                        getInt(cursor, "achievements", "achiev_isheroic")!=0,
                        getString(cursor, "achievements", "achiev_followup"),
                        getInt(cursor, "achievements", "achiev_iscompleted")!=0,
                        getInt(cursor, "achievements", "achiev_progress"),
                        getString(cursor, "achievements", "achiev_title"),
                        getLong(cursor, "achievements", "achiev_dateearned")
                );
                result.add(achievement);
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * This returns every walk stored for userId, in the order SQLite returns them. An empty table
     * gives an empty list, never null.
     */
    public ArrayList<Walk> getWalks() {
        ArrayList<Walk> result = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT * FROM walks WHERE " +
                    "userID = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(userId)});
            while (cursor.moveToNext()) {
                result.add(walkFromCursor(cursor));
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * This returns the chapters of one walk for the current user. Each row is mapped by
     * chapterFromCursor, so the list is empty when the walk has no chapter rows.
     */
    public ArrayList<Stage> getChapters(String walkId) {
        ArrayList<Stage> result = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT * FROM chapters WHERE " +
                    "walk_id = ? AND " +
                    "userID = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(walkId), String.valueOf(userId)});
            while (cursor.moveToNext()) {
                result.add(chapterFromCursor(cursor));
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * This loads every waypoint the user has across all walks and chapters, using the same mapping
     * as getWaypoint.
     */
    public ArrayList<Waypoint> getAllWaypoints() {
        ArrayList<Waypoint> result = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT * FROM waypoints WHERE " +
                    "userID = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(userId)});
            while (cursor.moveToNext()) {
                result.add(waypointFromCursor(cursor));
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * The bound order here is chapter, walk and then user, matching the order of the placeholders.
     * This differs from the order used in getWaypoint's query.
     */
    public ArrayList<Waypoint> getWaypoints(int chapterNo, String walkId) {
        ArrayList<Waypoint> result = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT * FROM waypoints WHERE " +
                    "chapter_no = ? AND " +
                    "walk_id = ? AND " +
                    "userID = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(chapterNo), String.valueOf(walkId),
                    String.valueOf(userId)});
            while (cursor.moveToNext()) {
                // A row whose Waypoint construction throws is skipped and the loop moves on. One
                // bad row therefore drops only itself, not the rest of the chapter.
                try {
                    result.add(waypointFromCursor(cursor));
                } catch (Exception e) {}
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    public ArrayList<Waypoint> getFinishedWaypoints() {
        ArrayList<Waypoint> result = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT * FROM waypoints WHERE " +
                    "userID = ? AND " +
                    "isFinished = '1'";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(userId)});
            while (cursor.moveToNext()) {
                // As in getWaypoints, a row that fails to map is skipped instead of ending the
                // whole scan.
                try {
                    result.add(waypointFromCursor(cursor));
                } catch (Exception e) {}
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * The column names carry the spelling prediate_ and must match onCreate and addPredicate
     * exactly. A differently spelled name would make getString add a new empty column and return
     * null. The user id is taken from this helper, not from the row.
     */
    public ArrayList<AchievementPredicate> getPredicates(String achievementID) {
        ArrayList<AchievementPredicate> result = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT * FROM predicates WHERE " +
                    "achiev_id = ? AND "+
                    "user_id = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(achievementID), String.valueOf(userId)});
            while (cursor.moveToNext()) {
                AchievementPredicate predicate = new AchievementPredicate(
                        getString(cursor, "predicates", "prediate_firstComparator"),
                        getString(cursor, "predicates", "prediate_conditional"),
                        getString(cursor, "predicates", "prediate_secondComparator"),
                        getString(cursor, "predicates", "achiev_id"),
                        userId
                );
                result.add(predicate);
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * This maps each completed achievement id to its achiev_dateearned value. Because (achiev_id,
     * user_id) is the primary key and the query fixes user_id, no id can appear twice, so no put
     * overwrites another.
     */
    public HashMap<String, Long> getCompletedAchievementDates() {
        HashMap<String, Long> result = new HashMap<>();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT * FROM achievements WHERE " +
                    "user_id = ? AND " +
                    "achiev_iscompleted = '1'";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(userId)});
            while (cursor.moveToNext()) {
                result.put(
                        getString(cursor, "achievements", "achiev_id"),
                        getLong(cursor, "achievements", "achiev_dateearned")
                );
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    public String getString(Cursor cursor, String table, String col) {
        try {
            // getColumnIndex returns -1 when the query result has no column with this name.
            int columnIndex = cursor.getColumnIndex(col);
            if (columnIndex == -1) {
                // The column is added to the table for later queries, but this cursor was built
                // before the ALTER TABLE. The getString(-1) call below therefore throws and the
                // catch returns null. Rows read afterwards see the new column, holding null.
                addColumn(table, col, "TEXT");
            }
            // This also throws when the cursor is not on a row, for example after moveToFirst on
            // an empty result. That case returns null as well.
            return cursor.getString(columnIndex);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This follows the same path as getString, adding the column as INTEGER when it is missing. A
     * missing column, an unpositioned cursor or any other failure yields 0, which the flag readers
     * turn into false.
     */
    public int getInt(Cursor cursor, String table, String col) {
        try {
            int columnIndex = cursor.getColumnIndex(col);
            if (columnIndex == -1) {
                addColumn(table, col, "INTEGER");
            }
            return cursor.getInt(columnIndex);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A missing column is created with the declared type LONG. SQLite gives that name NUMERIC
     * affinity, and the read falls back to 0 for a missing column or row.
     */
    public long getLong(Cursor cursor, String table, String col) {
        try {
            int columnIndex = cursor.getColumnIndex(col);
            if (columnIndex == -1) {
                addColumn(table, col, "LONG");
            }
            return cursor.getLong(columnIndex);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A missing column is created as REAL. The read falls back to 0, so a waypoint with no
     * read_progress column loads with 0.0.
     */
    public double getDouble(Cursor cursor, String table, String col) {
        try {
            int columnIndex = cursor.getColumnIndex(col);
            if (columnIndex == -1) {
                addColumn(table, col, "REAL");
            }
            return cursor.getDouble(columnIndex);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * This looks up the rating for a walk, without any user filter. When no row matches, the
     * getters return null and 0, so the result is {null, 0} rather than null. A null array comes
     * back only when the query itself throws.
     */
    public Object[] getRatedContent(String walkID) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT * FROM rated_content WHERE "+
                    "walk_id = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(walkID)});
            cursor.moveToFirst();
            Object[] result = new Object[]{
                    getString(cursor, "rated_content", "walk_id"),
                    getInt(cursor, "rated_content", "rated_number")
            };
            cursor.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // Finished content

    public HashMap<String, Object> getFinishedContent() {
        // The three result lists are put into the map only after all three queries succeed. An
        // exception in any of them therefore leaves the returned map empty, never partly filled.
        HashMap<String, Object> contents = new HashMap<>();
        try {
            ArrayList<String> walks = new ArrayList<>();
            ArrayList<HashMap<String, String>> chapters = new ArrayList<>();
            ArrayList<HashMap<String, String>> waypoints = new ArrayList<>();

            Cursor cursor = this.getWritableDatabase().rawQuery("SELECT * FROM walks WHERE " +
                    "userID = ? AND " +
                    "walk_isFinished = '1'", new String[]{String.valueOf(userId)});
            while (cursor.moveToNext()) {
                walks.add(
                        getString(cursor, "walks", "walk_id")
                );
            }
            cursor.close();

            cursor = this.getWritableDatabase().rawQuery("SELECT * FROM chapters WHERE " +
                    "userID = ? AND " +
                    "isFinished = '1'", new String[]{String.valueOf(userId)});
            while (cursor.moveToNext()) {
                HashMap<String, String> hash = new HashMap<>();
                hash.put("walkID", getString(cursor, "chapters", "walk_id"));
                // chapter_no is an INTEGER column read through getString, so SQLite hands back its
                // text form; chapter 3 becomes "3".
                hash.put("chapterNumber", getString(cursor, "chapters", "chapter_no"));
                chapters.add(hash);
            }
            cursor.close();

            cursor = this.getWritableDatabase().rawQuery("SELECT * FROM waypoints WHERE " +
                    "userID = ? AND " +
                    "isFinished = '1'", new String[]{String.valueOf(userId)});
            while (cursor.moveToNext()) {
                HashMap<String, String> hash = new HashMap<>();
                hash.put("walkID", getString(cursor, "waypoints", "walk_id"));
                hash.put("chapterNumber", getString(cursor, "waypoints", "chapter_no"));
                // Both numbers are stored as strings, so every map in the list has the keys
                // walkID, chapterNumber and waypointNumber, all with String values.
                hash.put("waypointNumber", getString(cursor, "waypoints", "waypoint_no"));
                waypoints.add(hash);
            }
            cursor.close();

            contents.put("finishedWalks", walks);
            contents.put("finishedChapters", chapters);
            contents.put("finishedWaypoints", waypoints);
        } catch (Exception e) {}
        return contents;
    }

    /**
     * This uses the same query as the first step of getFinishedContent but returns only the ids,
     * and keeps whatever it gathered before any failure.
     */
    public ArrayList<String> getFinishedWalkIds() {
        ArrayList<String> result = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cursor = db.rawQuery("SELECT * FROM walks WHERE " +
                    "userID = ? AND " +
                    "walk_isFinished = '1'", new String[]{String.valueOf(userId)});

            while (cursor.moveToNext()) {
                result.add(getString(cursor, "walks", "walk_id"));
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * This removes only the current user's rows from finished_content. Any failure is ignored, so
     * the caller gets no signal.
     */
    public void deleteFinishedContent() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM finished_content WHERE user_id = ?", new Object[]{String.valueOf(userId)});
        } catch (Exception e) {}
    }

    // Setters
    public boolean addWalk(Walk walk) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            putValue(contentValues, "walks", "walk_id", walk.walkId);
            putValue(contentValues, "walks", "walk_name", walk.name);
            // Column names don't follow the Walk field names: walk_nochapters holds chapterCount
            // and walk_epicDistance holds usesRawSteps. addWalk, updateWalk and walkFromCursor
            // must keep the same pairing.
            putValue(contentValues, "walks", "walk_nochapters", walk.chapterCount);
            putValue(contentValues, "walks", "walk_source", walk.source);
            putValue(contentValues, "walks", "userID", userId);
            putValue(contentValues, "walks", "walk_description", walk.description);
            putValue(contentValues, "walks", "walk_epicDistance", walk.usesRawSteps);
            putValue(contentValues, "walks", "walk_isFinished", walk.finished);
            putValue(contentValues, "walks", "walk_isFree", walk.isFree);
            Log.w("DatabaseHelper", "addWalk: Adding (" + walk.walkId + ", " + walk.name + ", " + walk.chapterCount + ", " + walk.source + ", " + walk.description + ", " + walk.usesRawSteps + ") to walks");
            // result stays -1 when insert throws, so a failed insert and a thrown exception both
            // return false.
            long result = -1;
            try {
                // The primary key is (walk_id, userID), so inserting a walk that already exists
                // for this user fails and returns false. Existing walks are changed through
                // updateWalk instead.
                result = db.insert("walks", null, contentValues);
            } catch (Exception e) {}
            return result != -1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * walk_id alone is the primary key of rated_content, so only one rating per walk can be added
     * across all users. A second add for the same walk returns false, and updateRatedContent is
     * the way to change it.
     */
    public boolean addRatedContent(String walkID, int rating) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            putValue(contentValues, "rated_content", "walk_id", walkID);
            putValue(contentValues, "rated_content", "rated_number", rating);
            Log.w("DatabaseHelper", "addRatedContent: Adding (" + walkID + ", " + rating + ") to rated_content");
            long result = db.insert("rated_content", null, contentValues);
            return result != -1;
        } catch (Exception e) {
            return false;
        }
    }

    // Value storing function
    public void putValue(ContentValues contentValues, String tableName, String key, Object value) {
        String type = "TEXT";
        if (value instanceof String) {
            contentValues.put(key, (String)value);
            type = "TEXT";
        } else if (value instanceof Integer) {
            contentValues.put(key, (Integer)value);
            type = "INTEGER";
        } else if (value instanceof Long) {
            contentValues.put(key, (Long)value);
            type = "LONG";
        } else if (value instanceof Boolean) {
            contentValues.put(key, (Boolean)value);
            type = "INTEGER";
        } else if (value instanceof Double) {
            contentValues.put(key, (Double)value);
            type = "REAL";
        }
        // hasColumn runs a SELECT * for every call, so addWaypoint's thirteen putValue calls issue
        // thirteen extra queries before the insert.
        if (!hasColumn(tableName, key)) {
            addColumn(tableName, key, type);
        }
    }

    /**
     * Table, column and type are joined straight into the SQL text, because placeholders cannot
     * stand for identifiers. Any error, such as a column that already exists, is printed and
     * otherwise ignored.
     */
    public void addColumn(String tableName, String key, String type) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("ALTER TABLE " + tableName + " ADD " + key + " " + type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cursor is never moved to a row. Its column names come from the prepared statement, so
     * this gives the right answer even for an empty table.
     */
    public boolean hasColumn(String tableName, String key) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT * FROM " + tableName;
        Cursor cursor = db.rawQuery(sql, null);

        int result = cursor.getColumnIndex(key);
        cursor.close();
        return result != -1;
    }

    /**
     * This writes the key columns, the finished flag and a timestamp. chapter_isowned and
     * isDownloaded are not set, so a new row holds no value for them.
     */
    public boolean addChapter(Stage chapter) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            putValue(contentValues, "chapters", "chapter_no", chapter.number);
            putValue(contentValues, "chapters", "walk_id", chapter.walkId);
            putValue(contentValues, "chapters", "isFinished", chapter.completed);
            putValue(contentValues, "chapters", "userID", userId);
            Calendar calendar = Calendar.getInstance();
            long time = calendar.getTimeInMillis();
            // Milliseconds are divided by 1000 to give whole seconds; 12,345,678 ms is stored as
            // 12345. chapterFromCursor reads the value back unchanged.
            putValue(contentValues, "chapters", "lastUpdated", time/1000);
            Log.w("DatabaseHelper", "addChapter: Adding (" + chapter.number + ", " + chapter.walkId + ") to chapters");
            long result = db.insert("chapters", null, contentValues);
            return result != -1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The waypoints primary key (waypoint_no, chapter_no, walk_id, userID) makes a second insert
     * of the same waypoint for the same user fail, returning false. updateWaypoint rewrites an
     * existing row.
     */
    public boolean addWaypoint(Waypoint waypoint) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            // As with walks, the columns differ from the fields: waypoint_progress holds distance,
            // waypoint_distance holds steps, chapter_no holds chapter, read_progress holds
            // readProgress and lastwaypoint_progress holds overrideSteps. waypointFromCursor must
            // keep the same pairing.
            putValue(contentValues, "waypoints", "waypoint_no", waypoint.order);
            putValue(contentValues, "waypoints", "waypoint_name", waypoint.title);
            putValue(contentValues, "waypoints", "waypoint_text", waypoint.description);
            putValue(contentValues, "waypoints", "waypoint_progress", waypoint.distance);
            putValue(contentValues, "waypoints", "waypoint_distance", waypoint.steps);
            putValue(contentValues, "waypoints", "waypoint_images", waypoint.iconName);
            putValue(contentValues, "waypoints", "chapter_no", waypoint.chapter);
            putValue(contentValues, "waypoints", "walk_id", waypoint.walkId);
            putValue(contentValues, "waypoints", "isFinished", waypoint.completed);
            putValue(contentValues, "waypoints", "userID", userId);
            putValue(contentValues, "waypoints", "read_progress", waypoint.readProgress);
            putValue(contentValues, "waypoints", "lastwaypoint_progress", waypoint.overrideSteps);
            // The audio-name list is stored as one text column. It must be written with
            // serializeAudioNames so that waypointFromCursor can split it back with
            // parseAudioNames.
            putValue(contentValues, "waypoints", "waypoint_audio_names", Waypoint.serializeAudioNames(waypoint.audioNames));

            Log.w("DatabaseHelper", "addWaypoint: Adding (" + waypoint.order + ", " + waypoint.title + ", " + waypoint.description + ", " + waypoint.distance + ", " + waypoint.steps + ", " + waypoint.iconName + ", " + waypoint.chapter + ", " + waypoint.walkId + ", " + waypoint.readProgress + ", " + Waypoint.serializeAudioNames(waypoint.audioNames) + ") to waypoints");
            long result = db.insert("waypoints", null, contentValues);
            return result != -1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The achievement row and its predicate rows are written as separate inserts with no
     * transaction around them.
     */
    public boolean addAchievement(Achievement achievement) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            putValue(contentValues, "achievements", "achiev_id", achievement.id);
            putValue(contentValues, "achievements", "achiev_description", achievement.description);
            putValue(contentValues, "achievements", "achiev_isheroic", achievement.heroic);
            putValue(contentValues, "achievements", "achiev_followup", achievement.followup);
            putValue(contentValues, "achievements", "user_id", userId);
            putValue(contentValues, "achievements", "achiev_iscompleted", achievement.completed);
            putValue(contentValues, "achievements", "achiev_progress", achievement.progress);
            putValue(contentValues, "achievements", "achiev_title", achievement.title);
            putValue(contentValues, "achievements", "achiev_dateearned", achievement.dateEarned);

            Log.w("DatabaseHelper", "addWalk: Adding (" + achievement.id + ", " + achievement.description + ", " + achievement.heroic + ", " + achievement.followup + ") to achievements");
            long result = -1;
            try {
                result = db.insert("achievements", null, contentValues);
            } catch (Exception e) {}
            // Predicates are inserted even when the achievement insert failed, and their own
            // results are ignored. The boolean returned reflects only the achievement row.
            for (AchievementPredicate predicate : achievement.predicates) {
                addPredicate(predicate, achievement.id);
            }
            return result != -1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The primary key covers all three predicate texts plus achiev_id and user_id. Adding an
     * identical predicate a second time for the same achievement and user therefore fails and
     * returns false.
     */
    public boolean addPredicate(AchievementPredicate predicate, String achievementID) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            putValue(contentValues, "predicates", "prediate_firstComparator", predicate.firstComparator);
            putValue(contentValues, "predicates", "prediate_conditional", predicate.conditional);
            putValue(contentValues, "predicates", "prediate_secondComparator", predicate.secondComparator);
            putValue(contentValues, "predicates", "achiev_id", achievementID);
            putValue(contentValues, "predicates", "user_id", userId);

            Log.w("DatabaseHelper", "addWalk: Adding (" + predicate.firstComparator + ", " + predicate.conditional + ", " + predicate.secondComparator + ") to predicates");
            long result = db.insert("predicates", null, contentValues);
            return result != -1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * purchase_token is the primary key, so the same token can be stored only once.
     * deleteUnvalidatedPurchase removes it by that token.
     */
    public boolean addUnvalidatedPurchase(String token, String data) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            putValue(contentValues, "unvalidated_purchases", "purchase_token", token);
            putValue(contentValues, "unvalidated_purchases", "purchase_JSON", data);

            Log.w("DatabaseHelper", "addUnvalidatedPurchase: Adding (" + token + ", " + data + ") to unvalidated_purchases");
            long result = db.insert("unvalidated_purchases", null, contentValues);
            return result != -1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * As with unvalidated purchases, the token is the primary key. A repeated token makes this
     * return false.
     */
    public boolean addUnconsumedPurchase(String token, String data) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            putValue(contentValues, "unconsumed_purchases", "purchase_token", token);
            putValue(contentValues, "unconsumed_purchases", "purchase_JSON", data);

            Log.w("DatabaseHelper", "addUnconsumedPurchase: Adding (" + token + ") to unconsumed_purchases");
            long result = db.insert("unconsumed_purchases", null, contentValues);
            return result != -1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * date_string is the primary key, so each label can be added once. Later counts for the same
     * label go through updateTravellingDay.
     */
    public boolean addTravellingDay(NamedCount day) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            putValue(contentValues, "travelling_days", "date_string", day.label);
            putValue(contentValues, "travelling_days", "steps", day.count);
            Log.w("DatabaseHelper", "addWalk: Adding (" + day.label + ", " + day.count + ") to travelling_days");
            long result = -1;
            try {
                result = db.insert("travelling_days", null, contentValues);
            } catch (Exception e) {}
            return result != -1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * updateAchievement calls this before re-inserting the current predicates, so the stored set
     * is replaced rather than merged.
     */
    public void deletePredicates(String achievementID) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            db.execSQL("DELETE FROM predicates WHERE achiev_id = ? AND user_id = ?",
                    new Object[]{String.valueOf(achievementID), String.valueOf(userId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter is matched against purchase_token, so callers pass the token, not the JSON.
     * Failures are ignored.
     */
    public void deleteUnconsumedPurchase(String data) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM unconsumed_purchases WHERE purchase_token = ?", new Object[]{String.valueOf(data)});
        } catch (Exception e) {}
    }

    /**
     * This deletes by token from unvalidated_purchases, the counterpart of addUnvalidatedPurchase.
     */
    public void deleteUnvalidatedPurchase(String data) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM unvalidated_purchases WHERE purchase_token = ?", new Object[]{String.valueOf(data)});
        } catch (Exception e) {}
    }

    /**
     * The row is found by (walk_id, userID). walk_id is also in the values but is set to the same
     * id, and userID is not rewritten, so the row keeps its key.
     */
    public boolean updateWalk(Walk walk) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            putValue(contentValues, "walks", "walk_id", walk.walkId);
            putValue(contentValues, "walks", "walk_name", walk.name);
            putValue(contentValues, "walks", "walk_nochapters", walk.chapterCount);
            putValue(contentValues, "walks", "walk_source", walk.source);
            putValue(contentValues, "walks", "walk_description", walk.description);
            putValue(contentValues, "walks", "walk_epicDistance", walk.usesRawSteps);
            putValue(contentValues, "walks", "walk_isFinished", walk.finished);
            putValue(contentValues, "walks", "walk_isFree", walk.isFree);
            Log.w("DatabaseHelper", "updateWalk: Updating (" + walk.walkId + ", " + walk.name + ", " + walk.chapterCount + ", " + walk.source + ", " + walk.description + ", " + walk.usesRawSteps + ") to walks");
            // update returns the number of rows changed. A walk with no stored row gives 0 and
            // false, not an insert.
            long result = db.update(
                    "walks",
                    contentValues,
                    "walk_id = ? AND " +
                            "userID = ?",
                    new String[]{String.valueOf(walk.walkId), String.valueOf(userId)}
            );
            return result > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This matches on all four key columns, taken from the waypoint itself, so the key columns are
     * rewritten with their existing values and only the other fields change. userID is left out of
     * the values, unlike in addWaypoint.
     */
    public boolean updateWaypoint(Waypoint waypoint) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            putValue(contentValues, "waypoints", "waypoint_no", waypoint.order);
            putValue(contentValues, "waypoints", "waypoint_name", waypoint.title);
            putValue(contentValues, "waypoints", "waypoint_text", waypoint.description);
            putValue(contentValues, "waypoints", "waypoint_progress", waypoint.distance);
            putValue(contentValues, "waypoints", "waypoint_distance", waypoint.steps);
            putValue(contentValues, "waypoints", "waypoint_images", waypoint.iconName);
            putValue(contentValues, "waypoints", "chapter_no", waypoint.chapter);
            putValue(contentValues, "waypoints", "walk_id", waypoint.walkId);
            putValue(contentValues, "waypoints", "isFinished", waypoint.completed);
            putValue(contentValues, "waypoints", "read_progress", waypoint.readProgress);
            putValue(contentValues, "waypoints", "lastwaypoint_progress", waypoint.overrideSteps);
            putValue(contentValues, "waypoints", "waypoint_audio_names", Waypoint.serializeAudioNames(waypoint.audioNames));
            long result = db.update(
                    "waypoints",
                    contentValues,
                    "waypoint_no = ? AND " +
                            "walk_id = ? AND " +
                            "chapter_no = ? AND " +
                            "userID = ?",
                    new String[]{String.valueOf(waypoint.order), String.valueOf(waypoint.walkId),
                            String.valueOf(waypoint.chapter), String.valueOf(userId)}
            );
            Log.w("DatabaseHelper", "addWaypoint: Adding (" + waypoint.order + ", " + waypoint.title + ", " + waypoint.description + ", " + waypoint.distance + ", " + waypoint.steps + ", " + waypoint.iconName + ", " + waypoint.chapter + ", " + waypoint.walkId + ", " + waypoint.completed + ") to waypoints");
            return result > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This rewrites the key columns and the finished flag of the matching chapter and sets
     * lastUpdated to the current time in seconds. It returns false when no such chapter exists for
     * this user.
     */
    public boolean updateChapter(Stage chapter) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            putValue(contentValues, "chapters", "chapter_no", chapter.number);
            putValue(contentValues, "chapters", "walk_id", chapter.walkId);
            putValue(contentValues, "chapters", "isFinished", chapter.completed);
            putValue(contentValues, "chapters", "userID", userId);
            Calendar calendar = Calendar.getInstance();
            long time = calendar.getTimeInMillis();
            putValue(contentValues, "chapters", "lastUpdated", time/1000);
            Log.w("DatabaseHelper", "addChapter: Adding (" + chapter.number + ", " + chapter.walkId + ") to chapters");

            long result = db.update(
                    "chapters",
                    contentValues,
                    "chapter_no = ? AND " +
                            "walk_id = ? AND " +
                            "userID = ?",
                    new String[]{String.valueOf(chapter.number), String.valueOf(chapter.walkId), String.valueOf(userId)}
            );
            return result > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * achiev_id is not in the values, so the row keeps its id. The boolean returned reflects only
     * the achievement row, not the predicate rewrite that follows.
     */
    public boolean updateAchievement(Achievement achievement) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            putValue(contentValues, "achievements", "achiev_description", achievement.description);
            putValue(contentValues, "achievements", "achiev_isheroic", achievement.heroic);
            putValue(contentValues, "achievements", "achiev_followup", achievement.followup);
            putValue(contentValues, "achievements", "achiev_iscompleted", achievement.completed);
            putValue(contentValues, "achievements", "achiev_progress", achievement.progress);
            putValue(contentValues, "achievements", "achiev_title", achievement.title);
            putValue(contentValues, "achievements", "achiev_dateearned", achievement.dateEarned);

            long result = db.update(
                    "achievements",
                    contentValues,
                    "achiev_id = ? AND " +
                            "user_id = ?",
                    new String[]{String.valueOf(achievement.id), String.valueOf(userId)}
            );
            Log.w("DatabaseHelper", "updateAchievement: Updating (" + achievement.title + ", " + achievement.description + ", " + achievement.heroic + ", " + achievement.followup + ", " + achievement.note + ") to achievements");
            // The old predicates are deleted first, so that predicates removed from the object
            // also disappear from the table. A predicate insert that fails afterwards leaves it
            // missing.
            deletePredicates(achievement.id);
            for (AchievementPredicate predicate : achievement.predicates) {
                addPredicate(predicate, predicate.achievementId);
            }
            return result > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * walk_id is both the match condition and a value here, so the rating is the only thing that
     * changes. The result is false when no rating row exists for the walk.
     */
    public boolean updateRatedContent(String walkID, int rating) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            putValue(contentValues, "rated_content", "walk_id", walkID);
            putValue(contentValues, "rated_content", "rated_number", rating);
            Log.w("DatabaseHelper", "updateRatedContent: Updating (" + walkID + ", " + rating + ") to rated_content");

            long result = db.update(
                    "rated_content",
                    contentValues,
                    "walk_id = ?",
                    new String[]{String.valueOf(walkID)}
            );
            return result > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The row is found by its label alone. date_string is also rewritten with the same text, so
     * only steps changes.
     */
    public boolean updateTravellingDay(NamedCount day) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            putValue(contentValues, "travelling_days", "date_string", day.label);
            putValue(contentValues, "travelling_days", "steps", day.count);

            long result = db.update(
                    "travelling_days",
                    contentValues,
                    "date_string = ?",
                    new String[]{String.valueOf(day.label)}
            );
            Log.w("DatabaseHelper", "updateTravellingDay: Updating (" + day.label + ", " + day.count + ") to travelling_days");
            return result > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create tables
        String queryCreateWalks = "CREATE TABLE walks (walk_id TEXT, " +
                "walk_name TEXT, " +
                "walk_nochapters INTEGER, " +
                "walk_source TEXT, " +
                "userID TEXT, " +
                "walk_description TEXT, " +
                "walk_epicDistance BOOLEAN, " +
                "walk_isFinished BOOLEAN, " +
                "walk_isFree BOOLEAN, PRIMARY KEY (walk_id, userID))";
        db.execSQL(queryCreateWalks);

        // The chapters key (chapter_no, walk_id, userID) lets each user hold their own copy of the
        // same chapter.
        db.execSQL("CREATE TABLE chapters (chapter_no INTEGER, " +
                "chapter_isowned BOOLEAN, " +
                "walk_id TEXT REFERENCES walks(walk_id) ON UPDATE CASCADE, " +
                "isFinished BOOLEAN, " +
                "userID TEXT, " +
                "isDownloaded BOOLEAN, " +
                "lastUpdated LONG, PRIMARY KEY (chapter_no, walk_id, userID))");

        // The waypoints key includes chapter_no and walk_id. A waypoint number therefore only
        // needs to be unique within one chapter of one walk for each user.
        db.execSQL("CREATE TABLE waypoints (waypoint_no INTEGER, " +
                "waypoint_name TEXT, " +
                "waypoint_text TEXT, " +
                "waypoint_progress REAL, " +
                "waypoint_distance INTEGER, " +
                "waypoint_images TEXT, " +
                "chapter_no INTEGER REFERENCES chapters(chapter_no) ON UPDATE CASCADE, " +
                "walk_id TEXT REFERENCES walks(walk_id) ON UPDATE CASCADE, " +
                "isFinished BOOLEAN, " +
                "userID TEXT, " +
                "read_progress REAL, " +
                "lastwaypoint_progress REAL, " +
                "waypoint_audio_names TEXT, " +
                "PRIMARY KEY (waypoint_no, chapter_no, walk_id, userID))");

        db.execSQL("CREATE TABLE achievements (achiev_id TEXT, " +
                "achiev_description TEXT, " +
                "achiev_isheroic BOOLEAN, " +
                "achiev_followup TEXT, " +
                "user_id TEXT, " +
                "achiev_iscompleted BOOLEAN, " +
                "achiev_progress INTEGER, " +
                "achiev_title TEXT, " +
                "achiev_dateearned LONG, " +
                "PRIMARY KEY (achiev_id, user_id))");

        // The predicate primary key is the three predicate texts plus achiev_id and user_id.
        db.execSQL("CREATE TABLE predicates (prediate_firstComparator TEXT, " +
                "prediate_conditional TEXT, " +
                "prediate_secondComparator TEXT, " +
                "achiev_id TEXT REFERENCES achievements(achiev_id) ON UPDATE CASCADE, " +
                "user_id TEXT, " +
                "PRIMARY KEY (prediate_firstComparator, prediate_conditional, prediate_secondComparator, achiev_id, user_id))");

        db.execSQL("CREATE TABLE unconsumed_purchases (purchase_token TEXT, " +
                "purchase_JSON TEXT, " +
                "PRIMARY KEY (purchase_token))");

        db.execSQL("CREATE TABLE unvalidated_purchases (purchase_token TEXT, " +
                "purchase_JSON TEXT, " +
                "PRIMARY KEY (purchase_token))");

        // content_id is an auto-increment key, so unlike the other tables any number of identical
        // rows can be stored here.
        db.execSQL("CREATE TABLE finished_content (content_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "walk_id TEXT, " +
                "chapter_number INTEGER, " +
                "waypoint_number INTEGER, " +
                "user_id TEXT)");

        // rated_content is keyed by walk_id only, with no user column, so ratings are shared by
        // every userId on the device.
        db.execSQL("CREATE TABLE rated_content (walk_id TEXT PRIMARY KEY, " +
                "rated_number INTEGER)");

        db.execSQL("CREATE TABLE travelling_days" +
                " (date_string TEXT, " +
                "steps INTEGER, " +
                "PRIMARY KEY (date_string))");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a move from version 1 does any work: it creates the travelling_days table that
        // onCreate also builds, so the two definitions must stay identical. Other upgrades change
        // nothing.
        if (oldVersion == 1) {
            // Version 1 databases lack the travelling_days table
            try {
                db.execSQL("CREATE TABLE travelling_days" +
                        " (date_string TEXT, " +
                        "steps INTEGER, " +
                        "PRIMARY KEY (date_string))");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The log tag comes from AppStorage.getAppName(). The call is wrapped so that a
            // failure there cannot abort the upgrade.
            Log.w(AppStorage.getAppName() + ":", "On upgrade is called");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lookup is by date_string alone, the table's primary key. An empty result leaves the label
     * null through getString, and the method returns null.
     */
    public NamedCount getTravellingDay(String dateString) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT * FROM travelling_days WHERE date_string = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(dateString)});
            cursor.moveToFirst();
            NamedCount day = new NamedCount(
                    getString(cursor, "travelling_days", "date_string"),
                    getInt(cursor, "travelling_days", "steps")
            );
            cursor.close();
            if (day.label != null && !day.label.equals("")) {
                return day;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This returns every stored day, with no user filter since the table has no user column. An
     * error returns the rows read so far.
     */
    public ArrayList<NamedCount> getTravellingDays() {
        ArrayList<NamedCount> result = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT * FROM travelling_days";
            Cursor cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                NamedCount namedCount = new NamedCount(
                        getString(cursor, "travelling_days", "date_string"),
                        getInt(cursor, "travelling_days", "steps")
                );
                result.add(namedCount);
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * This loads every waypoint of the chapter just to compare the given number with the value
     * WalkProgress.getMinWaypointNumber returns for that list.
     */
    public boolean isFirstWaypointNumber(int index, String walkID, int waypointNumber) {
        ArrayList<Waypoint> waypoints = getWaypoints(index, walkID);
        return waypointNumber == WalkProgress.getMinWaypointNumber(waypoints);
    }

    /**
     * The previous waypoint always has order - 1. The chapter drops by one only when the current
     * waypoint is the chapter's first. For example, chapter 3, order 7 looks up chapter 2, order 6
     * when 7 is the lowest number in chapter 3, and chapter 3, order 6 otherwise. The lookup finds
     * a row only if that chapter holds that number, and otherwise returns null.
     */
    public Waypoint getPreviousWaypoint(Waypoint currentWaypoint) {
        int index = currentWaypoint.chapter;
        if (isFirstWaypointNumber(index, currentWaypoint.walkId, currentWaypoint.order)) {
            index -= 1;
        }
        return getWaypoint(index, currentWaypoint.walkId, currentWaypoint.order - 1);
    }

    /**
     * This maps each stored token to its JSON text. Unlike the other list getters, it returns null
     * rather than an empty map when the query fails.
     */
    public HashMap<String, String> getUnvalidatedPurchases() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT * FROM unvalidated_purchases";
            Cursor cursor = db.rawQuery(query, null);
            HashMap<String, String> result = new HashMap<>();
            while (cursor.moveToNext()) {
                String token = getString(cursor, "unvalidated_purchases", "purchase_token");
                String json = getString(cursor, "unvalidated_purchases", "purchase_JSON");
                result.put(token, json);
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}

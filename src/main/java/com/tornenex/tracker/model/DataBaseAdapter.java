/*
 * Keeps the tracker's local data in one SQLite database reached through a single shared adapter:
 * waypoint and motion JSON per watch and day, notification messages, chat records, logged-in users
 * and watch answers (package messages). Most tables use a text primary key made by joining fields
 * with commas. That lets prefix LIKE queries on "userID,imei" or "imei" pick out one user's or one
 * device's rows, and lets REPLACE writes overwrite a row whose fields are the same. Public methods
 * build the key and ContentValues, then call the private exec helpers, which open the shared
 * handle through a reference counter. The query helpers leave that count raised, so each reader
 * closes its cursor and then calls closeDatabase. GetDBAdapter must run before getInstance returns
 * an adapter, and several reads and writes take the active user or buddy from QQConnectList.
 */
package com.tornenex.tracker.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.datastorage.NotificationMessage;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataBaseAdapter {

    /**
     * The one adapter. GetDBAdapter creates it and CloseTrackerDataBase clears it, so a later
     * GetDBAdapter builds a fresh one.
     */
    private static DataBaseAdapter SignalDBAdapter = null;
    private static final String DATABASE_NAME = "TrackerDataBase.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * it is higher. onUpgrade only migrates from stored versions 2 and 3.
     */
    private static final int DATABASE_VERSION = 4;
    private Context DBContext;
    /**
     * Shared handle for all helpers. openDatabase replaces it when the open count goes from 0 to
     * 1, and the exec helpers run their statements on this field rather than on their local copy.
     */
    private static SQLiteDatabase SQLiteDatabase = null;
    /**
     * Created once per adapter in CreateTrackerDataBase; openDatabase asks it for a new writable
     * handle each time the count restarts.
     */
    private static DataBaseHelper DBHelper = null;
    /**
     * Number of callers currently using the handle: openDatabase adds one and closeDatabase takes
     * one away. The handle opened in CreateTrackerDataBase is not counted.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    // Waypoints
    private final static String TABLE_WAYPOINTS = "TableWaypoints";
    /**
     * Holds "imei,date", for example "86,20" for device "86" and date part "20".
     */
    private final static String PARAMETER_WAYPOINTS_PRIMARY_KEY = "ParameterWaypointsPrimaryKey";
    private final static String PARAMETER_WAYPOINTS_CONTENT_JSON = "ParameterWaypointsContentJSON";

    // Motions
    private final static String TABLE_MOTIONS = "TableMotions";
    /**
     * Holds "imei,date", built the same way as the waypoint key.
     */
    private final static String PARAMETER_MOTIONS_PRIMARY_KEY = "ParameterMotionsPrimaryKey";
    private final static String PARAMETER_MOTIONS_CONTENT_JSON = "ParameterMotionsContentJSON";

    // Common
    private final static String PARAMETER_IMEI = "IMEI";
    /**
     * Shared by the waypoint, motion and notification tables; each table has its own copy of the
     * column.
     */
    private final static String PARAMETER_DATE = "Date";
    private final static String PARAMETER_TIME = "Time";
    private static final String PARAMETER_USERID = "UserID";

    // NotificationMessage
    private static final String TABLE_NOTIFICATION_MESSAGES = "TableNotificationMessages";
    /**
     * Holds "userID,imei,typeIndex,date time". For user "7", device "86" and type index 2 the key
     * starts "7,86,2," and ends with the message's date, a space and its time.
     */
    private static final String PARAMETER_NOTIFICATION_MESSAGES_PRIMARY_KEY = "ParameterNotificationMessagePrimaryKey";
    private static final String PARAMETER_NOTIFICATION_MESSAGES_TYPE = "ParameterNotificationMessageType";
    /**
     * 0 means unread and 1 means read; the unread counts test for 0 and the mark-as-read methods
     * write 1.
     */
    private static final String PARAMETER_NOTIFICATION_MESSAGES_HASREAD = "ParameterNotificationMessageHasRead";
    /**
     * JSON text built by ComposeNotificationMessageContentString from the message fields that have
     * no column of their own.
     */
    private static final String PARAMETER_NOTIFICATION_MESSAGES_CONTENT = "ParameterNotificationMessageContent";

    // Chat
    private static final String TABLE_CHATS = "TableChats";
    /**
     * Holds "userID,imei,direction,roleIndex,dateInterval". For example "7,86,0,1,5000" is user 7,
     * device 86, direction 0, role index 1 and interval 5000.
     */
    private static final String PARAMETER_CHAT_PRIMARY_KEY = "ChatPrimaryKey";
    private static final String PARAMETER_CHAT_TYPE = "ChatType";
    /**
     * Declared as double but holds a millisecond value. CreateChat casts it back to long and
     * passes it to Date.
     */
    private static final String PARAMETER_CHAT_DATE_INTERVAL = "ChatDateInterval";
    private static final String PARAMETER_CHAT_DIRECTION = "ChatDirection";
    private static final String PARAMETER_CHAT_STATE = "ChatState";
    private static final String PARAMETER_CHAT_HASREAD = "ChatHasRead";
    private static final String PARAMETER_CHAT_IS_GROUP = "ChatIsGroup";
    private static final String PARAMETER_CHAT_SERVICE_PATH = "ChatServicePath";
    private static final String PARAMETER_CHAT_CONTENT = "ChatContent";
    private static final String PARAMETER_CHAT_RECEIVED_ROLE_INDEX = "ChatRoleIndex";
    /**
     * Added by the 2-to-3 migration, which fills 0 for old rows. CreateChat treats 0 or less as
     * having no local date.
     */
    private static final String PARAMETER_CHAT_LOCAL_DATE_INTERVAL = "ChatLocalDateInterval";

    // Users: the accounts that logged in on this phone
    private static final String TABLE_USERS = "TableUsers";
    /**
     * Filled with System.currentTimeMillis() by AddUser.
     */
    private static final String PARAMETER_USER_LOGIN_TIME = "UserLoginTime";

    // PackageMessage: watch answers to transparent queries
    private static final String TABLE_PACKAGE_MESSAGES = "TablePackageMessages";
    /**
     * Holds "imei,dateTime,type", built by getPackageMessageKey.
     */
    private static final String PARAMETER_PACKAGE_MESSAGE_PRIMARY_KEY = "PackageMessagePrimaryKey";
    private static final String PARAMETER_PACKAGE_MESSAGE_TYPE = "PackageMessageType";
    private static final String PARAMETER_PACKAGE_MESSAGE_CONTENT = "PackageMessageContent";
    /**
     * getPackageMessages sorts on this column, newest first.
     */
    private static final String PARAMETER_PACKAGE_MESSAGE_DATE_TIME = "PackageMessageDateTime";

    // 公共
    private final static String PARAMETER_TYPE_PRIMARY_KEY = "PRIMARY KEY";
    private final static String PARAMETER_TYPE_TEXT = "TEXT";
    private final static String PARAMETER_TYPE_INTEGER = "INTEGER";
    private final static String PARAMETER_TYPE_DOUBLE = "double";

    /**
     * Private so that instances come only from GetDBAdapter. The database is opened, and created
     * or upgraded if needed, before the constructor returns.
     */
    private DataBaseAdapter(Context context) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "DataBaseAdapter");
        DBContext = context;
        CreateTrackerDataBase();
    }

    /**
     * The lock on the class makes sure two threads arriving first still get one adapter. A context
     * passed after the first call is ignored.
     */
    public synchronized static DataBaseAdapter GetDBAdapter(Context context) {
        if (SignalDBAdapter == null) {
            SignalDBAdapter = new DataBaseAdapter(context);
        }

        return SignalDBAdapter;
    }

    /**
     * The adapter GetDBAdapter built (the application builds it at start), or null before that.
     */
    public static DataBaseAdapter getInstance() {
        return SignalDBAdapter;
    }

    /**
     * Opening through the helper runs onCreate or onUpgrade when needed. If a writable handle
     * can't be had, the read-only handle is kept instead, and write calls will then fail on it.
     */
    private void CreateTrackerDataBase() throws SQLException {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "createTrackerDataBase");
        DBHelper = new DataBaseHelper(DBContext);

        try {
            SQLiteDatabase = DBHelper.getWritableDatabase();
        } catch (SQLException e) {
            SQLiteDatabase = DBHelper.getReadableDatabase();
        }
    }

    /**
     * Closes the helper and the handle and drops the singleton. The static helper and handle
     * fields keep their closed objects until the next adapter replaces them.
     */
    public void CloseTrackerDataBase() {
        DBHelper.close();
        SQLiteDatabase.close();
        SignalDBAdapter = null;
    }

    /**
     * Only the caller that raises the count from 0 to 1 fetches a new handle; callers that nest
     * inside reuse it. For example, a first call moves 0 to 1 and reopens, and a second concurrent
     * use moves 1 to 2 and shares it.
     */
    private synchronized SQLiteDatabase openDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            SQLiteDatabase = DBHelper.getWritableDatabase();
        }
        return SQLiteDatabase;
    }

    /**
     * The handle is closed only when the count drops to 0. Each openDatabase must be matched by
     * exactly one closeDatabase, or the handle either stays open or closes under another user.
     */
    private synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0) {
            SQLiteDatabase.close();
        }
    }

    /**
     * SQLite REPLACE deletes any row with the same primary key and inserts the new one, so every
     * column is rewritten. Columns missing from values become NULL.
     */
    private synchronized void replaceExecSQL(String table, ContentValues values) {
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            SQLiteDatabase.replace(table, null, values);
        }
        closeDatabase();
    }

    /**
     * Opens, deletes the rows that match and closes again, so the open count is back where it
     * started.
     */
    private synchronized void deleteExecSQL(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            SQLiteDatabase.delete(table, whereClause, whereArgs);
        }
        closeDatabase();
    }

    /**
     * Changes only the columns named in values on rows that match whereClause; if none match,
     * nothing changes.
     */
    private synchronized void updateExecSQL(String table, ContentValues values, String whereClause,
                                            String[] whereArgs) {
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            SQLiteDatabase.update(table, values, whereClause, whereArgs);
        }
        closeDatabase();
    }

    /**
     * Returns an open cursor and leaves the open count raised. The caller must close the cursor
     * and then call closeDatabase, as every reader below does.
     */
    private synchronized Cursor rawQueryExecSQL(String sql, String[] selectionArgs) {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        if (db != null) {
            cursor = SQLiteDatabase.rawQuery(sql, selectionArgs);
        }
        return cursor;
    }

    /**
     * Same contract as rawQueryExecSQL: the cursor is returned still open and the count is not
     * lowered here.
     */
    private synchronized Cursor queryExecSQL(String table, String[] columns, String selection,
                                             String[] selectionArgs) {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        if (db != null) {
            cursor = SQLiteDatabase.query(table, columns, selection, selectionArgs, null, null, null);
        }
        return cursor;
    }

    /**
     * Builds the schema on first open and migrates older files. The adapter's helper field holds
     * the instance.
     */
    private class DataBaseHelper extends SQLiteOpenHelper {

        public DataBaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each statement uses IF NOT EXISTS so onUpgrade can call onCreate again and only add
            // the tables that are missing. This one reads "CREATE TABLE IF NOT EXISTS
            // TableWaypoints (ParameterWaypointsPrimaryKey TEXT PRIMARY KEY, IMEI TEXT, Date TEXT,
            // ParameterWaypointsContentJSON TEXT)".
            String TableWaypointsSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_WAYPOINTS + " ("
                    + PARAMETER_WAYPOINTS_PRIMARY_KEY + " " + PARAMETER_TYPE_TEXT + " " + PARAMETER_TYPE_PRIMARY_KEY + ", " + PARAMETER_IMEI + " "
                    + PARAMETER_TYPE_TEXT + ", " + PARAMETER_DATE + " " + PARAMETER_TYPE_TEXT + ", "
                    + PARAMETER_WAYPOINTS_CONTENT_JSON + " " + PARAMETER_TYPE_TEXT + ")";

            String TableMotionsSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_MOTIONS + " ("
                    + PARAMETER_MOTIONS_PRIMARY_KEY + " " + PARAMETER_TYPE_TEXT + " " + PARAMETER_TYPE_PRIMARY_KEY + ", " + PARAMETER_IMEI + " "
                    + PARAMETER_TYPE_TEXT + ", " + PARAMETER_DATE + " " + PARAMETER_TYPE_TEXT + ", "
                    + PARAMETER_MOTIONS_CONTENT_JSON + " " + PARAMETER_TYPE_TEXT + ")";

            // Type and read flag are INTEGER; date, time and the JSON content are TEXT.
            String TableNotificationMessagesSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NOTIFICATION_MESSAGES + " ("
                    + PARAMETER_NOTIFICATION_MESSAGES_PRIMARY_KEY + " " + PARAMETER_TYPE_TEXT + " " + PARAMETER_TYPE_PRIMARY_KEY + ", "
                    + PARAMETER_USERID + " " + PARAMETER_TYPE_TEXT + ", " + PARAMETER_IMEI + " " + PARAMETER_TYPE_TEXT + ", "
                    + PARAMETER_NOTIFICATION_MESSAGES_TYPE + " " + PARAMETER_TYPE_INTEGER + ", " + PARAMETER_DATE + " " + PARAMETER_TYPE_TEXT + ", "
                    + PARAMETER_TIME + " " + PARAMETER_TYPE_TEXT + ", " + PARAMETER_NOTIFICATION_MESSAGES_HASREAD + " " + PARAMETER_TYPE_INTEGER + ", "
                    + PARAMETER_NOTIFICATION_MESSAGES_CONTENT + " " + PARAMETER_TYPE_TEXT + ")";

            // Thirteen columns. The migration from version 2 copies the first twelve and fills the
            // last one, ChatLocalDateInterval.
            String TableChatSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_CHATS + " (" +
                    PARAMETER_CHAT_PRIMARY_KEY + " " + PARAMETER_TYPE_TEXT + " " + PARAMETER_TYPE_PRIMARY_KEY + ", " +
                    PARAMETER_USERID + " " + PARAMETER_TYPE_TEXT + ", " +
                    PARAMETER_IMEI + " " + PARAMETER_TYPE_TEXT + ", " +
                    PARAMETER_CHAT_TYPE + " " + PARAMETER_TYPE_INTEGER + ", " +
                    PARAMETER_CHAT_RECEIVED_ROLE_INDEX + " " + PARAMETER_TYPE_INTEGER + ", " +
                    PARAMETER_CHAT_DATE_INTERVAL + " " + PARAMETER_TYPE_DOUBLE + ", " +
                    PARAMETER_CHAT_DIRECTION + " " + PARAMETER_TYPE_INTEGER + ", " +
                    PARAMETER_CHAT_HASREAD + " " + PARAMETER_TYPE_INTEGER + ", " +
                    PARAMETER_CHAT_STATE + " " + PARAMETER_TYPE_INTEGER + ", " +
                    PARAMETER_CHAT_IS_GROUP + " " + PARAMETER_TYPE_INTEGER + ", " +
                    PARAMETER_CHAT_SERVICE_PATH + " " + PARAMETER_TYPE_TEXT + ", " +
                    PARAMETER_CHAT_CONTENT + " " + PARAMETER_TYPE_TEXT + ", " +
                    PARAMETER_CHAT_LOCAL_DATE_INTERVAL + " " + PARAMETER_TYPE_DOUBLE + ")";

            // One row per account, keyed by UserID alone, so a repeated AddUser replaces that
            // account's login time.
            String TableUsersSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_USERS + " ("
                    + PARAMETER_USERID + " " + PARAMETER_TYPE_TEXT + " " + PARAMETER_TYPE_PRIMARY_KEY + ", "
                    + PARAMETER_USER_LOGIN_TIME + " " + PARAMETER_TYPE_INTEGER + ")";

            // Separate IMEI and date-time columns let getPackageMessages filter by device and sort
            // by time without parsing the key.
            String TablePackageMessagesSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_PACKAGE_MESSAGES + " ("
                    + PARAMETER_PACKAGE_MESSAGE_PRIMARY_KEY + " " + PARAMETER_TYPE_TEXT + " " + PARAMETER_TYPE_PRIMARY_KEY + ", "
                    + PARAMETER_IMEI + " " + PARAMETER_TYPE_TEXT + ", "
                    + PARAMETER_PACKAGE_MESSAGE_TYPE + " " + PARAMETER_TYPE_INTEGER + ", "
                    + PARAMETER_PACKAGE_MESSAGE_CONTENT + " " + PARAMETER_TYPE_TEXT + ", "
                    + PARAMETER_PACKAGE_MESSAGE_DATE_TIME + " " + PARAMETER_TYPE_INTEGER + ")";

            // No table refers to another, so the order of creation does not matter.
            db.execSQL(TableWaypointsSQL);
            db.execSQL(TableMotionsSQL);
            db.execSQL(TableNotificationMessagesSQL);
            db.execSQL(TableChatSQL);
            db.execSQL(TableUsersSQL);
            db.execSQL(TablePackageMessagesSQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Branches on the version being upgraded from. The cases fall through, so the move
            // from 2 also runs the step from 3; any other old version does nothing.
            switch (oldVersion) {
                // Rename, recreate, copy, drop. The old chat table is renamed, onCreate creates
                // the new TableChats with the extra column (and any other missing tables), old
                // rows are copied across and the renamed table is removed.
                case 2://版本 2->3
                    try {
                        // All four statements share one transaction. If any throws,
                        // setTransactionSuccessful is skipped and endTransaction rolls back; the
                        // exception is only printed, and the switch still falls into case 3.
                        db.beginTransaction();
                        String tempTableName = "TableChats_temp";
                        String sql = "ALTER TABLE " + TABLE_CHATS + " RENAME TO " + tempTableName;
                        db.execSQL(sql);
                        onCreate(db);

                        String columns = PARAMETER_CHAT_PRIMARY_KEY +
                                ", " + PARAMETER_USERID +
                                ", " + PARAMETER_IMEI +
                                ", " + PARAMETER_CHAT_TYPE +
                                ", " + PARAMETER_CHAT_RECEIVED_ROLE_INDEX +
                                ", " + PARAMETER_CHAT_DATE_INTERVAL +
                                ", " + PARAMETER_CHAT_DIRECTION +
                                ", " + PARAMETER_CHAT_HASREAD +
                                ", " + PARAMETER_CHAT_STATE +
                                ", " + PARAMETER_CHAT_IS_GROUP +
                                ", " + PARAMETER_CHAT_SERVICE_PATH +
                                ", " + PARAMETER_CHAT_CONTENT;

                        // Target list: the twelve old columns plus ChatLocalDateInterval, thirteen
                        // names in all.
                        String columnsNew = columns + ", " + PARAMETER_CHAT_LOCAL_DATE_INTERVAL;
                        // Source list: the twelve old columns plus the literal 0, so each copied
                        // row gets 0 in the new column and the two lists have the same length.
                        String columnsTemp = columns + ", 0";

                        // Produces "INSERT INTO TableChats (ChatPrimaryKey, ...,
                        // ChatLocalDateInterval)  SELECT ChatPrimaryKey, ..., 0 FROM
                        // TableChats_temp".
                        sql = "INSERT INTO " + TABLE_CHATS + " (" +
                                columnsNew +
                                ")  SELECT " +
                                columnsTemp +
                                " FROM " + tempTableName;

                        db.execSQL(sql);
                        sql = "DROP TABLE IF EXISTS " + tempTableName;
                        db.execSQL(sql);

                        db.setTransactionSuccessful();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }

                // Reached directly from version 3 and by falling through from version 2.
                case 3://版本 3->4
                    // Adds the user and package message tables; the others already exist.
                    onCreate(db);

                // Version 4 and any other stored version need no changes here.
                default:
                    break;
            }
        }
    }

    // -----------------------------------------轨迹数据-------------------------------------------------

    public synchronized void AddWaypoints(JSONObject jsonObject) {
        // Only the first key the iterator returns is looked at. It must be "wp" followed by at
        // least one character, and its value must be an object holding "SN".
        if (jsonObject != null && jsonObject.length() > 0) {
            Iterator<String> iterator = jsonObject.keys();
            if (iterator != null && iterator.hasNext()) {
                String key = iterator.next();
                if (key != null) {
                    // A bare "wp" fails the length check, so nothing is stored for it.
                    if (key.length() > 2 && key.startsWith("wp")) {
                        JSONObject WaypointsObject;
                        try {
                            // getJSONObject and getString throw JSONException when the value isn't
                            // an object or "SN" is missing. The catch below prints it and nothing
                            // is written.
                            WaypointsObject = jsonObject.getJSONObject(key);
                            if (WaypointsObject != null) {
                                // For key "wp20" with "SN" "86", date is "20" and the primary key
                                // becomes "86,20".
                                String date = key.substring(2);
                                String imei = WaypointsObject.getString("SN");
                                String primaryKey = imei + "," + date;
                                // Stores the whole outer object, wrapper key included, so
                                // GetWaypointsJSON hands back the same shape that was given here.
                                String strJson = jsonObject.toString();

                                TrackerLog.println(TrackerLog.getFileLineMethod(), PARAMETER_WAYPOINTS_PRIMARY_KEY + ":" + primaryKey + ", " + PARAMETER_IMEI + ":" + imei + ", " + PARAMETER_DATE + ":" + date + PARAMETER_WAYPOINTS_CONTENT_JSON + ":" + strJson);

                                ContentValues values = new ContentValues();

                                values.put(PARAMETER_WAYPOINTS_PRIMARY_KEY, primaryKey);
                                values.put(PARAMETER_IMEI, imei);
                                values.put(PARAMETER_DATE, date);
                                values.put(PARAMETER_WAYPOINTS_CONTENT_JSON, strJson);

                                // REPLACE means a later upload for the same device and day
                                // overwrites the earlier one completely.
                                replaceExecSQL(TABLE_WAYPOINTS, values);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    }

    /**
     * Looks up the exact "imei,date" key. Returns null when no row matches, when the stored text
     * is empty, or when it doesn't parse as JSON.
     */
    public synchronized JSONObject GetWaypointsJSON(String imei, String date) {
        JSONObject jsonObject = null;

        String primaryKey = imei + "," + date;

        String[] columns = {PARAMETER_WAYPOINTS_CONTENT_JSON};
        String selection = PARAMETER_WAYPOINTS_PRIMARY_KEY + "=?";
        String[] selectionArgs = {primaryKey};

        Cursor cursor = queryExecSQL(TABLE_WAYPOINTS, columns, selection, selectionArgs);

        if (cursor != null && cursor.moveToNext()) {
            String jsonString = cursor.getString(0);
            TrackerLog.println(TrackerLog.getFileLineMethod(), "jsonString = " + jsonString);

            if (jsonString != null && jsonString.length() > 0) {
                try {
                    jsonObject = new JSONObject(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Closes the cursor first and then lowers the open count raised by queryExecSQL.
        cursor.close();
        closeDatabase();
        return jsonObject;
    }

    /**
     * A LIKE on "imei,date%" also removes rows whose date part starts with the given date. For
     * example, date "20" matches "86,20" and also "86,201".
     */
    public synchronized void DeleteWaypoints(String imei, String date) {
        String primaryKey = imei + "," + date;

        String whereClause = PARAMETER_WAYPOINTS_PRIMARY_KEY + " like ?";
        String[] whereArgs = {primaryKey + "%"};

        deleteExecSQL(TABLE_WAYPOINTS, whereClause, whereArgs);
    }

    /**
     * A LIKE on "imei%" removes every day stored for the device, and also rows of any device whose
     * imei starts with this text.
     */
    public void DeleteWaypoints(String imei) {
        String primaryKey = imei;

        String whereClause = PARAMETER_WAYPOINTS_PRIMARY_KEY + " like ?";
        String[] whereArgs = {primaryKey + "%"};

        deleteExecSQL(TABLE_WAYPOINTS, whereClause, whereArgs);
    }

    //-----------------------------------------行程数据-------------------------------------------------

    public synchronized void AddMotions(JSONObject jsonObject) {
        // Works like AddWaypoints, but the first key must start with "mwp" and the date is
        // whatever follows it.
        if (jsonObject != null && jsonObject.length() > 0) {
            Iterator<String> iterator = jsonObject.keys();
            if (iterator != null && iterator.hasNext()) {
                String key = iterator.next();
                if (key != null) {
                    // The length test is shared with the waypoint code, so a bare "mwp" passes it,
                    // gives an empty date and stores the key "86," for SN "86".
                    if (key.length() > 2 && key.startsWith("mwp")) {
                        JSONObject WaypointsObject;
                        try {
                            WaypointsObject = jsonObject.getJSONObject(key);
                            if (WaypointsObject != null) {
                                // For key "mwp20" this yields date "20".
                                String date = key.substring(3);
                                String imei = WaypointsObject.getString("SN");
                                String primaryKey = imei + "," + date;
                                String strJson = jsonObject.toString();

                                TrackerLog.println(TrackerLog.getFileLineMethod(), PARAMETER_MOTIONS_PRIMARY_KEY + ":" + primaryKey + ", " + PARAMETER_IMEI + ":" + imei + ", " + PARAMETER_DATE + ":" + date + ", " + PARAMETER_MOTIONS_CONTENT_JSON + ":" + strJson);

                                ContentValues values = new ContentValues();

                                values.put(PARAMETER_MOTIONS_PRIMARY_KEY, primaryKey);
                                values.put(PARAMETER_IMEI, imei);
                                values.put(PARAMETER_DATE, date);
                                values.put(PARAMETER_MOTIONS_CONTENT_JSON, strJson);

                                // Overwrites any motion row for the same device and day.
                                replaceExecSQL(TABLE_MOTIONS, values);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    }

    /**
     * Unlike the other overload, this one does not inspect the JSON keys; the caller's imei and
     * date make the key, and the whole object is stored as given.
     */
    public synchronized void AddMotions(JSONObject jsonObject, String imei, String date) {
        if (jsonObject != null && jsonObject.length() > 0) {
            String primaryKey = imei + "," + date;
            String strJson = jsonObject.toString();

            TrackerLog.println(TrackerLog.getFileLineMethod(), PARAMETER_MOTIONS_PRIMARY_KEY + ":" + primaryKey + ", "
                    + PARAMETER_IMEI + ":" + imei + ", " + PARAMETER_DATE + ":" + date + ", " + PARAMETER_MOTIONS_CONTENT_JSON + ":" + strJson);

            ContentValues values = new ContentValues();

            values.put(PARAMETER_MOTIONS_PRIMARY_KEY, primaryKey);
            values.put(PARAMETER_IMEI, imei);
            values.put(PARAMETER_DATE, date);
            values.put(PARAMETER_MOTIONS_CONTENT_JSON, strJson);

            replaceExecSQL(TABLE_MOTIONS, values);
        }
    }

    /**
     * Returns the Date column of every motion row whose key starts with imei, in whatever order
     * SQLite yields, since the query has no ORDER BY. Returns an empty list when none match.
     */
    public synchronized ArrayList<String> GetMotionTimeList(String imei) {
        ArrayList<String> keysArray = new ArrayList<String>();

        String primaryKey = imei;

        // Selects every column because only the Date column is read, by name, below.
        String sqlString = "select * from " + TABLE_MOTIONS + " where " + PARAMETER_MOTIONS_PRIMARY_KEY + " like ? ";

        Cursor cursor = rawQueryExecSQL(sqlString, new String[]{primaryKey + "%"});

        while (cursor != null && cursor.moveToNext()) {
            String date = cursor.getString(cursor.getColumnIndex(PARAMETER_DATE));
            keysArray.add(date);
        }
        cursor.close();
        closeDatabase();
        return keysArray;
    }

    /**
     * Same exact-key lookup as GetWaypointsJSON, on the motions table; null when the row is
     * missing, empty or unparseable.
     */
    public synchronized JSONObject GetMotionsJSON(String imei, String date) {
        JSONObject jsonObject = null;
        String primaryKey = imei + "," + date;

        String[] columns = {PARAMETER_MOTIONS_CONTENT_JSON};
        String selection = PARAMETER_MOTIONS_PRIMARY_KEY + "=?";
        String[] selectionArgs = {primaryKey};

        Cursor cursor = queryExecSQL(TABLE_MOTIONS, columns, selection, selectionArgs);

        if (cursor != null && cursor.moveToNext()) {
            String jsonString = cursor.getString(0);

            if (jsonString != null && jsonString.length() > 0) {
                try {
                    jsonObject = new JSONObject(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        cursor.close();
        closeDatabase();
        return jsonObject;
    }

    /**
     * Exact key match, so only that one day is removed; DeleteWaypoints with a date matches by
     * prefix instead.
     */
    public synchronized void DeleteMotions(String imei, String date) {
        String primaryKey = imei + "," + date;

        String whereClause = PARAMETER_MOTIONS_PRIMARY_KEY + "=?";
        String[] whereArgs = {primaryKey};

        deleteExecSQL(TABLE_MOTIONS, whereClause, whereArgs);
    }

    /**
     * A LIKE on "imei%" removes every motion day of the device.
     */
    public synchronized void DeleteMotions(String imei) {
        String primaryKey = imei;

        String whereClause = PARAMETER_MOTIONS_PRIMARY_KEY + " like ?";
        String[] whereArgs = {primaryKey + "%"};

        deleteExecSQL(TABLE_MOTIONS, whereClause, whereArgs);
    }

    //-----------------------------------------消息数据-------------------------------------------------
    public void AddAllNotificationMessages(String userID, JSONObject jMessages) {
        // Nothing is stored when Util rejects the user ID. An absent or empty "all" array also
        // ends the call early.
        if (!Util.isValidUserID(userID)) {
            TrackerLog.e(TrackerLog.getFileLineMethod(), "userID is unvalid!");
            return;
        }

        JSONArray jArrayAll = Util.getJSONArrayFromJson(jMessages, "all");

        if (jArrayAll == null || jArrayAll.length() <= 0) {
            return;
        }

        int len = jArrayAll.length();

        // Each element is stored through AddNotificationMessage as its own REPLACE. An element
        // that isn't an object is printed and skipped, and the loop goes on with the next.
        for (int i = 0; i < len; i++) {
            JSONObject jMessage;
            try {
                jMessage = jArrayAll.getJSONObject(i);
                NotificationMessage message = new NotificationMessage(jMessage);
                AddNotificationMessage(userID, message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Packs the message fields that have no column into one JSON string;
     * DecomposeNotificationMessageContentString reads it back. If a put throws, the fields already
     * added are still returned.
     */
    private synchronized String ComposeNotificationMessageContentString(NotificationMessage message) {
        JSONObject mContentDictionary = new JSONObject();
        try {
            mContentDictionary.put("Latitude", message.getLatitude());
            mContentDictionary.put("Longitude", message.getLongitude());
            mContentDictionary.put("FenceIndex", message.getFenceIndex());
            TrackerLog.println(TrackerLog.getFileLineMethod(), "FenceIndex= " + message.getFenceIndex());
            mContentDictionary.put("FenceBeyondType", message.getFenceBeyondType());
            mContentDictionary.put("FenceName", message.getFenceName());
            mContentDictionary.put("RecordLocalPath", message.getRecordLocalPath());
            mContentDictionary.put("RecordServicePath", message.getRecordServicePath());
            mContentDictionary.put("Voltage", message.getVoltage());
            mContentDictionary.put("PointAddress", message.getLocalAddress());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mContentDictionary.toString();
    }

    /**
     * Always returns a message object, never null. If contentString doesn't parse, the returned
     * message keeps its default field values. The readers below then set the service path again
     * through getRecordServicePath.
     */
    private synchronized NotificationMessage DecomposeNotificationMessageContentString(String contentString) {
        NotificationMessage message = new NotificationMessage();

        try {
            JSONObject mContentDictionary = new JSONObject(contentString);

            message.setLatitude(Util.getDoubleFromJson(mContentDictionary, "Latitude"));
            message.setLongitude(Util.getDoubleFromJson(mContentDictionary, "Longitude"));
            message.setFenceIndex(Util.getIntegerFromJson(mContentDictionary, "FenceIndex"));
            message.setFenceName(Util.getStringFromJson(mContentDictionary, "FenceName"));
            message.setFenceBeyondType(Util.getIntegerFromJson(mContentDictionary, "FenceBeyondType"));
            message.setRecordLocalPath(Util.getStringFromJson(mContentDictionary, "RecordLocalPath"));
            message.setRecordServicePath(Util.getStringFromJson(mContentDictionary, "RecordLocalPath"));
            message.setVoltage(Util.getIntegerFromJson(mContentDictionary, "Voltage"));
            message.setLocalAddress(Util.getStringFromJson(mContentDictionary, "PointAddress"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Returns "" when the content isn't JSON or has no "RecordServicePath" key.
     */
    private synchronized String getRecordServicePath(String contentString) {
        String recordServicePath = "";
        try {
            JSONObject mContentDictionary = new JSONObject(contentString);
            recordServicePath = mContentDictionary.getString("RecordServicePath");
        } catch (JSONException e) {
        }
        return recordServicePath;
    }

    public synchronized void AddNotificationMessage(String userID, NotificationMessage message) {
        if (message == null) {
            return;
        }

        // Rows are unique per user, device, type and timestamp. Storing the same message twice
        // replaces the row, including its read flag.
        String primaryKey = userID + "," + message.getImei() + "," + message.getMessageType().getIndex() + "," + message.getDate() + " " + message.getTime();
        String contentString = ComposeNotificationMessageContentString(message);

        TrackerLog.println(TrackerLog.getFileLineMethod(), PARAMETER_NOTIFICATION_MESSAGES_PRIMARY_KEY + ":" + primaryKey + ", " + PARAMETER_USERID + ":" + userID + PARAMETER_IMEI + ":" + message.getImei() + ", " + PARAMETER_DATE + ":" + message.getDate() + PARAMETER_TIME + ":" + message.getTime()
                + PARAMETER_NOTIFICATION_MESSAGES_CONTENT + ":" + contentString);

        ContentValues values = new ContentValues();

        values.put(PARAMETER_NOTIFICATION_MESSAGES_PRIMARY_KEY, primaryKey);
        values.put(PARAMETER_USERID, userID);
        values.put(PARAMETER_IMEI, message.getImei());
        values.put(PARAMETER_NOTIFICATION_MESSAGES_TYPE, message.getMessageType().getIndex());
        values.put(PARAMETER_DATE, message.getDate());
        values.put(PARAMETER_TIME, message.getTime());
        values.put(PARAMETER_NOTIFICATION_MESSAGES_HASREAD, message.getHasRead());
        values.put(PARAMETER_NOTIFICATION_MESSAGES_CONTENT, contentString);

        // The full row is rewritten, so a message stored again with hasRead 0 becomes unread
        // again.
        replaceExecSQL(TABLE_NOTIFICATION_MESSAGES, values);

        TrackerLog.println(TrackerLog.getFileLineMethod(), "Message保存成功");
    }

    /**
     * Groups the user's messages by type into a map keyed by the type index written as a string.
     * The five lists are present even when empty. The rows are chosen by the UserID column, not by
     * key prefix, and the active user's devices are not checked.
     */
    public synchronized Map<String, ArrayList<NotificationMessage>> GetAllNotificationMessages2(String userID) {
        Map<String, ArrayList<NotificationMessage>> notificationMessagesMap = new HashMap<String, ArrayList<NotificationMessage>>();
        ArrayList<NotificationMessage> messageBeyondFenceArray = new ArrayList<NotificationMessage>();
        ArrayList<NotificationMessage> messageLocationArray = new ArrayList<NotificationMessage>();
        ArrayList<NotificationMessage> messageBLEDisconnectArray = new ArrayList<NotificationMessage>();
        ArrayList<NotificationMessage> messageLowBatteryArray = new ArrayList<NotificationMessage>();
        ArrayList<NotificationMessage> messageSOSArray = new ArrayList<NotificationMessage>();

        notificationMessagesMap.put(String.valueOf(NotificationMessage.NotificationMessageType.BEYOND_FENCE.getIndex()), messageBeyondFenceArray);
        notificationMessagesMap.put(String.valueOf(NotificationMessage.NotificationMessageType.RECORD.getIndex()), messageLocationArray);
        notificationMessagesMap.put(String.valueOf(NotificationMessage.NotificationMessageType.BLEDISCONNECT.getIndex()), messageBLEDisconnectArray);
        notificationMessagesMap.put(String.valueOf(NotificationMessage.NotificationMessageType.LOWBATTERY.getIndex()), messageLowBatteryArray);
        notificationMessagesMap.put(String.valueOf(NotificationMessage.NotificationMessageType.SOS.getIndex()), messageSOSArray);

        String sql = "select * from " + TABLE_NOTIFICATION_MESSAGES + " where " + PARAMETER_USERID + "=?";

        Cursor cursor = rawQueryExecSQL(sql, new String[]{userID});

        while (cursor != null && cursor.moveToNext()) {
            String imei = cursor.getString(cursor.getColumnIndex(PARAMETER_IMEI));
            int messageType = cursor.getInt(cursor.getColumnIndex(PARAMETER_NOTIFICATION_MESSAGES_TYPE));
            String date = cursor.getString(cursor.getColumnIndex(PARAMETER_DATE));
            String time = cursor.getString(cursor.getColumnIndex(PARAMETER_TIME));
            int hasRead = cursor.getInt(cursor.getColumnIndex(PARAMETER_NOTIFICATION_MESSAGES_HASREAD));
            String contentString = cursor.getString(cursor.getColumnIndex(PARAMETER_NOTIFICATION_MESSAGES_CONTENT));

            // Decompose fills only the JSON-borne fields; the column values are set onto the
            // message next.
            NotificationMessage message = DecomposeNotificationMessageContentString(contentString);
            if (message != null) {
                message.setImei(imei);
                message.setMessageType(NotificationMessage.NotificationMessageType.getNotificationMessageType(messageType));
                message.setDate(date);
                message.setTime(time);
                message.setHasRead(hasRead);
                // Replaces the service path with the one read from the "RecordServicePath" key of
                // the stored JSON.
                message.setRecordServicePath(getRecordServicePath(contentString));

                TrackerLog.println(TrackerLog.getFileLineMethod(), "userID=" + userID + ", imei=" + imei + ", messageType=" + messageType + ", date=" + date + ", time=" + time + ", hasRead=" + hasRead + ", contentString=" + contentString);

                // The switch has no default, so a type outside these five is read but added to no
                // list.
                switch (NotificationMessage.NotificationMessageType.getNotificationMessageType(messageType)) {
                    case BEYOND_FENCE:
                        messageBeyondFenceArray.add(message);
                        break;
                    case RECORD:
                        messageLocationArray.add(message);
                        break;
                    case BLEDISCONNECT:
                        messageBLEDisconnectArray.add(message);
                        break;
                    case LOWBATTERY:
                        messageLowBatteryArray.add(message);
                        break;
                    case SOS:
                        messageSOSArray.add(message);
                        break;
                }
            }
        }
        cursor.close();
        closeDatabase();
        return notificationMessagesMap;
    }

    /**
     * Returns the user's messages only for devices the active user still has. Rows for other
     * devices are deleted once the read finishes. If no user is active, the list is empty and
     * nothing is deleted.
     */
    public synchronized List<NotificationMessage> GetAllNotificationMessages(String userID) {
        List<NotificationMessage> messagesAll = new ArrayList<NotificationMessage>();
        ArrayList<String> primaryKeyToDelete = new ArrayList<String>();
        String primaryKey = userID;

        String sql = "select * from " + TABLE_NOTIFICATION_MESSAGES + " where " + PARAMETER_NOTIFICATION_MESSAGES_PRIMARY_KEY + " like ?";
        // The comma in "userID,%" keeps user "7" from matching rows of user "77".
        Cursor cursor = rawQueryExecSQL(sql, new String[]{primaryKey + ",%"});

        while (cursor != null && cursor.moveToNext()) {
            String imei = cursor.getString(cursor.getColumnIndex(PARAMETER_IMEI));
            int messageType = cursor.getInt(cursor.getColumnIndex(PARAMETER_NOTIFICATION_MESSAGES_TYPE));
            String date = cursor.getString(cursor.getColumnIndex(PARAMETER_DATE));
            String time = cursor.getString(cursor.getColumnIndex(PARAMETER_TIME));
            int hasRead = cursor.getInt(cursor.getColumnIndex(PARAMETER_NOTIFICATION_MESSAGES_HASREAD));
            String contentString = cursor.getString(cursor.getColumnIndex(PARAMETER_NOTIFICATION_MESSAGES_CONTENT));

            // The active user is read again for each row. A row is kept, dropped or left alone
            // according to this check.
            QQConnect mqqConnect = QQConnectList.getInstance().activedUser;
            if (mqqConnect != null) {
                if (mqqConnect.ifImeiExist(imei)) {
                    NotificationMessage message = DecomposeNotificationMessageContentString(contentString);
                    if (message != null) {
                        message.setImei(imei);
                        message.setMessageType(NotificationMessage.NotificationMessageType.getNotificationMessageType(messageType));
                        message.setDate(date);
                        message.setTime(time);
                        message.setHasRead(hasRead);
                        message.setRecordServicePath(getRecordServicePath(contentString));

                        TrackerLog.println(TrackerLog.getFileLineMethod(), "userID=" + userID + ", imei=" + imei + ", messageType=" + messageType + ", date=" + date + ", time=" + time + ", hasRead=" + hasRead + ", contentString=" + contentString);

                        messagesAll.add(message);
                    }
                } else {
                    // Keys are only collected here; the deletes run after the cursor is closed, so
                    // the table isn't changed while the cursor is reading it.
                    primaryKeyToDelete.add(cursor.getString(cursor.getColumnIndex(PARAMETER_NOTIFICATION_MESSAGES_PRIMARY_KEY)));
                }
            }
        }
        cursor.close();
        closeDatabase();

        // Each stale row is removed by its exact key in a separate delete.
        for (int i = 0; i < primaryKeyToDelete.size(); i++) {
            String primaryKeyElement = primaryKeyToDelete.get(i);
            deleteExecSQL(TABLE_NOTIFICATION_MESSAGES, PARAMETER_NOTIFICATION_MESSAGES_PRIMARY_KEY + " = ?", new String[]{primaryKeyElement});
        }
        return messagesAll;
    }

    /**
     * Rewrites only the read flag and the JSON content. The key comes from the message, so its
     * imei, type, date and time must equal the stored ones, or no row is updated.
     */
    public synchronized void UpdateNotificationMessage(String userID, NotificationMessage message) {
        String primaryKey = userID + "," + message.getImei() + "," + message.getMessageType().getIndex() + "," + message.getDate() + " " + message.getTime();
        String contentDictionaryString = ComposeNotificationMessageContentString(message);

        ContentValues values = new ContentValues();

        values.put(PARAMETER_NOTIFICATION_MESSAGES_HASREAD, message.getHasRead());
        values.put(PARAMETER_NOTIFICATION_MESSAGES_CONTENT, contentDictionaryString);

        updateExecSQL(TABLE_NOTIFICATION_MESSAGES, values, PARAMETER_NOTIFICATION_MESSAGES_PRIMARY_KEY + "=?", new String[]{primaryKey});

        TrackerLog.println(TrackerLog.getFileLineMethod(), "更新完成");
    }

    /**
     * Removes every message of the user; the trailing comma keeps other users whose IDs start the
     * same way out.
     */
    public synchronized void DeleteNotificationMessage(String userID) {
        String primaryKey = userID;
        String whereClause = PARAMETER_NOTIFICATION_MESSAGES_PRIMARY_KEY + " like ?";
        String[] whereArgs = {primaryKey + ",%"};

        deleteExecSQL(TABLE_NOTIFICATION_MESSAGES, whereClause, whereArgs);
    }

    /**
     * The prefix "userID,imei,typeIndex" has no trailing comma. If a type index has two digits,
     * index 1 would also match rows of index 12.
     */
    public synchronized void DeleteNotificationMessage(String userID, String imei, NotificationMessage.NotificationMessageType type) {
        String primaryKey = userID + "," + imei + "," + type.getIndex();
        String whereClause = PARAMETER_NOTIFICATION_MESSAGES_PRIMARY_KEY + " like ?";
        String[] whereArgs = {primaryKey + "%"};

        deleteExecSQL(TABLE_NOTIFICATION_MESSAGES, whereClause, whereArgs);
    }

    /**
     * Removes just the one row whose full key matches the message.
     */
    public synchronized void DeleteNotificationMessage(String userID, NotificationMessage message) {
        String primaryKey = userID + "," + message.getImei() + "," + message.getMessageType().getIndex() + "," + message.getDate() + " " + message.getTime();
        String whereClause = PARAMETER_NOTIFICATION_MESSAGES_PRIMARY_KEY + "=?";
        String[] whereArgs = {primaryKey};

        deleteExecSQL(TABLE_NOTIFICATION_MESSAGES, whereClause, whereArgs);

        TrackerLog.println(TrackerLog.getFileLineMethod(), "删除成功=" + primaryKey);
    }

    /**
     * Counts the user's unread rows. The "0" is passed as text, and SQLite converts it to a number
     * when comparing it with the INTEGER column.
     */
    public synchronized int GetNotificationMessagesUnreadCount(String userID) {
        int unreadCount = 0;

        String primaryKey = userID;
        String sql = "SELECT COUNT(*) FROM " + TABLE_NOTIFICATION_MESSAGES + " where " + PARAMETER_NOTIFICATION_MESSAGES_PRIMARY_KEY + " like ? and " + PARAMETER_NOTIFICATION_MESSAGES_HASREAD + "=?";
        Cursor cursor = rawQueryExecSQL(sql, new String[]{primaryKey + ",%", String.valueOf(0)});
        // A COUNT query always returns exactly one row, so unreadCount ends as that count, 0
        // included.
        if (cursor != null && cursor.moveToFirst()) {
            unreadCount = cursor.getInt(0);
        }
        cursor.close();
        closeDatabase();
        return unreadCount;
    }

    /**
     * The prefix "userID,imei" has no comma after the device, so device "86" also counts rows of a
     * device "861". emergence_unread_cnt stays 0, so the subtraction leaves the count unchanged.
     */
    public synchronized int GetNotificationMessagesUnreadCount(String userID, String imei) {
        int unreadCount = 0;
        int emergence_unread_cnt = 0;

        String primaryKey = userID + "," + imei;
        String sql = "SELECT COUNT(*) FROM " + TABLE_NOTIFICATION_MESSAGES + " where " + PARAMETER_NOTIFICATION_MESSAGES_PRIMARY_KEY + " like ? and " + PARAMETER_NOTIFICATION_MESSAGES_HASREAD + "=?";
        Cursor cursor = rawQueryExecSQL(sql, new String[]{primaryKey + "%", String.valueOf(0)});
        if (cursor != null && cursor.moveToFirst()) {
            unreadCount = cursor.getInt(0);
        }
        cursor.close();
        closeDatabase();
        return unreadCount - emergence_unread_cnt;
    }

    /**
     * Sets the read flag to 1 on every message of this user, device and type; the prefix has the
     * same two-digit caveat as the delete above.
     */
    public synchronized void SetNotificationMessagesFromUnreadToRead(String userID, String imei, NotificationMessage.NotificationMessageType type) {
        String primaryKey = userID + "," + imei + "," + type.getIndex();

        ContentValues values = new ContentValues();

        values.put(PARAMETER_NOTIFICATION_MESSAGES_HASREAD, 1);

        updateExecSQL(TABLE_NOTIFICATION_MESSAGES, values, PARAMETER_NOTIFICATION_MESSAGES_PRIMARY_KEY + " like ?", new String[]{primaryKey + "%"});
    }

    /**
     * Marks one message read by its exact key and leaves its content as it is.
     */
    public synchronized void SetNotificationMessageFromUnreadToRead(String userID, NotificationMessage message) {
        String primaryKey = userID + "," + message.getImei() + "," + message.getMessageType().getIndex() + "," + message.getDate() + " " + message.getTime();
        ContentValues values = new ContentValues();

        values.put(PARAMETER_NOTIFICATION_MESSAGES_HASREAD, 1);

        updateExecSQL(TABLE_NOTIFICATION_MESSAGES, values, PARAMETER_NOTIFICATION_MESSAGES_PRIMARY_KEY + "=?", new String[]{primaryKey});
    }


    //-----------------------------------------聊天纪录数据-------------------------------------------------
    public synchronized void AddChat(Chat chat) {
        // A null chat is logged and ignored.
        if(chat == null) {
            TrackerLog.e(TrackerLog.getFileLineMethod(), "chat is null!!!!!!!!!!!!!!!!");
            return;
        }

        // The key uses the active user's ID, not a parameter, so the chat is filed under whoever
        // is active when it is stored.
        String userID = QQConnectList.getInstance().activeUserID;
        String content = null;

        // Picks the text that goes in the content column: type 1 stores the text, type 3 the image
        // name, type 2 the voice name. Any other type, or a null value, leaves content null and
        // nothing is stored.
        if(chat.type == 1) {
            content = chat.content.text;
        } else if(chat.type == 3) {
            content = chat.content.imageName;
        } else if(chat.type == 2) {
            content = chat.content.voiceName;
        }

        if(content != null) {
            // For user "7", device "86", direction 0, role index 1 and interval 5000 the key is
            // "7,86,0,1,5000". GetChat, DeleteChat and SetChatUnreadState rebuild the same string.
            String primaryKey = userID + "," + chat.imei + "," + chat.direction + "," + chat.roleIndexReceived + "," + chat.dateInterval;

            TrackerLog.println(TrackerLog.getFileLineMethod(), "ChatPrimaryKey : " + primaryKey);
            ContentValues values = new ContentValues();

            values.put(PARAMETER_CHAT_PRIMARY_KEY, primaryKey);
            values.put(PARAMETER_USERID, userID);
            values.put(PARAMETER_IMEI, chat.imei);
            values.put(PARAMETER_CHAT_TYPE, chat.type);
            values.put(PARAMETER_CHAT_RECEIVED_ROLE_INDEX, chat.roleIndexReceived);
            values.put(PARAMETER_CHAT_DATE_INTERVAL, chat.dateInterval);
            values.put(PARAMETER_CHAT_DIRECTION, chat.direction);
            values.put(PARAMETER_CHAT_HASREAD, chat.hasRead);
            values.put(PARAMETER_CHAT_STATE, chat.state);
            values.put(PARAMETER_CHAT_IS_GROUP, chat.isGroup);
            values.put(PARAMETER_CHAT_SERVICE_PATH, chat.servicePath);
            values.put(PARAMETER_CHAT_CONTENT, content);
            values.put(PARAMETER_CHAT_LOCAL_DATE_INTERVAL, chat.localDateInterval);

            // Storing a chat again with the same key rewrites all its columns, state and read flag
            // included.
            replaceExecSQL(TABLE_CHATS, values);
        }
    }

    /**
     * Builds a Chat from the row the cursor is on; it does not move the cursor. Returns null only
     * for a null cursor.
     */
    private synchronized Chat CreateChat(Cursor cursor) {
        Chat chat = null;
        if (cursor != null) {
            String imei = cursor.getString(cursor.getColumnIndex(PARAMETER_IMEI));
            int type = cursor.getInt(cursor.getColumnIndex(PARAMETER_CHAT_TYPE));
            int direction = cursor.getInt(cursor.getColumnIndex(PARAMETER_CHAT_DIRECTION));
            int hasRead = cursor.getInt(cursor.getColumnIndex(PARAMETER_CHAT_HASREAD));
            // The double column is cast to long. A value of 5000.0 becomes 5000 ms and then new
            // Date(5000).
            long dateInterval = (long)cursor.getDouble(cursor.getColumnIndex(PARAMETER_CHAT_DATE_INTERVAL));
            int state = cursor.getInt(cursor.getColumnIndex(PARAMETER_CHAT_STATE));
            int roleIndex = cursor.getInt(cursor.getColumnIndex(PARAMETER_CHAT_RECEIVED_ROLE_INDEX));
            int isGroup = cursor.getInt(cursor.getColumnIndex(PARAMETER_CHAT_IS_GROUP));
            String servicePath = cursor.getString(cursor.getColumnIndex(PARAMETER_CHAT_SERVICE_PATH));
            String content = cursor.getString(cursor.getColumnIndex(PARAMETER_CHAT_CONTENT));
            long localDateInterval = (long)cursor.getDouble(cursor.getColumnIndex(PARAMETER_CHAT_LOCAL_DATE_INTERVAL));

            TrackerLog.println(TrackerLog.getFileLineMethod(), "imei=" + imei
                    + ", type=" + type + ", direction=" + direction
                    + ", hasRead=" + hasRead + ", dateInterval=" + dateInterval
                    + ", state=" + state + ", roleIndex=" + roleIndex + ", isGroup=" + isGroup
                    + ", servicePath=" + servicePath + ", content=" + content);

            Date date = new Date(dateInterval);
            Date localDate = null;
            // Rows copied by the version 2 migration hold 0 here, so their localDate stays null.
            if(localDateInterval > 0) {
                localDate = new Date(localDateInterval);
            }
            chat = new Chat(DBContext, imei, type, direction, date, hasRead, state, servicePath, roleIndex, isGroup, content, localDate);
        }

        return chat;
    }

    /**
     * One page of a device's chats for the user, newest first by interval. With offset 20 and
     * count 20 it returns the 21st to 40th newest. The limit and offset are bound as strings.
     */
    public synchronized List<Chat> GetChatsList(String userID, String imei, int offset, int count) {
        List<Chat> chats = new ArrayList<Chat>();

        // This prefix has no comma after the device, so device "86" also matches chats of a device
        // "861".
        String primaryKey = userID + "," + imei;

        String sqlString = "select * from " + TABLE_CHATS + " where " + PARAMETER_CHAT_PRIMARY_KEY + " like ? order by " + PARAMETER_CHAT_DATE_INTERVAL + " desc limit ? offset ?";

        Cursor cursor = rawQueryExecSQL(sqlString, new String[]{primaryKey + "%", "" + count, "" + offset});

        while (cursor != null && cursor.moveToNext()) {
            Chat chat = CreateChat(cursor);
            chats.add(chat);
        }

        cursor.close();
        closeDatabase();
        return chats;
    }

    /**
     * Looks up one chat by its exact key. date.getTime() must equal the stored interval, to the
     * millisecond, for a row to match.
     */
    public synchronized Chat GetChat(String userID, String imei, Date date, int direction, int roleIndex) {
        Chat chat = null;

        String primaryKey = userID + "," + imei + "," + direction+ "," + roleIndex + "," + date.getTime();

        String sqlString = "select * from " + TABLE_CHATS + " where " + PARAMETER_CHAT_PRIMARY_KEY + "=?";

        Cursor cursor = rawQueryExecSQL(sqlString, new String[] { primaryKey });

        if (cursor != null && cursor.moveToFirst()) {
            chat = CreateChat(cursor);
        }

        cursor.close();
        closeDatabase();
        return chat;
    }

    /**
     * Removes every chat for this user and device prefix.
     */
    public synchronized void DeleteAllChats(String userID, String imei) {
        String primaryKey = userID + "," + imei;

        String whereClause = PARAMETER_CHAT_PRIMARY_KEY + " like ?";

        String[] whereArgs = { primaryKey + "%" };

        deleteExecSQL(TABLE_CHATS, whereClause, whereArgs);
    }

    /**
     * Takes the user ID as a parameter, whereas AddChat used the active user. Both must match for
     * the row to be found.
     */
    public synchronized void DeleteChat(String userID, Chat chat) {
        String primaryKey = userID + "," + chat.imei + "," + chat.direction + "," + chat.roleIndexReceived + "," + chat.dateInterval;

        String whereClause = PARAMETER_CHAT_PRIMARY_KEY + "=?";
        String[] whereArgs = { primaryKey };

        deleteExecSQL(TABLE_CHATS, whereClause, whereArgs);
    }

    /**
     * Counts chats with read flag 0 under the "userID,imei" prefix. The COUNT row always exists,
     * so the result is 0 when none match.
     */
    public synchronized long GetUnreadCountOfChats(String userID, String imei) {
        long unreadCount = 0;

        String primaryKey = userID + "," + imei;

        String sqlString = "select count(*) from " + TABLE_CHATS + " where " + PARAMETER_CHAT_PRIMARY_KEY + " like ? and " + PARAMETER_CHAT_HASREAD + "=?";

        Cursor cursor = rawQueryExecSQL(sqlString, new String[]{primaryKey + "%", String.valueOf(0)});

        if (cursor != null && cursor.moveToFirst()) {
            unreadCount = cursor.getLong(0);
        }

        cursor.close();
        closeDatabase();

        TrackerLog.println(TrackerLog.getFileLineMethod(), "chat unread count : " + unreadCount);

        return unreadCount;
    }

    /**
     * Writes whatever hasRead the chat holds, so it can mark a chat read or unread again.
     */
    public synchronized void SetChatUnreadState(String userID, Chat chat) {
        String primaryKey = userID + "," + chat.imei + "," + chat.direction + "," + chat.roleIndexReceived + "," + chat.dateInterval;
        ContentValues values = new ContentValues();
        values.put(PARAMETER_CHAT_HASREAD, chat.hasRead);

        updateExecSQL(TABLE_CHATS, values, PARAMETER_CHAT_PRIMARY_KEY + "=?", new String[]{primaryKey});
    }

    //-----------------------------------------登录用户-------------------------------------------------

    /**
     * Records the account as used on this phone, with the time of this login.
     */
    public synchronized void AddUser(String userID) {
        ContentValues values = new ContentValues();
        values.put(PARAMETER_USERID, userID);
        values.put(PARAMETER_USER_LOGIN_TIME, System.currentTimeMillis());

        replaceExecSQL(TABLE_USERS, values);
    }

    /**
     * Removes only the login record; the user's messages and chats stay.
     */
    public synchronized void DeleteUser(String userID) {
        deleteExecSQL(TABLE_USERS, PARAMETER_USERID + "=?", new String[]{userID});
    }

    //-----------------------------------------查询回复-------------------------------------------------

    /**
     * The key is "imei,dateTime,type", so one watch's answers to the same query at different times
     * are kept apart.
     */
    private String getPackageMessageKey(PackageMessage message) {
        // For device "86", date-time 5000 and type 3 the key is "86,5000,3".
        return message.imei + "," + message.getDateTime() + "," + message.type;
    }

    /**
     * A message with the same device, time and type replaces the earlier row.
     */
    public synchronized void addPackageMessage(PackageMessage message) {
        ContentValues values = new ContentValues();
        values.put(PARAMETER_PACKAGE_MESSAGE_PRIMARY_KEY, getPackageMessageKey(message));
        values.put(PARAMETER_IMEI, message.imei);
        values.put(PARAMETER_PACKAGE_MESSAGE_TYPE, message.type);
        values.put(PARAMETER_PACKAGE_MESSAGE_CONTENT, message.getContent());
        values.put(PARAMETER_PACKAGE_MESSAGE_DATE_TIME, message.getDateTime());

        replaceExecSQL(TABLE_PACKAGE_MESSAGES, values);
    }

    /**
     * The active watch's answers, newest first, skipping offset rows and returning at most count.
     * Empty when no watch is active.
     */
    public synchronized List<PackageMessage> getPackageMessages(int offset, int count) {
        List<PackageMessage> messages = new ArrayList<PackageMessage>();
        Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
        if (buddy == null) {
            return messages;
        }

        // Filters on the IMEI column itself, so unlike the prefix queries other devices can't
        // match.
        String sqlString = "select * from " + TABLE_PACKAGE_MESSAGES + " where " + PARAMETER_IMEI + "=? order by "
                + PARAMETER_PACKAGE_MESSAGE_DATE_TIME + " desc limit ? offset ?";
        Cursor cursor = rawQueryExecSQL(sqlString, new String[]{buddy.imei, "" + count, "" + offset});

        while (cursor != null && cursor.moveToNext()) {
            // The type is read as an int and cast back to byte for the PackageMessage constructor.
            messages.add(new PackageMessage(cursor.getString(cursor.getColumnIndex(PARAMETER_IMEI)),
                    (byte) cursor.getInt(cursor.getColumnIndex(PARAMETER_PACKAGE_MESSAGE_TYPE)),
                    cursor.getString(cursor.getColumnIndex(PARAMETER_PACKAGE_MESSAGE_CONTENT)),
                    cursor.getLong(cursor.getColumnIndex(PARAMETER_PACKAGE_MESSAGE_DATE_TIME))));
        }
        cursor.close();
        closeDatabase();
        return messages;
    }

    /**
     * Rebuilds the key from the message, so its device, date-time and type must equal the stored
     * ones.
     */
    public synchronized void deletePackageMessage(PackageMessage message) {
        deleteExecSQL(TABLE_PACKAGE_MESSAGES, PARAMETER_PACKAGE_MESSAGE_PRIMARY_KEY + "=?",
                new String[]{getPackageMessageKey(message)});
    }

    /**
     * Deletes the active watch's answers.
     */
    public synchronized void deleteAllPackageMessage() {
        Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
        // Does nothing when no buddy is active.
        if (buddy != null) {
            deleteExecSQL(TABLE_PACKAGE_MESSAGES, PARAMETER_IMEI + "=?", new String[]{buddy.imei});
        }
    }
}

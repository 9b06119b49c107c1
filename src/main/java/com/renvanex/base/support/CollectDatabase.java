/*
 * Stores four kinds of collected records in SQLite, one table each, with the tables' schemas built
 * from the COLUMNS table. The TYPE_ constants index both TABLE_NAMES and COLUMNS. Each insert
 * overload copies a record's fields into ContentValues by column position, and select reads them
 * back by the same positions. Each write or read takes the static lock, gets the database, wraps
 * writes in a transaction and closes the database before returning. CollectInfoManager calls
 * insert, updateDuration, select, delete and clearOverdueData.
 */
package com.renvanex.base.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renvanex.ymnsdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CollectDatabase extends SQLiteOpenHelper {

    private static final String TAG = "CollectDatabase";

    // 数据库名字
    private static final String DATABASE_NAME = "collect_data.db";

    /**
     * CollectInfoManager.init reads this to decide whether an already created instance is kept or
     * replaced.
     */
    public Context getContext() {
        return context;
    }

    // 数据库表名
    private static final String[] TABLE_NAMES = {"sessions", "activitys", "events", "exceptions"};
    // 数据库字段
    private static final String[][][] COLUMNS = {
            {// session
                    {"_id", "INTEGER PRIMARY KEY autoincrement"},
                    {"session_id", "TEXT NOT NULL"},
                    {"start_time", "LONG"},
                    {"duration", "INTEGER"},
                    {"is_launch", "INTEGER"},
                    {"interval", "LONG"},
                    {"is_connected", "INTEGER"}
            },
            {// activity
                    {"_id", "INTEGER PRIMARY KEY autoincrement"},
                    {"name", "TEXT NOT NULL"},
                    {"start_time", "LONG"},
                    {"duration", "INTEGER"},
                    {"session_id", "TEXT NOT NULL"},
                    {"refer", "TEXT NOT NULL"},
                    {"realtime", "LONG"}
            },
            {// events
                    {"_id", "INTEGER PRIMARY KEY autoincrement"},
                    {"event_id", "TEXT NOT NULL"},
                    {"event_ext", "TEXT"},
                    {"event_map", "BLOB"},
                    {"event_time", "LONG"},
                    {"session_id", "TEXT NOT NULL"}
            },
            {
                    // exception
                    {"_id", "INTEGER PRIMARY KEY autoincrement"},
                    {"error_time", "LONG"},
                    {"message", "BLOB"},
                    {"repeat", "INTEGER"},
                    {"shashcode", "TEXT"}}

    };

    /**
     * These values are indices into both TABLE_NAMES and COLUMNS, so they must follow those
     * arrays' order: 0 sessions, 1 activitys, 2 events, 3 exceptions. In every table, column index
     * 0 is _id, and the insert, update and select code refers to the other columns only by index.
     */
    public static final int TYPE_SESSION = 0;
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_EVENT = 2;
    public static final int TYPE_EXCEPTION = 3;

    /**
     * The lock is static, so it serializes the get, transaction and close steps of every method on
     * every instance. Each method closes the database it obtained, so two methods running at once
     * could close it while the other is still using it.
     */
    private static final Object lock = new Object();
    private Context context;

    /**
     * No cursor factory is passed. When the stored schema version is lower than the one given
     * here, SQLiteOpenHelper calls onUpgrade.
     */
    public CollectDatabase(Context context) {
        super(context, DATABASE_NAME, null, 2000);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each column adds ",name type" and substring(1) drops the leading comma. For sessions
        // this gives "CREATE TABLE IF NOT EXISTS sessions (_id INTEGER PRIMARY KEY
        // autoincrement,session_id TEXT NOT NULL,...)".
        for (int k = 0; k < COLUMNS.length; k++) {
            String args = "";
            for (int i = 0; i < COLUMNS[k].length; i++) {
                args = args + String.format(",%s %s", COLUMNS[k][i][0], COLUMNS[k][i][1]);
            }
            String sql = String.format("CREATE TABLE IF NOT EXISTS %s (%s)",
                    TABLE_NAMES[k], args.substring(1));
            // A failure for one table is only logged, and the loop still creates the remaining
            // tables.
            try {
                db.execSQL(sql);
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all four tables, discarding every stored record, and then
        // recreates them empty. Errors from a drop are ignored.
        for (int k = 0; k < TABLE_NAMES.length; k++) {
            String sql = String.format("DROP TABLE IF EXISTS %s", TABLE_NAMES[k]);
            try {
                db.execSQL(sql);
            } catch (Exception e) {
            }
        }
        onCreate(db);
    }

    public String getTableName(DataPackable data) {
        return TABLE_NAMES[getType(data)];
    }

    /**
     * This returns -1 for any other type, so getTableName then throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getType(DataPackable data) {
        return (data instanceof EventInfo) ? TYPE_EVENT : (data instanceof ActivityInfo) ? TYPE_ACTIVITY
                : (data instanceof SessionInfo) ? TYPE_SESSION : (data instanceof ExceptionInfo) ? TYPE_EXCEPTION : -1;
    }

    /**
     * 删除过期数据: session 表中在 activity 与 event 表里都没有关联数据的会话
     */
    public void clearOverdueData() {
        // The statement built here is "DELETE FROM sessions WHERE session_id NOT IN (SELECT
        // session_id FROM activitys GROUP BY 1 UNION SELECT session_id FROM events GROUP BY 1)".
        // It reuses the session column name for the two other tables, which works because both
        // have a session_id column.
        String sql = String.format(
                "DELETE FROM %s WHERE %s NOT IN ( " +
                        "SELECT %s FROM %s GROUP BY 1 " +
                        "UNION " +
                        "SELECT %s FROM %s GROUP BY 1) "
                , TABLE_NAMES[TYPE_SESSION], COLUMNS[TYPE_SESSION][1][0],
                COLUMNS[TYPE_SESSION][1][0], TABLE_NAMES[TYPE_ACTIVITY],
                COLUMNS[TYPE_SESSION][1][0], TABLE_NAMES[TYPE_EVENT]);
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                db.execSQL(sql);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
            }
        }

    }

    /**
     * This returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     * The catch also returns -1, after the finally block has ended the transaction and closed the
     * database.
     */
    public long insert(ContentValues cv, String table) {
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase();
            long id = -1;
            try {
                db.beginTransaction();
                id = db.insert(table, null, cv);
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
            return id;
        }
    }

    /**
     * This dispatches on the runtime type. An unknown type, or an exception thrown by an overload,
     * yields -1, which CollectInfoManager treats as a failed write.
     */
    public long insert(DataPackable data) {
        long result = -1;
        try {
            if (data instanceof SessionInfo) {
                result = insert((SessionInfo) data);
            } else if (data instanceof ActivityInfo) {
                result = insert((ActivityInfo) data);
            } else if (data instanceof EventInfo) {
                result = insert((EventInfo) data);
            } else if (data instanceof ExceptionInfo) {
                result = insert((ExceptionInfo) data);
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        return result;
    }

    /**
     * _id is left out so SQLite assigns it. The new row id, or -1, is written back into data._id
     * and returned.
     */
    public long insert(SessionInfo data) {
        ContentValues cv = new ContentValues();
        String[][] columns = COLUMNS[TYPE_SESSION];
        cv.put(columns[1][0], data.sessionId);
        cv.put(columns[2][0], data.startTime);
        cv.put(columns[3][0], data.duration);
        cv.put(columns[4][0], data.isLaunch);
        cv.put(columns[5][0], data.interval);
        cv.put(columns[6][0], data.isConnected);
        data._id = insert(cv, TABLE_NAMES[TYPE_SESSION]);
        return data._id;
    }

    public long insert(ActivityInfo data) {
        ContentValues cv = new ContentValues();
        String[][] columns = COLUMNS[TYPE_ACTIVITY];
        cv.put(columns[1][0], data.name);
        cv.put(columns[2][0], data.startTime);
        cv.put(columns[3][0], data.duration);
        cv.put(columns[4][0], data.sessionId);
        cv.put(columns[5][0], data.refer);
        cv.put(columns[6][0], data.realtime);
        data._id = insert(cv, TABLE_NAMES[TYPE_ACTIVITY]);
        return data._id;
    }

    /**
     * The map is stored as a blob from mapToBytes, and select turns it back with
     * EventInfo.bytesToMap.
     */
    public long insert(EventInfo data) {
        ContentValues cv = new ContentValues();
        String[][] columns = COLUMNS[TYPE_EVENT];
        cv.put(columns[1][0], data.eId);
        cv.put(columns[2][0], data.ext);
        cv.put(columns[3][0], data.mapToBytes());
        cv.put(columns[4][0], data.time);
        cv.put(columns[5][0], data.sessionId);
        data._id = insert(cv, TABLE_NAMES[TYPE_EVENT]);
        return data._id;
    }

    public long insert(ExceptionInfo data) {
        ContentValues cv = new ContentValues();
        String[][] columns = COLUMNS[TYPE_EXCEPTION];
        cv.put(columns[1][0], data.errorTime);
        cv.put(columns[2][0], data.message);
        cv.put(columns[3][0], data.repeat);
        cv.put(columns[4][0], data.shortHashCode);
        data._id = insert(cv, TABLE_NAMES[TYPE_EXCEPTION]);
        return data._id;
    }

    /**
     * Rows are matched by session_id, not by _id. Every row sharing that id is updated, and no row
     * changes if none matches.
     */
    public void updateDuration(SessionInfo data) {
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                String[][] columns = COLUMNS[TYPE_SESSION];
                ContentValues cv = new ContentValues();
                cv.put(columns[3][0], data.duration);
                db.beginTransaction();
                db.update(TABLE_NAMES[TYPE_SESSION], cv,
                        columns[1][0] + "=?", new String[]{data.sessionId});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    /**
     * Rows are matched by _id. Only 0 is rejected here. An _id of -1, which ActivityInfo starts
     * with and keeps after a failed insert, passes the check, and the update then matches no row.
     */
    public void updateDuration(ActivityInfo data) {
        synchronized (lock) {
            if (data._id == 0) {
                Log.e(TAG, "activity info id is 0, it was added?");
                return;
            }
            SQLiteDatabase db = getWritableDatabase();
            try {
                String[][] columns = COLUMNS[TYPE_ACTIVITY];
                ContentValues cv = new ContentValues();
                cv.put(columns[3][0], data.duration);
                db.beginTransaction();
                db.update(TABLE_NAMES[TYPE_ACTIVITY], cv,
                        columns[0][0] + "=?",
                        new String[]{String.valueOf(data._id)});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    /**
     * _ids is placed into the IN list verbatim, so the caller passes a comma-separated list. For
     * example, type 2 with "3,5,8" runs "DELETE FROM events WHERE _id IN (3,5,8)". type must be 0
     * to 3.
     */
    public void delete(int type, String _ids) {
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                String sql = String.format("DELETE FROM %s WHERE %s IN (%s)",
                        TABLE_NAMES[type], COLUMNS[type][0][0], _ids);
                db.beginTransaction();
                db.execSQL(sql);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    /**
     * The result is meant as select's limit argument. For example, sessionId abc gives "WHERE
     * session_id = 'abc'".
     */
    public String getSessionLimit(String sessionId) {
        return String.format("WHERE %s = '%s'", COLUMNS[TYPE_SESSION][1][0], sessionId);
    }

    /**
     * limit is appended after the table name as any trailing clause, such as "LIMIT 50", a WHERE
     * clause or "" for every row. The result is empty when no rows match and null when any
     * exception occurs. Because the query is SELECT *, the cursor indices follow the COLUMNS
     * order.
     */
    public List<DataPackable> select(int type, String limit) {
        synchronized (lock) {
            SQLiteDatabase db = getReadableDatabase();

            List<DataPackable> result = null;
            Cursor cursor = null;
            try {
                result = new ArrayList<DataPackable>();
                String sql = String.format("SELECT * FROM %s %s",
                        TABLE_NAMES[type], limit);
                cursor = db.rawQuery(sql, null);

                while (cursor.moveToNext()) {
                    switch (type) {
                        case TYPE_SESSION: {
                            SessionInfo sessionInfo = new SessionInfo();
                            sessionInfo._id = cursor.getInt(0);
                            sessionInfo.sessionId = cursor.getString(1);
                            sessionInfo.startTime = cursor.getLong(2);
                            sessionInfo.duration = cursor.getInt(3);
                            // A stored is_launch of 0 becomes LAUNCH; otherwise it is CONTINUE when
                            // duration is 0, else TERMINATE.
                            if (cursor.getInt(4) == 0) {
                                sessionInfo.isLaunch = SessionInfo.LAUNCH;
                            } else {
                                sessionInfo.isLaunch = (0L == sessionInfo.duration) ? SessionInfo.CONTINUE : SessionInfo.TERMINATE;
                            }
                            sessionInfo.interval = cursor.getLong(5);
                            sessionInfo.isConnected = cursor.getInt(6);
                            result.add(sessionInfo);
                        }
                        break;
                        case TYPE_ACTIVITY: {
                            ActivityInfo activityInfo = new ActivityInfo();
                            activityInfo._id = cursor.getInt(0);
                            activityInfo.name = cursor.getString(1);
                            activityInfo.startTime = cursor.getLong(2);
                            activityInfo.duration = cursor.getInt(3);
                            activityInfo.sessionId = cursor.getString(4);
                            activityInfo.refer = cursor.getString(5);
                            activityInfo.realtime = cursor.getLong(6);
                            result.add(activityInfo);
                        }
                        break;
                        case TYPE_EVENT: {
                            EventInfo eventInfo = new EventInfo();
                            eventInfo._id = cursor.getInt(0);
                            eventInfo.eId = cursor.getString(1);
                            eventInfo.ext = cursor.getString(2);
                            eventInfo.map = EventInfo.bytesToMap(cursor.getBlob(3));
                            eventInfo.time = cursor.getLong(4);
                            eventInfo.sessionId = cursor.getString(5);
                            result.add(eventInfo);
                        }
                        break;
                        case TYPE_EXCEPTION: {
                            ExceptionInfo exceptionInfo = new ExceptionInfo();
                            exceptionInfo._id = cursor.getInt(0);
                            exceptionInfo.errorTime = cursor.getLong(1);
                            exceptionInfo.message = cursor.getBlob(2);
                            exceptionInfo.repeat = cursor.getInt(3);
                            exceptionInfo.shortHashCode = cursor.getString(4);
                            result.add(exceptionInfo);
                        }
                        break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // The database is closed after every query, just as the write methods close it.
                db.close();
            }
            return result;
        }
    }

    @Override
    public synchronized void close() {
        try {
            super.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

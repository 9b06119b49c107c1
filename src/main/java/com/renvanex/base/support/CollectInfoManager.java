/*
 * Buffers collected records in memory, writes them to CollectDatabase on a timer and schedules a
 * caller-supplied sender. addData queues each record through a thread pool into a synchronized
 * cache list. A local timer task moves the head item to the database every 10 ms and wakes the
 * remote task on success. The remote task runs the supplied runnable every 60 s. getSessionPackSet
 * and getExceptionPackSet read stored rows into size-capped DataPackSet batches, and
 * deleteDataInfos removes rows by id. All state is static. init must run before the other calls,
 * and release resets the state so init can run again.
 */
package com.renvanex.base.support;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.renvanex.base.entry.AppContext;
import com.renvanex.base.entry.BaseConfig;
import com.renvanex.ymnsdk.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CollectInfoManager {

    /**
     * This is 18432 bytes, the cap on the estimated packed size of one batch.
     */
    public static final int DATA_POST_LIMIT_SIZE = 18 * 1024;
    private static final String TAG = "CollectInfoManager";
    private static boolean debug;
    private static boolean inited = false;
    private static boolean isRemoteTaskRunning;
    private static boolean isLocalTaskRunning;
    private static Timer timer;
    private static CollectDatabase db;
    private static ExecutorService addDataService;
    private static List<DataPackable> cache;
    private static TimerTask remoteTask;
    private static TimerTask localTask;
    private static Runnable remoteRunnable;
    /**
     * Each run writes at most one item. On a failed write, the item stays at the head and is
     * retried on the next tick. This is the only code that removes from cache, and runs are
     * serialized by the TimerTask, so the item removed is the one just written.
     */
    private static Runnable localRunnable = new Runnable() {

        @Override
        public void run() {
            if (db == null || cache == null || cache.isEmpty()) {
                return;
            }
            DataPackable pack = cache.get(0);
            if (db.insert(pack) != -1) {
                if (debug) {
                    Log.d(TAG, "add packable info to db success" + pack);
                }
                cache.remove(0);
                awakeRemoteTask();
            } else {
                Log.w(TAG, "add packable info to db fail " + db.getTableName(pack));
            }
            // Stops the local timer once drained; addData reschedules it. The check and the cancel
            // hold the lock that awakeLocalTask takes, so an item added meanwhile wakes a new task.
            synchronized (CollectInfoManager.class) {
                if (cache.isEmpty()) {
                    Log.d(TAG, "packable cache is empty, cancel local task");
                    cancelLocalTask();
                }
            }
        }
    };

    /**
     * 初始化. 可重复调用
     *
     * @param context        上下文
     * @param remoteRunnable 由定时器周期性执行, 用于发送数据
     */
    public static void init(Context context, Runnable remoteRunnable) {
        // On a repeat call, init returns early unless the current database holds no context and a
        // non-null one is given. In that case the database is replaced, and the rest of init
        // refreshes remoteRunnable and wakes both tasks.
        if (inited) {
            if (db == null || db.getContext() != null || context == null) {
                return;
            }
            db.close();
            db = new CollectDatabase(context);
        }
        debug = BaseConfig.isDebug();

        CollectInfoManager.remoteRunnable = remoteRunnable;
        if (db == null) {
            db = new CollectDatabase(context);
            // This runs only when a database is first created: sessions without any activity or
            // event rows are deleted.
            db.clearOverdueData();
        }
        if (cache == null) {
            cache = Collections.synchronizedList(new ArrayList<DataPackable>());
        }
        if (timer == null) {
            timer = new Timer();
        }
        if (addDataService == null) {
            // With five threads, concurrent addData tasks can append to cache in a different order
            // from their calls.
            addDataService = Executors.newFixedThreadPool(5);
        }
        // 唤醒远程定时器, 发送数据
        awakeRemoteTask();
        // 唤醒本地定时器, 存储到磁盘
        awakeLocalTask();
        inited = true;
    }

    /**
     * 更新数据信息中的持续时间
     *
     * @param data 更新的数据段
     */
    public static void updateDuration(DataPackable data) {
        try {
            // An item still in cache has not been written yet. Its insert will read the current
            // duration, so only stored rows are updated here. contains compares with equals. A
            // call before init throws on the null cache, and the exception is only logged.
            if (!cache.contains(data)) {
                if (data instanceof SessionInfo) {
                    db.updateDuration((SessionInfo) data);
                } else if (data instanceof ActivityInfo) {
                    db.updateDuration((ActivityInfo) data);
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * 添加数据到本地数据库, 保证调用该方法前已经执行过 @init 方法
     *
     * @param data 添加的数据段
     */
    public static void addData(final DataPackable data) {
        // Before init or after release, the record is dropped with only a warning.
        if (addDataService == null) {
            Log.w(TAG, "addData addDataService is null ");
        } else {
            addDataService.submit(new Runnable() {
                @Override
                public void run() {
                    if (cache != null) {
                        cache.add(data);
                        // 唤醒本地定时器, 存储到磁盘
                        awakeLocalTask();
                    }
                }
            });
        }

    }

    /**
     * 返回session数据包, 包含会话数据与关联的行为数据
     *
     * @param appContext 程序上下文信息
     * @param deviceInfo 设备信息
     * @return 数据包, 无数据时返回 null
     */
    public static DataPackSet getSessionPackSet(AppContext appContext,
                                                DeviceInfo deviceInfo) {
        // 从数据库获取会话表中最多50条数据
        List<DataPackable> sessions = db.select(CollectDatabase.TYPE_SESSION,
                "LIMIT 50");
        // A failed query (null) and an empty table both yield no batch.
        if (sessions == null) {
            return null;
        }
        if (sessions.size() == 0) {
            return null;
        }
        DataPackSet packSet = new DataPackSet(appContext, deviceInfo);
        boolean isEmpty = true;
        // The running size starts from the set's own packed size plus 3.
        int packsSize = packSet.getPackSize() + 3;

        // 判断会话的大小, 是否超过限制
        for (DataPackable info : sessions) {
            SessionInfo session = (SessionInfo) info;
            // 获取会话关联的行为数据
            session.activitys = db.select(CollectDatabase.TYPE_ACTIVITY,
                    db.getSessionLimit(session.sessionId));
            // 获取会话关联的自定义事件数据
            session.events = db.select(CollectDatabase.TYPE_EVENT,
                    db.getSessionLimit(session.sessionId));

            // Skipped sessions do not stop the loop. The loop stops only at a size overflow.
            if (session.isEmpty()) {
                continue;
            }
            int sessionSize = session.getPackSize();
            // For example, with packsSize 1000 and a session of 20000, the total of 21000 exceeds
            // 18432. If the set already holds a session, the loop stops and the rest wait for a
            // later call.
            if (packsSize + sessionSize > DATA_POST_LIMIT_SIZE
                    && !packSet.isEmpty()) {
                // 添加会话的大小超过限制就跳出, 若第一个会话大小超过限制, 也要发过去
                break;
            }
            isEmpty = false;
            if (debug && session.activitys != null) {
                Log.i(TAG, "session activitys size is " + session.activitys.size());
            }
            if (debug && session.events != null) {
                Log.i(TAG, "session events size is " + session.events.size());
            }
            packsSize += sessionSize;
            // 赋值会话关联数据的Id
            session.setActivityIds();
            session.setEventIds();
            // 添加到发送数据中
            packSet.addPack(DataPackSet.DATA_TYPE_SESSION, session);
        }
        // This returns null when every fetched session was skipped as empty.
        if (isEmpty) {
            return null;
        }
        if (debug) {
            Log.d(TAG, "session packSet size is " + packsSize / 1024f);
        }
        return packSet;
    }

    public static DataPackSet getExceptionPackSet(AppContext appContext,
                                                  DeviceInfo deviceInfo) {
        // 从数据库获取全部错误数据
        List<DataPackable> exceptions = db.select(
                CollectDatabase.TYPE_EXCEPTION, "");
        // Unlike sessions, exceptions are fetched without a row limit. The same size cap then
        // decides how many are sent, and nothing is skipped.
        if (exceptions == null) {
            return null;
        }
        if (exceptions.size() == 0) {
            return null;
        }
        DataPackSet packSet = new DataPackSet(appContext, deviceInfo);
        boolean isEmpty = true;
        int packsSize = packSet.getPackSize() + 3;

        for (DataPackable info : exceptions) {
            ExceptionInfo exception = (ExceptionInfo) info;
            int exceptionSize = exception.getPackSize();
            if (packsSize + exceptionSize > DATA_POST_LIMIT_SIZE
                    && !packSet.isEmpty()) {
                break;
            }
            isEmpty = false;

            packsSize += exceptionSize;
            // 添加到发送数据中
            packSet.addPack(DataPackSet.DATA_TYPE_EXCEPTION, exception);
        }
        if (isEmpty) {
            return null;
        }
        if (debug) {
            Log.d(TAG, "exception packSet size is " + packsSize / 1024f);
        }
        return packSet;
    }

    /**
     * 删除指定表里的数据
     *
     * @param type 删除的表类型
     * @param _ids 待删除数据的id集合
     */
    public static void deleteDataInfos(int type, String _ids) {
        try {
            // Nothing is deleted when the id list is null or empty, or after release has cleared
            // db.
            if (db != null && !TextUtils.isEmpty(_ids)) {
                db.delete(type, _ids);
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    public static void cancelRemoteTask() {
        if (remoteTask != null) {
            remoteTask.cancel();
        }
        isRemoteTaskRunning = false;
    }

    /**
     * Repeated calls while the task is scheduled do nothing, so the wake after each insert does
     * not reset the 60-second period. The first run comes 500 ms after scheduling. The timer must
     * exist, so this requires init.
     */
    public static void awakeRemoteTask() {
        if (!isRemoteTaskRunning && remoteRunnable != null) {
            cancelRemoteTask();
            //初始 500毫秒, 间隔 60秒
            remoteTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (remoteRunnable) {
                        remoteRunnable.run();
                    }
                }
            };
            timer.schedule(remoteTask, 500, 60000);
            isRemoteTaskRunning = true;
            if (debug) {
                Log.d(TAG, "schedule remote task");
            }
        }
    }

    private static synchronized void cancelLocalTask() {
        if (localTask != null) {
            localTask.cancel();
        }
        isLocalTaskRunning = false;
    }

    /**
     * This is static synchronized, so it holds the class lock that localRunnable takes around its
     * empty check. The task then runs every 10 ms after the first 500 ms, until localRunnable
     * cancels it.
     */
    private static synchronized void awakeLocalTask() {
        if (!isLocalTaskRunning && localRunnable != null) {
            cancelLocalTask();
            //初始 500毫秒, 间隔 10毫秒
            localTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (localRunnable) {
                        localRunnable.run();
                    }
                }
            };
            timer.schedule(localTask, 500, 10);
            isLocalTaskRunning = true;
            if (debug) {
                Log.d(TAG, "schedule local task");
            }
        }
    }

    /**
     * Cancelling the timer drops both scheduled tasks. The cache is not cleared, so unsaved items
     * remain and are reused by the next init. shutdown lets tasks that were already submitted
     * finish. Because inited is reset, the next init builds a new database, timer and pool.
     */
    public static void release() {
        cancelRemoteTask();
        cancelLocalTask();
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        timer = null;
        remoteTask = null;
        remoteRunnable = null;
        localTask = null;
        if (db != null) {
            db.close();
        }
        db = null;
        if (addDataService != null) {
            addDataService.shutdown();
        }
        addDataService = null;
        inited = false;
    }

}

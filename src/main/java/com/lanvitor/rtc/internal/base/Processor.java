/*
 * Declares the lifecycle and listener contract of a frame processor, plus a periodic statistics
 * helper and its data types. QosManager keeps one QosData accumulator per distinct reporting
 * period, keyed by how many base sample periods that reporting period spans. While statistics are
 * started, every add, set or max call is copied into each accumulator. An alarm on the given
 * looper fires once per base period, and each accumulator whose multiple divides the running
 * counter is closed, stamped with the common strings, handed to its listeners, then cleared and
 * reopened. Both the manager and each QosData drop writes while stopped, so nothing is recorded
 * before startStats and the first alarm.
 */
package com.lanvitor.rtc.internal.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Data frame processor.
 */
public interface Processor extends Frame.Listener {

    void start();

    void suspend();

    void proceed();

    void stop();

    void cancel();

    void cancel(boolean isAsync);

    void enable(boolean enabled);

    void setInfoListener(InfoListener listener);

    void addFrameListener(Frame.Listener listener);

    void removeFrameListener(Frame.Listener listener);

    void setFrameDropping(Frame.Dropping frameDropping);

    boolean containsListener(Frame.Listener listener);

    void addQosListener(int intervalSeconds, QosManager.StatsInfoListener listener);

    void removeQosListener(QosManager.StatsInfoListener listener);

    void stopBefore();

    class QosManager {
        /**
         * Groups the listeners that share one reporting multiple; data is guarded by dataLock,
         * while times and the listener set are changed only under the manager's write lock.
         */
        public static class ListenerCluster {
            /**
             * Number of base sample periods between reports; also this cluster's key in
             * mListeners.
             */
            public int times;
            public QosData data = new QosData();
            public final Object dataLock = new Object();
            public HashSet<StatsInfoListener> listeners = new HashSet<>();

            /**
             * Created by addListener, which also sets times.
             */
            private ListenerCluster() {}
        }

        private static final int MSG_ALARM = 1;
        /**
         * Gates every recording method and the alarm handler, which runs on the handler's looper
         * rather than on the recording thread.
         */
        private AtomicBoolean mStarted = new AtomicBoolean(false);
        private ReentrantReadWriteLock mListenersLock = new ReentrantReadWriteLock();
        /**
         * Keyed by the multiple, so listeners whose intervals round to the same multiple share one
         * accumulator and receive the same report object.
         */
        private SparseArray<ListenerCluster> mListeners = new SparseArray<>();
        /**
         * Base alarm period in seconds, never below 1.
         */
        private int mMinSampleSeconds;
        private ReentrantReadWriteLock mCommonDataLock = new ReentrantReadWriteLock();
        /**
         * Strings copied into every report just before delivery; the manager only adds or replaces
         * entries, so a value stays in all later reports.
         */
        private HashMap<String, String> mCommonData = new HashMap<>();
        private Handler mHandler;

        /**
         * Counts handled alarms and is only advanced while started; startStats does not reset it,
         * so after a restart the report phase continues from the old count.
         */
        private long mCounter;
        /**
         * Time of the last startStats; QosData ticks are milliseconds measured from it.
         */
        private long mStartStatsTimeStampNanos;

        private Handler.Callback mHandlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // An alarm still queued after stopStats is ignored and schedules no successor,
                // which ends the cycle.
                if (!mStarted.get()) {
                    return true;
                }

                int what = msg.what;

                switch (what) {
                    case MSG_ALARM:
                        onAlarm();
                        break;
                    default:
                        break;
                }
                return true;
            }
        };

        public QosManager(int minSampleSeconds) {
            // Runs the alarm, and therefore every listener callback, on the main thread.
            this(minSampleSeconds, Looper.getMainLooper());
        }

        public QosManager(int minSampleSeconds, Looper handleThreadLooper) {
            // Clamping to 1 keeps the division in addListener from dividing by zero and keeps the
            // alarm delay positive.
            mMinSampleSeconds = Math.max(minSampleSeconds, 1);
            mHandler = new Handler(handleThreadLooper, mHandlerCallback);
        }

        /**
         * Runs once per alarm. A cluster with times 3 is visited on counters 0, 3, 6 and so on; at
         * 0 its data has never been started, so that visit only opens the first window, and the
         * first real report comes at counter 3, about three base periods later.
         */
        private void callListeners() {
            if (mStarted.get()) {
                preCallListeners();
                mListenersLock.readLock().lock();
                for (int idx = 0; idx < mListeners.size(); idx++) {
                    ListenerCluster cluster = mListeners.valueAt(idx);
                    // With mCounter 7, a cluster with times 1 reports and one with times 2 is
                    // skipped until mCounter reaches 8.
                    if ((mCounter % cluster.times) == 0) {
                        synchronized (cluster.dataLock) {
                            // False on a cluster's first visit, because QosData starts closed, so
                            // there is nothing to report yet.
                            if (cluster.data.isStarted()) {
                                // Stamps tick_end while the window is still open, then closes it,
                                // so writes racing with this report are rejected.
                                cluster.data.stop();
                                mCommonDataLock.readLock().lock();
                                // Written directly, the data is already stopped at this point.
                                for (Map.Entry<String, String> commonDataEntry : mCommonData.entrySet()) {
                                    cluster.data.mData.putString(commonDataEntry.getKey(), commonDataEntry.getValue());
                                }
                                mCommonDataLock.readLock().unlock();
                                // Listeners get the live QosData, which is cleared and reused as
                                // soon as they return, so they must read it before returning. They
                                // run while this thread holds the read lock, so calling
                                // addListener, removeListener or removeAllListeners from a
                                // listener would wait forever on the write lock.
                                for (QosManager.StatsInfoListener listener : cluster.listeners) {
                                    listener.onStatsInfo(cluster.data);
                                }
                            }
                            // Clearing also drops the old tick values; start then writes a new
                            // tick_start measured from startStats.
                            cluster.data.clear();
                            cluster.data.start(mStartStatsTimeStampNanos);
                        }
                    }
                }
                mListenersLock.readLock().unlock();
                mCounter++;
            }
        }

        /**
         * Hook run on each alarm while started, before any cluster is visited; it does nothing
         * here and can be overridden.
         */
        public void preCallListeners() {
            return;
        }

        /**
         * Reschedules itself only after the listeners finish, so the real period is
         * mMinSampleSeconds plus their run time. The message's arg1 carries the period, but
         * handleMessage reads only what.
         */
        private void onAlarm() {
            callListeners();
            // Keeps a single alarm pending even if startStats queued another.
            mHandler.removeMessages(MSG_ALARM);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ALARM, mMinSampleSeconds, 0), mMinSampleSeconds * 1000L);
        }

        /**
         * Adds val to the counter for this stream, endpoint, action and unit in every cluster, so
         * each reporting period sees every sample.
         */
        public void add(Frame.StreamType stream, QosStats.Endpoint endpoint, QosStats.Action action, QosStats.Unit unit, long val) {
            if (!mStarted.get()) {
                return;
            }
            mListenersLock.readLock().lock();
            for (int idx = 0; idx < mListeners.size(); idx++) {
                ListenerCluster cluster = mListeners.valueAt(idx);
                synchronized (cluster.dataLock) {
                    cluster.data.add(stream, endpoint, action, unit, val);
                }
            }
            mListenersLock.readLock().unlock();
        }

        /**
         * Rounds intervalSeconds up to a whole number of base periods: with a 2 s base, 5 s gives
         * (5 + 1) / 2 = 3, so reports come every 6 s, while any interval up to the base, zero or
         * negative included, gives 1. Adding a listener twice with the same interval has no
         * effect, but adding it with another interval puts it in a second cluster, and it then
         * receives both reports.
         */
        public void addListener(int intervalSeconds, StatsInfoListener listener) {
            if (listener == null) {
                return;
            }
            int times = 1;
            if (intervalSeconds > mMinSampleSeconds) {
                times = (intervalSeconds + mMinSampleSeconds - 1) / mMinSampleSeconds;
            }
            mListenersLock.writeLock().lock();
            ListenerCluster cluster = mListeners.get(times);
            if (cluster == null) {
                cluster = new ListenerCluster();
                cluster.times = times;
                mListeners.put(times, cluster);
            }
            cluster.listeners.add(listener);
            mListenersLock.writeLock().unlock();
        }

        /**
         * Adds val to an arbitrary long property in every open window; a property not yet set
         * counts as 0.
         */
        public void addLong(String propName, long val) {
            if (!mStarted.get()) {
                return;
            }
            mListenersLock.readLock().lock();
            for (int idx = 0; idx < mListeners.size(); idx++) {
                ListenerCluster cluster = mListeners.valueAt(idx);
                synchronized (cluster.dataLock) {
                    cluster.data.addLong(propName, val);
                }
            }
            mListenersLock.readLock().unlock();
        }

        /**
         * Keeps the largest value seen in each window; an unset property reads as 0, so a negative
         * value is stored as 0.
         */
        public void max(String propName, long val) {
            if (!mStarted.get()) {
                return;
            }
            mListenersLock.readLock().lock();
            for (int idx = 0; idx < mListeners.size(); idx++) {
                ListenerCluster cluster = mListeners.valueAt(idx);
                synchronized (cluster.dataLock) {
                    cluster.data.max(propName, val);
                }
            }
            mListenersLock.readLock().unlock();
        }

        /**
         * Drops every cluster along with its accumulated data; a running alarm keeps firing but
         * has nothing to report.
         */
        public void removeAllListeners() {
            mListenersLock.writeLock().lock();
            for (int idx = 0; idx < mListeners.size(); idx++) {
                mListeners.valueAt(idx).listeners.clear();
            }
            mListeners.clear();
            mListenersLock.writeLock().unlock();
        }

        /**
         * Removes the listener from every cluster; a cluster left empty stays in mListeners and
         * keeps accumulating data.
         */
        public void removeListener(StatsInfoListener listener) {
            if (listener == null) {
                return;
            }
            mListenersLock.writeLock().lock();
            for (int idx = 0; idx < mListeners.size(); idx++) {
                mListeners.valueAt(idx).listeners.remove(listener);
            }
            mListenersLock.writeLock().unlock();
        }

        public void set(Frame.StreamType stream, QosStats.Endpoint endpoint, QosStats.Action action, QosStats.Unit unit, long val) {
            if (!mStarted.get()) {
                return;
            }
            mListenersLock.readLock().lock();
            for (int idx = 0; idx < mListeners.size(); idx++) {
                ListenerCluster cluster = mListeners.valueAt(idx);
                synchronized (cluster.dataLock) {
                    cluster.data.set(stream, endpoint, action, unit, val);
                }
            }
            mListenersLock.readLock().unlock();
        }

        /**
         * Unlike the other setters this works while stopped, and it applies to every later report
         * of every cluster.
         */
        public void setCommonString(String propName, String val) {
            mCommonDataLock.writeLock().lock();
            mCommonData.put(propName, val);
            mCommonDataLock.writeLock().unlock();
        }

        /**
         * Overwrites the property in every open window instead of adding to it.
         */
        public void setLong(String propName, long val) {
            if (!mStarted.get()) {
                return;
            }
            mListenersLock.readLock().lock();
            for (int idx = 0; idx < mListeners.size(); idx++) {
                ListenerCluster cluster = mListeners.valueAt(idx);
                synchronized (cluster.dataLock) {
                    cluster.data.setLong(propName, val);
                }
            }
            mListenersLock.readLock().unlock();
        }

        public void setString(String propName, String val) {
            if (!mStarted.get()) {
                return;
            }
            mListenersLock.readLock().lock();
            for (int idx = 0; idx < mListeners.size(); idx++) {
                ListenerCluster cluster = mListeners.valueAt(idx);
                synchronized (cluster.dataLock) {
                    cluster.data.setString(propName, val);
                }
            }
            mListenersLock.readLock().unlock();
        }

        /**
         * The first alarm is sent without delay, and that alarm opens each cluster's first window
         * (see callListeners).
         */
        public void startStats() {
            if (mStarted.get()) {
                return;
            }
            mStarted.set(true);
            mStartStatsTimeStampNanos = Frame.currentTimeStampNanos();
            mHandler.removeMessages(MSG_ALARM);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ALARM, mMinSampleSeconds, 0));
        }

        /**
         * Windows are not closed here; data recorded before the stop stays in each QosData and
         * goes out with a later report after startStats.
         */
        public void stopStats() {
            if (!mStarted.get()) {
                return;
            }
            mStarted.set(false);
            mHandler.removeMessages(MSG_ALARM);
        }

        public interface StatsInfoListener {
            void onStatsInfo(QosStats stats);
        }
    }

    /**
     * Holds one reporting window of long and string properties in a Bundle; writes are ignored
     * unless the window is open.
     */
    class QosData implements QosStats {

        /**
         * Tick properties hold milliseconds since startStats for the window's start and end.
         */
        private static final String PROP_TICK_START = defineLongProp("tick_start");
        private static final String PROP_TICK_END = defineLongProp("tick_end");

        private Bundle mData = new Bundle();

        private long mStartTimeNanos;
        private long mStartTick;

        /**
         * The prefix keeps long and string names apart in the shared Bundle: "tick_start" becomes
         * "l_tick_start".
         */
        public static String defineLongProp(String key) {
            return "l_" + key;
        }

        public static String defineStringProp(String key) {
            return "s_" + key;
        }

        /**
         * Joins the enum names with underscores: for endpoint INPUT, action DROP and unit FRAME
         * the name is "l_" plus the stream's string form plus "_INPUT_DROP_FRAME".
         */
        public static String standardPropName(Frame.StreamType stream, Endpoint endpoint, Action action, Unit unit) {
            String key = stream + "_" + endpoint + "_" + action + "_" + unit;
            return QosData.defineLongProp(key);
        }

        public void add(Frame.StreamType stream, Endpoint endpoint, Action action, Unit unit, long val) {
            String propName = standardPropName(stream, endpoint, action, unit);
            addLong(propName, val);
        }

        public void addLong(String propName, long val) {
            if (!isStarted()) {
                return;
            }
            // A missing property reads as 0, so the first add just stores val.
            mData.putLong(propName, mData.getLong(propName) + val);
        }

        public void clear() {
            mData.clear();
        }

        /**
         * A zero start time means stopped. A Frame.currentTimeStampNanos() result of 0 would therefore
         * look stopped.
         */
        public boolean isStarted() {
            return mStartTimeNanos != 0;
        }

        public void max(String propName, long val) {
            if (!isStarted()) {
                return;
            }
            // Equal values keep the stored one; a first call with a negative val stores 0.
            mData.putLong(propName, mData.getLong(propName) > val ? mData.getLong(propName) : val);
        }

        @Override
        public long query(Frame.StreamType stream, Endpoint endpoint, Action action, Unit unit) {
            String propName = standardPropName(stream, endpoint, action, unit);
            return queryLong(propName);
        }

        @Override
        public long queryLong(String propName) {
            // Missing properties read as 0, so a listener cannot tell "never recorded" from zero.
            return mData.getLong(propName, 0);
        }

        @Override
        public String queryString(String propName) {
            return mData.getString(propName, null);
        }

        public void set(Frame.StreamType stream, Endpoint endpoint, Action action, Unit unit, long val) {
            String propName = standardPropName(stream, endpoint, action, unit);
            setLong(propName, val);
        }

        public void setLong(String propName, long val) {
            if (!isStarted()) {
                return;
            }
            mData.putLong(propName, val);
        }

        public void setString(String propName, String val) {
            if (!isStarted()) {
                return;
            }
            mData.putString(propName, val);
        }

        /**
         * The start time is set before setLong because setLong ignores writes while closed. With
         * startStats at 1,000,000,000 ns and now at 3,500,000,000 ns, tick_start is 2500 ms.
         */
        public void start(long startStatsTimeNanos) {
            mStartTimeNanos = Frame.currentTimeStampNanos();
            mStartTick = (mStartTimeNanos - startStatsTimeNanos) / 1000000L;
            setLong(PROP_TICK_START, mStartTick);
        }

        /**
         * tick_end is tick_start plus the elapsed milliseconds: continuing the example, stopping
         * 2,000 ms later gives 4500. It is written before the start time is zeroed, while writes
         * are still accepted.
         */
        public void stop() {
            long usedTimeMillis = (Frame.currentTimeStampNanos() - mStartTimeNanos) / 1000000L;
            setLong(PROP_TICK_END, mStartTick + usedTimeMillis);
            mStartTimeNanos = 0;
        }

        @Override
        public long tick(boolean isStart) {
            String propName = isStart ? PROP_TICK_START : PROP_TICK_END;
            return queryLong(propName);
        }
    }

    /**
     * Read-only view of a report handed to StatsInfoListener.
     */
    interface QosStats {
        long query(Frame.StreamType stream, Endpoint endpoint, Action action, Unit unit);

        long queryLong(String propName);

        String queryString(String propName);

        long tick(boolean isStart);

        enum Action {
            KEEP,
            DROP
        }

        enum Endpoint {
            INPUT,
            OUTPUT
        }

        enum Unit {
            FRAME,
            BYTE
        }
    }

    interface InfoListener {
        void onProcessorDestroyed();

        void onProcessorError(int error, String message);

        void onProcessorQosStats(QosStats dynamicInfo);

        void onProcessorReady();

        void onProgress(long processedMs, long totalMs);
    }
}

/*
 * Runs a frame processor's lifecycle and a two-stage frame path that counts QoS per stream type.
 * Incoming frames enter through onNewFrame and are counted as INPUT kept or dropped. Kept frames
 * go to processFrame, which by default hands them to notifyFrameListeners for OUTPUT counting and
 * delivery. Atomic flags track the started, starting, stopping, enabled, suspended and cancelled
 * states, and the on* hooks change those flags and notify the InfoListener. The processor
 * registers itself for its own QoS reports so they reach the InfoListener.
 */
package com.lanvitor.rtc.internal.base;

import java.util.concurrent.atomic.AtomicBoolean;

public class BaseProcessor implements Processor, Processor.QosManager.StatsInfoListener {

    private static final String TAG = "BaseProcessor";

    /**
     * Every callback checks this for null, so leaving it unset only silences the ready, error,
     * stats and destroyed notices.
     */
    public InfoListener mInfoListener;
    public QosManager mQosMgr;
    public Frame.Dropping mFrameDropping = Frame.Dropping.Default;
    public Frame.ListenerManager mFrameListenerMgr = new Frame.ListenerManager();
    public AtomicBoolean mStarted = new AtomicBoolean(false);
    public AtomicBoolean mStarting = new AtomicBoolean(false);
    public AtomicBoolean mStopping = new AtomicBoolean(false);
    public AtomicBoolean mEnabled = new AtomicBoolean(true);
    public AtomicBoolean mSuspended = new AtomicBoolean(false);
    public AtomicBoolean mCanceled = new AtomicBoolean(false);

    /**
     * The same interval sets up the QosManager and this processor's own stats registration, so
     * onStatsInfo forwards reports at that period.
     */
    public BaseProcessor(int intervalSeconds) {
        mQosMgr = new QosManager(intervalSeconds);
        addQosListener(intervalSeconds, this);
    }

    @Override
    public void addFrameListener(Frame.Listener listener) {
        mFrameListenerMgr.addListener(listener);
    }

    @Override
    public void addQosListener(int intervalSeconds, QosManager.StatsInfoListener listener) {
        mQosMgr.addListener(intervalSeconds, listener);
    }

    @Override
    public void cancel() {
        // Only a running processor that is not mid-stop is cancelled; onCancelled then clears
        // mStarted, which makes isWorking false so later frames are ignored.
        if (mStarted.get() && !mStopping.get()) {
            mCanceled.set(true);
            onCancelled();
        }
    }

    @Override
    public void cancel(boolean sync) {
        // A synchronous cancel skips the started and stopping checks and always marks the
        // processor cancelled.
        if (sync) {
            mCanceled.set(true);
            onCancelled();
        } else {
            cancel();
        }
    }

    @Override
    public boolean containsListener(Frame.Listener listener) {
        return mFrameListenerMgr.containsListener(listener);
    }

    @Override
    public void enable(boolean enabled) {
        mEnabled.set(enabled);
    }

    public boolean isCancelled() {
        return mCanceled.get();
    }

    public boolean isSuspending() {
        return mSuspended.get();
    }

    public boolean isWorking() {
        // Suspension is not part of this check, so a suspended processor still accepts and
        // forwards frames; after enable(false), frames are ignored without being counted.
        return mStarted.get() && mEnabled.get() && !mStarting.get() && !mStopping.get();
    }

    public void notifyFrameListeners(Frame frame) {
        if (frame == null || !isWorking()) {
            return;
        }

        // The policy is asked with input false, so it can treat output frames differently from
        // input ones; each frame adds one to the frame count and its size to the byte count.
        if (mFrameDropping.shouldDropFrame(frame, false)) {

            mQosMgr.add(frame.streamType(), QosStats.Endpoint.OUTPUT, QosStats.Action.DROP, QosStats.Unit.FRAME, 1);
            mQosMgr.add(frame.streamType(), QosStats.Endpoint.OUTPUT, QosStats.Action.DROP, QosStats.Unit.BYTE, frame.size());
        } else {
            mQosMgr.add(frame.streamType(), QosStats.Endpoint.OUTPUT, QosStats.Action.KEEP, QosStats.Unit.FRAME, 1);
            mQosMgr.add(frame.streamType(), QosStats.Endpoint.OUTPUT, QosStats.Action.KEEP, QosStats.Unit.BYTE, frame.size());

            mFrameListenerMgr.notifyListeners(frame);
        }
    }

    public void onCancelled() {
        mStarted.set(false);
    }

    @Override
    public void onNewFrame(Frame frame) {
        if (frame == null || !isWorking()) {
            return;
        }


        // This is the input-side check; a frame dropped here never reaches processFrame or the
        // listeners.
        if (mFrameDropping.shouldDropFrame(frame, true)) {

            mQosMgr.add(frame.streamType(), QosStats.Endpoint.INPUT, QosStats.Action.DROP, QosStats.Unit.FRAME, 1);
            mQosMgr.add(frame.streamType(), QosStats.Endpoint.INPUT, QosStats.Action.DROP, QosStats.Unit.BYTE, frame.size());
        } else {
            mQosMgr.add(frame.streamType(), QosStats.Endpoint.INPUT, QosStats.Action.KEEP, QosStats.Unit.FRAME, 1);
            mQosMgr.add(frame.streamType(), QosStats.Endpoint.INPUT, QosStats.Action.KEEP, QosStats.Unit.BYTE, frame.size());

            processFrame(frame);
        }
    }

    public void onProceed() {
    }

    public void onStart() {
        // Clearing mStarting here is what lets isWorking become true; stats start counting before
        // the ready notice goes out.
        mStarted.set(true);
        mStarting.set(false);
        mQosMgr.startStats();
        //notify ready
        if (mInfoListener != null) {
            mInfoListener.onProcessorReady();
        }
    }

    public void onStartFailed(int code, String error) {
        mStarted.set(false);
        mStarting.set(false);
        //notify error
        if (mInfoListener != null) {
            mInfoListener.onProcessorError(code, error);
        }
    }

    @Override
    public void onStatsInfo(QosStats info) {
        if (mInfoListener != null) {
            mInfoListener.onProcessorQosStats(info);
        }
    }

    public void onStop() {
        // Flags are cleared first so a later start can pass its checks. Removing all QoS listeners
        // also drops the registration made in the constructor. Frame listeners are removed only
        // after the destroyed notice.
        mStarted.set(false);
        mStopping.set(false);
        mCanceled.set(false);
        mQosMgr.stopStats();
        mQosMgr.removeAllListeners();
        //notify destroyed
        if (mInfoListener != null) {
            mInfoListener.onProcessorDestroyed();
        }
        mFrameListenerMgr.removeAllListeners();
    }

    public void onSuspend() {
    }

    @Override
    public void proceed() {
        // Does nothing unless an earlier suspend was accepted and the processor is still running.
        if (mStarted.get() && !mStopping.get() && mSuspended.get()) {
            mSuspended.set(false);
            onProceed();
        }
    }

    public void processFrame(Frame frame) {
        // This is the subclass hook for a kept input frame; by default the same frame goes to
        // output unchanged.
        notifyFrameListeners(frame);
    }

    @Override
    public void removeFrameListener(Frame.Listener listener) {
        mFrameListenerMgr.removeListener(listener);
    }

    @Override
    public void removeQosListener(QosManager.StatsInfoListener listener) {
        mQosMgr.removeListener(listener);
    }

    @Override
    public void setFrameDropping(Frame.Dropping dropping) {
        // Null restores the never-drop policy, so mFrameDropping is never null on the notify
        // paths.
        mFrameDropping = (dropping == null ? Frame.Dropping.Default : dropping);
    }

    @Override
    public void setInfoListener(InfoListener listener) {
        mInfoListener = listener;
    }

    @Override
    public void start() {
        // Together these flags block a second start while one is running or pending; onStart
        // clears mStarting.
        if (!mStarted.get() && !mStarting.get()) {
            mStarting.set(true);
            onStart();
        }
    }

    @Override
    public void stop() {
        // A cancelled processor is no longer started, but its stats and listeners still need
        // the teardown.
        if ((mStarted.get() || mCanceled.get()) && !mStopping.get()) {
            mStopping.set(true);
            onStop();
        }
    }

    @Override
    public void stopBefore() {
        // Only sets the listener manager's finish flag; none of the processor's state flags
        // change.
        mFrameListenerMgr.setFinishFlag();
    }

    @Override
    public void suspend() {
        // Only sets the flag and calls the empty onSuspend hook, so frames keep flowing because
        // isWorking ignores it.
        if (mStarted.get() && !mStopping.get()) {
            mSuspended.set(true);
            onSuspend();
        }
    }
}

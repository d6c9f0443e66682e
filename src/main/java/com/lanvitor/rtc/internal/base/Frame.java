/*
 * Holds per-frame metadata, meaning a timestamp, a stream type and a size, together with the
 * listener and drop-policy types that processors use to pass frames along. The shared EOS and
 * SURFACE instances serve as marker frames.
 */
package com.lanvitor.rtc.internal.base;

public class Frame {

    public enum StreamType {
        UNKNOWN,
        AUDIO,
        VIDEO,
    }

    /**
     * These are shared instances, so changing their fields through the setters changes them for
     * every holder.
     */
    public static final Frame EOS = new Frame();
    public static final Frame SURFACE = new Frame(0, Frame.StreamType.VIDEO);

    public long mTimeStamp;
    public StreamType mType;
    public int mDataSize;

    public interface Dropping {
        boolean shouldDropFrame(Frame frame, boolean input);

        /**
         * Never drops a frame, so this is the fallback whenever no policy is set.
         */
        Dropping Default = new Dropping() {
            @Override
            public boolean shouldDropFrame(Frame frame, boolean input) {
                return false;
            }
        };
    }

    public static interface Listener {
        void onNewFrame(Frame frame);
    }

    public static class ListenerManager extends com.lanvitor.rtc.internal.base.ListenerManager<Listener> {
        @Override
        public void notifyListener(Listener listener, Object data) {
            if (listener != null) {
                listener.onNewFrame((Frame) data);
            }
        }

        public void notifyListeners(Frame frame) {
            // Null frames are filtered out before they reach the base notify loop.
            if (frame != null) {
                super.notifyListeners(frame);
            }
        }
    }

    public static long currentTimeStampNanos() {
        return System.nanoTime();
    }

    /**
     * The data array is not stored, and mDataSize stays 0 until size(int) is called, so size()
     * reports 0 for frames built this way.
     */
    public Frame(byte[] data, long timeStamp, StreamType streamType) {
        timeStamp(timeStamp);
        streamType(streamType);
    }

    public Frame(long timeStamp, StreamType streamType) {
        this(null, timeStamp, streamType);
    }

    public Frame() {
        this(0, StreamType.UNKNOWN);
    }

    public boolean isAudio() {
        return mType == StreamType.AUDIO;
    }

    public boolean isVideo() {
        return mType == StreamType.VIDEO;
    }

    public int size() {
        return mDataSize;
    }

    public StreamType streamType() {
        return mType;
    }

    public long timeStamp() {
        return mTimeStamp;
    }

    public void size(int size) {
        mDataSize = size;
    }

    public void streamType(StreamType streamType) {
        mType = streamType;
    }

    public void timeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }
}

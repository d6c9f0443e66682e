/*
 * Turns the RGBA_8888 frames of an ImageReader into I420 frames for the frame listeners, using two
 * threads that share one buffer. The image-saver HandlerThread runs processOutput, which copies
 * the newest single-plane image into mRGBABuffer while holding the write lock. The feed thread
 * polls every 5 ms, copies that buffer into mRGBACopy under the read lock, converts it into
 * mI420Frame and notifies the listeners. onStart creates the reader and both threads, and only
 * then enables reading through resetData. stopReader reverses this, and setResolution is
 * stopReader, a new size, then onStart.
 */
package com.lanvitor.rtc.internal.base;

import android.annotation.TargetApi;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.lanvitor.rtc.internal.src.YuvHelper;
import com.lanvitor.rtc.internal.utils.LMEngineLogger;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * ImageReader and Image need API level 19.
 */
@TargetApi(19)
public class I420Reader extends BaseProcessor implements SurfaceProcessor, ImageReader.OnImageAvailableListener {


    private static final String TAG = "I420Reader";
    private ImageReader mReader;
    /**
     * Bytes per row of the stored frame; this can exceed width * 4 when rows are padded, so it is
     * handed on to the conversion.
     */
    private int mRGBARowStride = 0;
    private int mRGBACopyRowStride = 0;
    /**
     * Timestamp of the newest stored frame: processOutput stores only frames with a strictly
     * greater timestamp, and the feed thread converts only while it is greater than
     * mRGBACopyTimestamp.
     */
    private long mRGBATimestamp = 0;
    private long mRGBACopyTimestamp = 0;
    /**
     * The six counters are written on the image-saver thread and only feed the periodic log and
     * the error report.
     */
    private long imageCount = 0;
    private long imageNullCount = 0;
    private long imageSkipCount = 0;
    private long imageCallbackCount = 0;
    private long imageExceptionCount = 0;
    private long imageReaderNonNullCount = 0;
    /**
     * Owned by the feed thread, so the conversion runs after the read lock has been released.
     */
    private ByteBuffer mRGBACopy = null;
    private ByteBuffer mRGBABuffer = null;
    private volatile int mWidth;
    private volatile int mHeight;
    /**
     * One frame object, refilled for every delivery.
     */
    private I420Frame mI420Frame = new I420Frame();

    /**
     * Stays false until resetData at the end of onStart, and is cleared first in stopReader; while
     * false, callbacks are dropped.
     */
    private AtomicBoolean mReaderOK = new AtomicBoolean(false);

    /**
     * Starts at 1, so the first onStart names its threads "ImageSaver_2" and "ImageFeed_2".
     */
    private AtomicInteger mStartCount = new AtomicInteger(1);

    private HandlerThread mImageSaveThread;
    private Handler mHandler;

    /**
     * Set by processOutput after a copy, and cleared by the feed thread once it has taken that
     * copy, so each stored frame is converted at most once.
     */
    private AtomicBoolean mRGBAUpdated = new AtomicBoolean(false);

    /**
     * The write side is taken by processOutput (tryLock) and stopReader, the read side by the feed
     * thread.
     */
    private ReentrantReadWriteLock mRGBALock = new ReentrantReadWriteLock();

    /**
     * Read and written only while the write lock of mRGBALock is held.
     */
    private boolean isReaderClosed = false;

    public I420Reader(int width, int height) {
        super(5);

        mWidth = width;
        mHeight = height;

        log("I420Reader()   mWidth: " + mWidth + ", mHeight: " +
                mHeight + ", address:" + this);
    }

    private void log(String s) {

        LMEngineLogger.log(TAG, s);
    }

    private void processOutput(ImageReader reader) {

        // Checked before the increment, so the first callback (count 0) logs, and every 5000th
        // after it.
        if (imageCallbackCount % 5000 == 0) {

            log("processOutput" + "  I420Reader imageCallback from " + reader
                    + ", imageCallbackCount=" + imageCallbackCount
                    + ", imageCount=" + imageCount
                    + ", imageSkipCount=" + imageSkipCount
                    + ", imageReaderNonNullCount=" + imageReaderNonNullCount
                    + ", imageNullCount=" + imageNullCount
                    + ", imageExceptionCount=" + imageExceptionCount
                    + ", mReaderOK=" + mReaderOK
                    + ", mReader=" + mReader);
        }

        ++imageCallbackCount;

        // Callbacks that arrive before resetData or after stopReader are counted but not read.
        if (reader == null || !mReaderOK.get()) {
            return;
        }

        ++imageReaderNonNullCount;

        Image image = null;

        try {
            // acquireLatestImage returns the newest queued image and drops older ones, so a slow
            // handler skips frames rather than falling behind.
            image = reader.acquireLatestImage();

            if (image == null) {
                ++imageNullCount;
            }
        } catch (RuntimeException e) {

            ++imageExceptionCount;

            if (imageExceptionCount % 5000 == 0) {

                log("I420Reader acquireLatestImage exception: " + e.toString());
            }
            // After 5000 exceptions every further one, from the 5001st on, reports the running
            // count to the info listener.
            if (imageExceptionCount > 5000) {

                if (mInfoListener != null) {

                    mInfoListener.onProcessorError((int) imageExceptionCount, "");
                }
            }
            if (image != null) {

                image.close();
                image = null;
            }
        }
        if (image == null) {
            return;
        }

        try {
            long timestamp = image.getTimestamp();
            if (timestamp > mRGBATimestamp) {

                Image.Plane[] imagePlanes = image.getPlanes();
                // RGBA_8888 images have exactly one plane; images with any other plane layout are
                // dropped.
                if (imagePlanes != null && imagePlanes.length == 1 && imagePlanes[0] != null) {

                    ByteBuffer buf = imagePlanes[0].getBuffer();

                    if (buf != null) {

                        int length = buf.limit();

                        // tryLock does not block the handler thread: while the feed thread or
                        // stopReader holds the lock, the frame is counted in imageSkipCount and
                        // dropped.
                        if (mRGBALock.writeLock().tryLock()) {

                            try {
                                // the reader was closed meanwhile, its buffer must not be read
                                if (!isReaderClosed) {
                                    // The buffer only grows. For example, 640x480 with a row
                                    // stride of 2560 needs 1,228,800 bytes, and later frames of
                                    // that size or smaller reuse it.
                                    if (mRGBABuffer == null || mRGBABuffer.capacity() < length) {
                                        mRGBABuffer = ByteBuffer.allocateDirect(length);
                                    }
                                    mRGBABuffer.clear();
                                    // Rewinding copies the plane from byte 0 whatever its position
                                    // was.
                                    buf.rewind();
                                    mRGBABuffer.put(buf).rewind();
                                    mRGBATimestamp = timestamp;
                                    mRGBARowStride = imagePlanes[0].getRowStride();
                                    // The flag is set last, after the data, timestamp and stride
                                    // are in place.
                                    mRGBAUpdated.set(true);
                                }
                            } catch (Exception e) {

                                e.printStackTrace();
                                log("processOutput" + "  mRGBABuffer put data error!  exception: "
                                        + e.getMessage());
                            } finally {
                                mRGBALock.writeLock().unlock();
                            }
                        } else {
                            ++imageSkipCount;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {

            e.printStackTrace();
            log("processOutput" + "  getTimestamp: " + e.getMessage() + ", reader:" + reader + ", mReader: " + mReader);
        } finally {

            //must close the image,otherwise an exception is reported : maxImages (2) has already been acquired, call #close before acquiring more.
            image.close();
        }

        ++imageCount;
    }

    /**
     * Resets the counters and reopens reading. isReaderClosed is changed under the write lock so
     * that it cannot flip halfway through a copy.
     */
    private void resetData() {

        imageCount = 0;
        imageSkipCount = 0;
        imageCallbackCount = 0;
        imageReaderNonNullCount = 0;
        imageExceptionCount = 0;
        imageNullCount = 0;

        mReaderOK.set(true);
        mRGBALock.writeLock().lock();
        isReaderClosed = false;
        mRGBALock.writeLock().unlock();
    }

    private void stopReader() {

        log("stopReader start.");

        // Cleared first, so callbacks stop before the threads and the reader are torn down.
        mReaderOK.set(false);

        if (mImageFeedRunnable != null) {

            mImageFeedRunnable.stopRunning();
            mImageFeedRunnable = null;
        }

        if (mImageFeedThread != null) {

            try {

                // Waits at most one second. The feed thread checks isRunning on every 5 ms loop,
                // and if it has not ended by then it is simply left behind.
                mImageFeedThread.join(1000);
            } catch (InterruptedException e) {

                e.printStackTrace();

                log("stopReader  join exception: " + e.getMessage());
            }
            mImageFeedThread = null;
        }

        if (mReader != null) {

            try {

                // Holding the write lock while closing means no processOutput copy from this
                // reader's buffers can overlap the close.
                mRGBALock.writeLock().lock();
                mReader.close();
                isReaderClosed = true;
                // a stored frame has the old size and stride, so the next feed thread must not
                // convert it
                mRGBAUpdated.set(false);
            } catch (IllegalArgumentException e) {

                e.printStackTrace();

                log("stopReader  mReader close error!  exception: " + e.getMessage());
            } finally {

                mRGBALock.writeLock().unlock();
            }
            mReader = null;
        }

        if (mHandler != null) {

            // Pending callbacks are dropped before the looper is quit.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mImageSaveThread != null) {

            mImageSaveThread.quitSafely();
            mImageSaveThread = null;
        }

        log("stopReader  end.");
    }

    @Override
    public int getHeight() {

        return mHeight;
    }


    @Override
    public Surface getSurface() {

        // Null between stopReader and the next onStart.
        return mReader != null ? mReader.getSurface() : null;
    }

    @Override
    public int getWidth() {

        return mWidth;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {

        // Callbacks from a reader that setResolution replaced are only logged; a matching reader
        // with mReaderOK false is ignored without a log.
        if (mReaderOK.get() && mReader == reader) {

            processOutput(reader);
        } else if (mReader != reader) {

            log("onImageAvailable  mReader != reader ,mReader: " + mReader + ", reader: " + reader);
        }
    }

    @Override
    public void onStart() {

        log("onStart  start.");

        mStartCount.incrementAndGet();

        // Up to 3 images can be held at once; the size matches the current mWidth and mHeight.
        mReader = ImageReader.newInstance(mWidth, mHeight,
                PixelFormat.RGBA_8888, 3);

        mImageSaveThread = new HandlerThread("ImageSaver_" + mStartCount.get());
        mImageSaveThread.start();
        mHandler = new Handler(mImageSaveThread.getLooper());
        // Callbacks run on the image-saver thread, not on the thread that calls onStart.
        mReader.setOnImageAvailableListener(this, mHandler);

        mImageFeedRunnable = new ImageFeedRunnable();
        mImageFeedThread = new Thread(mImageFeedRunnable, "ImageFeed_" + mStartCount.get());
        // The feed thread idles until a frame is stored, because mRGBAUpdated is false after
        // construction and after stopReader.
        mImageFeedThread.start();

        // Called last, so mReaderOK becomes true only once the reader and both threads exist.
        resetData();

        log("onStart  end.  mImageFeedRunnable: " + mImageFeedRunnable);

        super.onStart();
    }

    @Override
    public void onStop() {

        log("onStop  start.");

        stopReader();

        log("onStop  end.");

        super.onStop();
    }

    @Override
    public void onSurfaceUpdated(long timeStamp) {

    }

    @Override
    public void onSurfaceFailed() {


    }

    @Override
    public void processFrame(Frame frame) {

    }

    @Override
    public void setResolution(int width, int height) {

        log("setResolution  setWidth: " + width +
                ", setHeight: " + height + ", mWidth: " + mWidth +
                ", mHeight: " + mHeight);

        // The reader is rebuilt even when the size is unchanged.
        stopReader();

        mWidth = width;
        mHeight = height;

        onStart();
    }


    private ImageFeedRunnable mImageFeedRunnable;
    private Thread mImageFeedThread;

    /**
     * Polls for newly stored RGBA frames, converts them and delivers them until stopRunning is
     * called. A new instance is made on each onStart.
     */
    public class ImageFeedRunnable implements Runnable {

        private AtomicBoolean isRunning = new AtomicBoolean(true);

        private ImageFeedRunnable() {
        }

        @Override
        public void run() {

            final long logCountLimit = 5000;

            log("ImageFeedRunnable  start.  isRunning: " + isRunning
                    + ", id: " + this);

            long feedingLoop = 0;
            long feedingCount = 0;

            while (isRunning.get()) {

                if (feedingLoop % logCountLimit == 0) {

                    log("ImageFeedRunnable  " + ",feeding loop=" + feedingLoop
                            + ", count=" + feedingCount + ", mRGBAUpdated：" + mRGBAUpdated.get()
                            + ", id: " + this);
                }
                ++feedingLoop;

                // This check is done without the lock. Both conditions are needed so that a frame
                // already converted, or an older one, is not delivered again.
                if (mRGBAUpdated.get() && (mRGBATimestamp > mRGBACopyTimestamp)) {

                    ++feedingCount;

                    mRGBALock.readLock().lock();

                    // After clear and rewind, the limit of mRGBABuffer is its capacity, so this
                    // copies the whole allocated buffer.
                    final int length = mRGBABuffer.limit();
                    if (mRGBACopy == null || mRGBACopy.capacity() < length) {
                        mRGBACopy = ByteBuffer.allocateDirect(length);
                    }
                    mRGBACopy.clear();
                    mRGBABuffer.rewind();
                    mRGBACopy.put(mRGBABuffer).rewind();
                    mRGBAUpdated.set(false);
                    mRGBACopyTimestamp = mRGBATimestamp;
                    mRGBACopyRowStride = mRGBARowStride;
                    mRGBALock.readLock().unlock();

                    // If stop was requested during the copy, the thread returns without
                    // converting.
                    if (!isRunning.get()) {

                        return;
                    }

                    mI420Frame.resize(mWidth, mHeight).rotationDegrees(0).timeStamp(mRGBACopyTimestamp);

                    // The row stride is passed so that padding bytes at row ends are not read as
                    // pixels.
                    YuvHelper.RGBAToI420(mI420Frame.data(), mRGBACopy, mRGBACopyRowStride,
                            mWidth, mHeight);
                    // Rewound so that listeners read the I420 data from byte 0.
                    mI420Frame.data().rewind();

                    try {

                        if (isRunning.get()) {

                            // Listeners get the same mI420Frame every time, and this thread
                            // overwrites it on the next conversion, so they must copy any data
                            // they keep.
                            notifyFrameListeners(mI420Frame);
                        }
                    } catch (RuntimeException e) {

                        e.printStackTrace();
                        log("ImageFeedRunnable  , notifyFrameListeners error  size: "
                                + mI420Frame.size() + ", id: " + this);
                    }
                }

                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // An interrupt is swallowed; only stopRunning ends the loop.
                    e.printStackTrace();
                }
            }

            log("ImageFeedRunnable  end." + " feedingCount: " + feedingCount
                    + ", feedingLoop: " + feedingLoop + ", id: " + this);
        }

        public void stopRunning() {

            isRunning.set(false);
        }
    }
}

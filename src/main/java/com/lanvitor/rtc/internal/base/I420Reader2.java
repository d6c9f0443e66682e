/*
 * Turns the RGBA_8888 frames of an ImageReader into I420 right on the image-saver HandlerThread,
 * writing each frame into a pooled frame object. Each converted frame is offered to a deque that
 * holds three frames. A separate output thread blocks on that deque, notifies the frame listeners
 * and recycles the frame into a static pool. The volatile flag running gates the callbacks and the
 * output loop. Locking on this keeps stopReader from closing the reader while a conversion is
 * reading its buffer.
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
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 将 ImageReader 的 RGBA 帧转换为 I420，并在输出线程中分发
 */
@TargetApi(19)
public class I420Reader2 extends BaseProcessor implements SurfaceProcessor, ImageReader.OnImageAvailableListener {

    private static final String TAG = "I420Reader2";
    private ImageReader imageReader;
    private long imageCount = 0;
    private long imageNullCount = 0;
    private long imageSkipCount = 0;
    private long imageCallbackCount = 0;
    private long imageExceptionCount = 0;
    private long imageReaderNonNullCount = 0;
    private volatile int width;
    private volatile int height;
    private HandlerThread imageSaveThread;
    private Handler imageSaveHandler;
    private final AtomicInteger startCount = new AtomicInteger(1);
    /**
     * Holds three frames; when it is full, new frames are dropped rather than blocking the
     * image-saver thread.
     */
    private final LinkedBlockingDeque<PooledI420Frame> dataQueue;
    private Thread outputThread; // 数据传递线程
    /**
     * Set by onStart and cleared first in stopReader; both the callbacks and the output loop check
     * it.
     */
    private volatile boolean running;

    public I420Reader2(int width, int height) {
        super(5);
        this.width = width;
        this.height = height;
        log("I420Reader()   mWidth: " + width + ", mHeight: " + height + ", address:" + this);
        this.dataQueue = new LinkedBlockingDeque<>(3);
    }

    // 创建输出线程
    private Thread createOutputThread() {
        // The name uses the count before onStart increments it, so the first start gives
        // "ImageFeed_1" but "ImageSaver_2".
        return new Thread("ImageFeed_" + startCount.get()){
            @Override
            public void run() {
                log("createOutputThread, thread: " + Thread.currentThread().getName()+" start");
                while (running){
                    deliverOutputData();
                }
                log("createOutputThread, thread: " + Thread.currentThread().getName()+" stop");
            }
        };
    }

    private void deliverOutputData() {
        try {
            // Blocks until a frame arrives. stopReader interrupts the thread so that the wait ends
            // and the loop can see that running is false.
            PooledI420Frame data = dataQueue.takeFirst();
            try {
                notifyFrameListeners(data);
            } catch (RuntimeException e) {
                e.printStackTrace();
                log("ImageFeedRunnable, notifyFrameListeners error size: " + data.size() + ", id: " + this);
            } finally {
                // The frame is recycled even when a listener throws, so listeners must not keep it
                // after they return, because obtain may hand it out again.
                data.recycle();
            }
        } catch (InterruptedException ignored) {
        }
    }

    private void log(String s) {

        LMEngineLogger.log(TAG, s);
    }

    private void processOutput(ImageReader reader) {
        // Checked before any increment here, so the log shows the counts from onImageAvailable.
        if (imageCallbackCount % 5000 == 0) {
            log("processOutput"
                    + "  I420Reader imageCallback from " + reader
                    + ", imageCallbackCount=" + imageCallbackCount
                    + ", imageCount=" + imageCount
                    + ", imageSkipCount=" + imageSkipCount
                    + ", imageReaderNonNullCount=" + imageReaderNonNullCount
                    + ", imageNullCount=" + imageNullCount
                    + ", imageExceptionCount=" + imageExceptionCount
                    + ", mReader=" + imageReader);
        }
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            if (image == null) {
                ++imageNullCount;
            }
        } catch (RuntimeException e) {
            ++imageExceptionCount;
            if (imageExceptionCount % 5000 == 0) {
                log("I420Reader acquireLatestImage exception: " + e.toString());
            }
            // After 5000 acquire exceptions every further one reports the running count to the
            // info listener.
            if (imageExceptionCount > 5000) {
                if (mInfoListener != null) {
                    mInfoListener.onProcessorError((int) imageExceptionCount, "");
                }
            }
        }
        if (image == null) {
            return;
        }
        try {
            // Images that arrive after stopReader has begun are closed without being converted.
            if (!running) {
                return;
            }
            Image.Plane[] imagePlanes = image.getPlanes();
            // Only single-plane images, as RGBA_8888 produces, are converted.
            if (imagePlanes != null && imagePlanes.length == 1 && imagePlanes[0] != null) {
                ByteBuffer buf = imagePlanes[0].getBuffer();
                if (buf == null) {
                    return;
                }
                PooledI420Frame pooledI420Frame = PooledI420Frame.obtain(width, height);
                pooledI420Frame.rotationDegrees(0)
                        .timeStamp(image.getTimestamp());
                // stopReader closes the reader and nulls it while holding this same lock, so a
                // conversion never reads the buffer of a closed reader.
                synchronized (this) {
                    if (imageReader == null){
                        return;
                    }
                    // Converts using the current width and height and the plane's row stride, so
                    // row padding is skipped.
                    YuvHelper.RGBAToI420(pooledI420Frame.data(), buf, imagePlanes[0].getRowStride(), width, height);
                }
                pooledI420Frame.data().rewind();
                // try to put to dataQueue
                boolean res = dataQueue.offerLast(pooledI420Frame);
                // When three frames are already waiting, the new one is counted as skipped.
                if (!res){
                    ++imageSkipCount;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            log("processOutput" + "  getTimestamp: " + e.getMessage() + ", reader:" + reader + ", mReader: " + imageReader);
        } finally {
            //must close the image,otherwise an exception is reported : maxImages (2) has already been acquired, call #close before acquiring more.
            image.close();
        }
        ++imageCount;
    }

    private void stopReader() {
        log("stopReader start");
        // Cleared first so that callbacks and the output loop stop taking new work.
        running = false;

        // reader recycle
        synchronized (this){
            if (imageReader != null){
                try {
                    imageReader.close();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    log("stopReader  mReader close error!  exception: " + e.getMessage());
                }
                imageReader = null;
            }
        }

        // imageSaveThread recycle
        if (imageSaveHandler != null){
            imageSaveHandler.removeCallbacksAndMessages(null);
            imageSaveHandler = null;
        }
        if (imageSaveThread != null){
            imageSaveThread.quitSafely();
            imageSaveThread = null;
        }

        // outputThread recycle
        dataQueue.clear();
        PooledI420Frame.clear();
        if (outputThread != null){
            try {
                outputThread.interrupt();
                // Waits at most one second for the output thread after waking it.
                outputThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            outputThread = null;
        }
        log("stopReader end");
    }

    @Override
    public int getHeight() {
        return height;
    }


    @Override
    public Surface getSurface() {
        // Null between stopReader and the next onStart.
        return imageReader != null ? imageReader.getSurface() : null;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        if (!running){
            return;
        }
        ++imageCallbackCount;
        // Callbacks from a reader that a restart replaced are logged and skipped.
        if (reader != null && reader == this.imageReader) {
            ++imageReaderNonNullCount;
            processOutput(reader);
        } else {
            log("onImageAvailable, no need to process, reader: " + reader + ", mReader: " + this.imageReader);
        }
    }

    @Override
    public void onStart() {
        log("onStart  start.");
        // A second onStart while running does nothing apart from the first log line.
        if (running) {
            return;
        }
        running = true;
        // The output thread is started before the reader exists; it simply blocks on the empty
        // deque.
        outputThread = createOutputThread();
        outputThread.start();
        startCount.incrementAndGet();
        // 数据回调线程
        imageSaveThread = new HandlerThread("ImageSaver_" + startCount.get());
        imageSaveThread.start();
        imageSaveHandler = new Handler(imageSaveThread.getLooper());
        // 数据回调监听
        ImageReader imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
        this.imageReader = imageReader;
        imageReader.setOnImageAvailableListener(this, imageSaveHandler);
        log("onStart  end. count:" + startCount.get());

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
    public void setResolution(int setWidth, int setHeight) {
        log("setResolution  setWidth: " + setWidth +
                ", setHeight: " + setHeight + ", mWidth: " + width +
                ", mHeight: " + height);

        // A running reader at the requested size is kept. Any other call, including one made while
        // stopped, rebuilds the reader and starts it.
        if (running){
            // already running with the same size, nothing to restart
            if (width == setWidth && height == setHeight){
                return;
            }
        }
        stopReader();

        this.width = setWidth;
        this.height = setHeight;

        onStart();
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

    /**
     * 可复用的 I420Frame 对象池
     */
    public static class PooledI420Frame extends I420Frame {

        public PooledI420Frame next;
        private static final Object sPoolSync = new Object();
        private static PooledI420Frame sPool;
        private static int sPoolSize;
        private static final int MAX_POOL_SIZE = 16;

        /**
         * Returns the head of the pool, resized to the given size, when there is one, otherwise a
         * new frame of the given size.
         */
        public static PooledI420Frame obtain(int width, int height) {
            synchronized (sPoolSync) {
                if (sPool != null) {
                    PooledI420Frame m = sPool;
                    sPool = m.next;
                    m.next = null;
                    sPoolSize--;
                    // a recycled frame may come from a reader of another size
                    m.resize(width, height);
                    return m;
                }
            }
            // Created outside the lock when the pool is empty.
            return new PooledI420Frame(width, height);
        }

        private PooledI420Frame(int width, int height) {
            super(width, height);
        }

        public void recycle() {
            synchronized (sPoolSync) {
                // Once 16 frames are pooled, further recycled frames are not added.
                if (sPoolSize < MAX_POOL_SIZE) {
                    next = sPool;
                    sPool = this;
                    sPoolSize++;
                }
            }
        }

        public static void clear() {
            synchronized (sPoolSync) {
                sPool = null;
                sPoolSize = 0;
            }
        }
    }
}

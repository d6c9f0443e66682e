/*
 * Tests frame buffer sizing and listener handling in the processor base classes. The sizing test
 * checks that frames resize to the asked dimensions, including pooled frames reused after a
 * different size. The listener tests check that stopping after cancel drops listeners. They also
 * check that an I420Reader2 keeps delivering frames and accepting listeners after one of its
 * listeners throws.
 */
package com.lanvitor.rtc.internal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProcessorTest {

    @Test
    public void frameBuffersFollowTheAskedSize() {
        // For 4x2, 4 * 2 * 3 / 2 = 12 bytes. Shrinking to 0x0 first shows that growing back
        // allocates for the new size.
        assertEquals(12, new I420Frame(4, 2).resize(0, 0).resize(4, 2).data().capacity());
        // The pool is emptied, so the only recycled frame is the 12-byte 4x2 one. Asking for 8x6
        // must still give 8 * 6 * 3 / 2 = 72 bytes.
        I420Reader2.PooledI420Frame.clear();
        I420Reader2.PooledI420Frame.obtain(4, 2).recycle();
        assertEquals(72, I420Reader2.PooledI420Frame.obtain(8, 6).data().capacity());
    }

    @Test
    public void stopAfterCancelRemovesTheListeners() {
        BaseProcessor p = new BaseProcessor(1);
        Frame.Listener l = frame -> { };
        p.addFrameListener(l);
        p.start();
        p.cancel();
        p.stop();
        assertFalse(p.containsListener(l));
    }

    @Test
    public void readerOutlivesAListenerThatThrows() throws Exception {
        I420Reader2 reader = new I420Reader2(4, 2);
        CountDownLatch frames = new CountDownLatch(2);
        reader.addFrameListener(frame -> {
            frames.countDown();
            // Throws on the first frame only: after its countDown the count is 1, and after the
            // second it is 0.
            if (frames.getCount() == 1) throw new IllegalArgumentException("bad frame");
        });
        reader.start();
        try {
            // Frames are pushed straight into the reader's private queue, so no image conversion
            // is needed to feed it.
            Field queue = I420Reader2.class.getDeclaredField("dataQueue");
            queue.setAccessible(true);
            @SuppressWarnings("unchecked")
            BlockingDeque<I420Frame> frameQueue = (BlockingDeque<I420Frame>) queue.get(reader);
            // as the ImageSaver thread does after a conversion
            frameQueue.offerLast(I420Reader2.PooledI420Frame.obtain(4, 2));
            frameQueue.offerLast(I420Reader2.PooledI420Frame.obtain(4, 2));
            assertTrue(frames.await(5, TimeUnit.SECONDS));
            Frame.Listener other = frame -> { };
            // Adding a listener runs off the test thread with a timeout, so a lock left held by
            // the throw shows up as a failure instead of a hang.
            CompletableFuture.runAsync(() -> reader.addFrameListener(other)).get(5, TimeUnit.SECONDS);
            assertTrue(reader.containsListener(other));
        } finally { // a listener lock left held would block the stop for ever
            CompletableFuture.runAsync(reader::stop).get(5, TimeUnit.SECONDS);
        }
    }
}

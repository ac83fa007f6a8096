/*
 * Loads bitmaps for ImageRequests off the main thread and posts each outcome as an ArtworkEvent,
 * with the bitmap or null. A request first runs as a MemoryLoadTask on decodePool, which checks
 * memory. On a miss it becomes a CacheLoadTask on the same pool, and then a DiskLoadTask on the
 * one-thread serialPool, which decodes the file and stores the result in ImageCache. One shared
 * instance is created lazily. Counted pause and resume calls stop and restart the pools.
 */
package zendatix.android.dunemediacontroller.image;

import android.graphics.Bitmap;
import android.util.Log;

import zendatix.android.dunemediacontroller.cache.ImageCache;
import zendatix.android.dunemediacontroller.connection.BitmapLoader;
import zendatix.android.dunemediacontroller.events.ArtworkEvent;
import zendatix.android.dunemediacontroller.files.DuneFile;
import zendatix.android.dunemediacontroller.files.FileFactory;
import zendatix.android.dunemediacontroller.helper.Logger;
import zendatix.android.dunemediacontroller.helper.PriorityExecutor;

public class ImageThreadLoader {
    private static ImageThreadLoader instance = null;

    /**
     * Thread counts: cachePool has 4, decodePool 20 (shared by the memory and cache tasks), and
     * serialPool 1, so decoding from files runs one at a time.
     */
    private PriorityExecutor cachePool;
    private PriorityExecutor decodePool;
    private PriorityExecutor serialPool;
    private int pauseCount;

    private ImageThreadLoader() {
        this.cachePool = new PriorityExecutor(4);
        this.decodePool = new PriorityExecutor(20);
        this.serialPool = new PriorityExecutor(1);
        this.pauseCount = 0;
    }

    public static synchronized ImageThreadLoader getInstance() {
        if (instance == null) {
            instance = new ImageThreadLoader();
        }
        return instance;
    }

    /**
     * Calls are counted. Pools resume only on the 0 to 1 step and pause only on the 1 to 0 step,
     * so two resume calls and one pause leave them running.
     */
    public void resume() {
        if (Logger.isExtendedLogging()) {
            Log.d("ImageThreadLoader", String.format("resume(%1$d) -> %2$s", this.pauseCount, this.pauseCount == 0 ? "on" : "off"));
        }
        if (this.pauseCount == 0) {
            this.cachePool.resume();
            this.decodePool.resume();
            this.serialPool.resume();
        }
        this.pauseCount++;
    }

    public void pause() {
        if (Logger.isExtendedLogging()) {
            Log.d("ImageThreadLoader", String.format("pause(%1$d) -> %2$s", this.pauseCount, this.pauseCount == 1 ? "on" : "off"));
        }
        // Mirrors resume. With the count at 2, a pause only brings it to 1, and the pools are
        // paused only when the count drops from 1 to 0.
        if (this.pauseCount == 1) {
            this.cachePool.pause();
            this.decodePool.pause();
            this.serialPool.pause();
        }
        this.pauseCount--;
    }

    private void submit(LoadOptions options, int priority) {
        // Every entry point except the background ones starts at the memory level. The priority is
        // carried through all three tasks of the chain.
        this.decodePool.execute(new MemoryLoadTask(options, priority));
    }

    public void loadNow(LoadOptions options) {
        submit(options, 1);
    }

    public void loadLater(LoadOptions options) {
        submit(options, 0);
    }

    public void loadInBackground(LoadOptions options) {
        // Skips the memory and cache tasks and queues directly for decoding, at priority 2.
        serialPool.execute(new DiskLoadTask(options, 2));
    }

    public void loadInNewPool(LoadOptions options) {
        // Each call makes its own one-thread executor, so this task does not wait behind
        // serialPool. pause and resume do not reach it.
        new PriorityExecutor(1).execute(new DiskLoadTask(options, 0));
    }

    public final class LoadOptions {
        private final ImageRequest request;
        /**
         * Passed to ImageCache.putBitmap after a decode. It defaults to false with the
         * one-argument constructor.
         */
        private final boolean cacheable;

        public LoadOptions(ImageRequest request) {
            this(request, false);
        }

        public LoadOptions(ImageRequest request, boolean cacheable) {
            this.request = request;
            this.cacheable = cacheable;
        }
    }

    private class MemoryLoadTask implements PriorityExecutor.PriorityTask, Runnable {
        private final LoadOptions options;
        private final int priority;
        /**
         * Set through setSequence and returned from getOrder, for the executor's ordering.
         */
        private long sequence;

        public MemoryLoadTask(LoadOptions options, int priority) {
            this.options = options;
            this.priority = priority;
        }

        @Override
        public void run() {
            ImageRequest imgRequest = this.options.request;
            String key = imgRequest.getKey();
            if (Logger.isExtendedLogging()) {
                Log.d("ImageThreadLoader", "Load bitmap from memory " + key);
            }
            // Any exception, such as a MalformedURLException from a bad key, ends the chain with
            // an ArtworkEvent without a bitmap for this request.
            try {
                DuneFile file = FileFactory.create(key);
                // peekBitmap only looks in memory. A miss sends the same options and priority on
                // to a CacheLoadTask on decodePool.
                Bitmap bitmap = ImageCache.getInstance().peekBitmap(file);
                if (bitmap != null) {
                    de.greenrobot.event.EventBus.getDefault().post(new ArtworkEvent(imgRequest, bitmap));
                } else {
                    decodePool.execute(new CacheLoadTask(this.options, this.priority));
                }
            } catch (Exception ex) {
                // Any exception, such as a MalformedURLException from a bad key, ends the chain
                // with an ArtworkEvent that has no bitmap.
                de.greenrobot.event.EventBus.getDefault().post(new ArtworkEvent(imgRequest, null));
            }
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public long getOrder() {
            return sequence;
        }

        @Override
        public void setSequence(long sequence) {
            this.sequence = sequence;
        }
    }

    private class CacheLoadTask implements PriorityExecutor.PriorityTask, Runnable {
        private final LoadOptions options;
        private final int priority;
        private long sequence;

        public CacheLoadTask(LoadOptions options, int priority) {
            this.options = options;
            this.priority = priority;
        }

        @Override
        public void run() {
            ImageRequest imgRequest = this.options.request;
            String key = imgRequest.getKey();
            if (Logger.isExtendedLogging()) {
                Log.d("ImageThreadLoader", "Load bitmap from cache (prio " + priority + ") " + key);
            }
            try {
                DuneFile file = FileFactory.create(key);
                // A miss here queues the request on serialPool, where it waits behind any decodes
                // already queued.
                Bitmap bitmap = ImageCache.getInstance().getBitmap(file);
                if (bitmap != null) {
                    de.greenrobot.event.EventBus.getDefault().post(new ArtworkEvent(imgRequest, bitmap));
                } else {
                    serialPool.execute(new DiskLoadTask(this.options, this.priority));
                }
            } catch (Exception ex) {
                de.greenrobot.event.EventBus.getDefault().post(new ArtworkEvent(imgRequest, null));
            }
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public long getOrder() {
            return sequence;
        }

        @Override
        public void setSequence(long sequence) {
            this.sequence = sequence;
        }
    }

    private class DiskLoadTask implements PriorityExecutor.PriorityTask, Runnable {
        private final LoadOptions options;
        private final int priority;
        private long sequence;

        public DiskLoadTask(LoadOptions options, int priority) {
            this.options = options;
            this.priority = priority;
        }

        @Override
        public void run() {
            ImageRequest imgRequest = this.options.request;
            String key = imgRequest.getKey();
            if (Logger.isExtendedLogging()) {
                Log.d("ImageThreadLoader", "load bitmap (prio " + priority + ") " + key);
            }
            try {
                DuneFile file = FileFactory.create(key);
                ImageCache cache = ImageCache.getInstance();
                // The cache is checked again because an earlier task on the serial pool may have
                // stored the same key while this one waited.
                Bitmap bitmap = cache.getBitmap(file);
                if (bitmap != null) {
                    de.greenrobot.event.EventBus.getDefault().post(new ArtworkEvent(imgRequest, bitmap));
                } else {
                    bitmap = BitmapLoader.decodeBitmap(file);
                    // The event is posted before the bitmap is cached, so the view is updated
                    // without waiting for the cache write. A failed decode posts a null bitmap and
                    // caches nothing.
                    de.greenrobot.event.EventBus.getDefault().post(new ArtworkEvent(imgRequest, bitmap));
                    if (bitmap != null) {
                        cache.putBitmap(file, bitmap, this.options.cacheable);
                    }
                }
            } catch (Exception ex) {
                de.greenrobot.event.EventBus.getDefault().post(new ArtworkEvent(imgRequest, null));
            }
        }

        @Override
        public int getPriority() {
            return this.priority;
        }

        @Override
        public long getOrder() {
            return sequence;
        }

        @Override
        public void setSequence(long sequence) {
            this.sequence = sequence;
        }
    }
}

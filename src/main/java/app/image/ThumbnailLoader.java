/*
 * Loads thumbnails off the calling thread and places them into ImageViews. loadAsync marks the
 * view with a transparent PlaceholderDrawable that holds the URL, then queues a request on a
 * single LoaderThread. That thread calls the cache's fetchBitmap and posts the result back through
 * a WeakHandler. handleMessage applies the bitmap only if the view still shows the placeholder for
 * that same URL; otherwise it recycles the bitmap. Requests reach the cache and view through weak
 * references, and cancelling clears them, so a stale result finds no view and is dropped.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.os.Process;
import android.widget.ImageView;

import app.filesaver.WeakHandler;
import app.log.LogHelper;
import lib.image.bitmap.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ThumbnailLoader extends ImageListener
                             implements WeakHandler.MessageCallback {
    private final WeakHandler messageHandler;
    private final LoaderThread loaderThread;

    public ThumbnailLoader() {
        messageHandler = new WeakHandler(this);
        loaderThread = new LoaderThread(messageHandler);
        loaderThread.start();
    }

    @Override
    public int getPendingCount() {
        // Cancels every queued and in-flight request, blanks their views, and returns the number
        // cancelled.
        return loaderThread.cancelAll();
    }

    @Override
    public void clear() {
        // Only sets the stop flag; the thread exits at its next check and drops any queued
        // requests.
        loaderThread.shutdown();
    }

    @Override
    public void handleMessage(WeakHandler handler, Message msg) {
        // The loader thread sends only messages with what 0; any other message is ignored.
        if (handler != messageHandler || msg.what != 0) {
            return;
        }
        
        Request r = (Request)msg.obj;
        msg.obj = null;
        if (r == null) {
            return;
        }
        
        BitmapCache cache = r.listenerRef.get();
        ImageView iv = r.viewRef.get();
        if (cache != null && iv != null) {
            Drawable drawable = iv.getDrawable();
            if (drawable instanceof PlaceholderDrawable) {
                String url = ((PlaceholderDrawable)drawable).getUrl();
                // The URLs match only if no later loadAsync has replaced the placeholder since
                // this request was queued.
                if (r.url.equals(url)) {
                    // The bitmap is cached and shown only in this branch; every other branch
                    // recycles it.
                    cache.put(r.url, r.bitmap);
                    iv.setImageBitmap(r.bitmap);
                } else {
                    // Another request for the same view is in progress.
                    // Simply discard.
                    BitmapUtils.recycle(r.bitmap);
                }
            } else {
                // No active request for the view. Simply discard.
                BitmapUtils.recycle(r.bitmap);
            }
        } else {
            BitmapUtils.recycle(r.bitmap);
        }
        // Drops the reference so the request does not keep the bitmap alive.
        r.bitmap = null;
    }

    @Override
    public void loadAsync(BitmapCache cache, String url, ImageView iv) {
        // A null URL blanks the view and queues nothing.
        if (url == null) {
            iv.setImageDrawable(null);
            return;
        }
        // cancel returns false when this URL is already pending for the view, so the same image is
        // not queued twice.
        if (cancel(url, iv)) {
            iv.setImageDrawable(new PlaceholderDrawable(url));
            loaderThread.enqueue(cache, url, iv);
        }
    }

    @Override
    public boolean cancel(String url, ImageView iv) {
        if (iv != null) {
            Drawable drawable = iv.getDrawable();
            if (drawable instanceof PlaceholderDrawable) {
                String previousUrl = ((PlaceholderDrawable)drawable).getUrl();
                if (previousUrl != null && previousUrl.equals(url)) {
                    // There is already a request for the same image.
                    return false;
                } else {
                    loaderThread.cancel(iv);
                }
            }
        }
        return true;
    }

    /**
     * A single worker thread that serves the newest request first. The queue, stopped, idle and
     * current are read and written only under this thread's monitor.
     */
    private static class LoaderThread extends Thread {
        private final ArrayList<Request> queue;
        private final WeakReference<WeakHandler> handlerRef;
        private boolean stopped;
        /**
         * 0 while the thread waits for work and 1 once it wakes, so enqueue and shutdown only
         * notify when the thread is waiting.
         */
        private int idle;
        /**
         * The request being fetched, held under the lock so cancel and cancelAll can detach its
         * view.
         */
        private Request current;

        public LoaderThread(WeakHandler handler) {
            super();
            queue = new ArrayList<Request>();
            handlerRef = new WeakReference<WeakHandler>(handler);
        }

        public synchronized void enqueue(BitmapCache cache,
                String url, ImageView iv) {
            Request r = new Request();
            r.listenerRef = new WeakReference<BitmapCache>(cache);
            r.url = url;
            r.viewRef = new WeakReference<ImageView>(iv);
            // Inserting at the front, together with removing from the front in run, makes the most
            // recent request run first.
            queue.add(0, r);
            if (idle == 0) {
                notifyAll();
            }
        }

        public synchronized void shutdown() {
            stopped = true;
            if (idle == 0) {
                notifyAll();
            }
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            LogHelper.info(this, "ThumbnailThread started: " + this);
            long timeStarted = System.currentTimeMillis();
            while (true) {
                synchronized (this) {
                    // Rechecks the condition after every wakeup, including an interrupt, which is
                    // only logged.
                    while (queue.size() <= 0 && !stopped) {
                        idle = 0;
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        idle = 1;
                    }
                    // Stopping discards pending requests even when the queue is not empty.
                    if (stopped) {
                        queue.clear();
                        break;
                    }
                    current = queue.remove(0);
                }
                // fetchBitmap runs outside the lock, so enqueue and cancel are not blocked during
                // a slow fetch.
                if (current != null) {
                    BitmapCache cache = current.listenerRef.get();
                    if (cache != null) {
                        current.bitmap = cache.fetchBitmap(current.url);
                    } else {
                        current.bitmap = null;
                    }
                    synchronized (this) {
                        WeakHandler handler = handlerRef.get();
                        if (handler != null) {
                            // The message carries the request as obj with what 0, which is the
                            // value handleMessage checks for.
                            handler.sendMessage(
                                    handler.obtainMessage(0, current));
                        }
                        current = null;
                    }
                }
            }
            LogHelper.info(this, "ThumbnailThread finished: " + this +
                    ", runningTime=" +
                    (System.currentTimeMillis() - timeStarted) + "ms");
        }

        public synchronized void cancel(ImageView iv) {
            // An in-flight fetch cannot be stopped, so only its view is detached; handleMessage
            // then finds no view and recycles the result.
            if (current != null && current.viewRef.get() == iv) {
                current.viewRef.clear();
            }
            // Walking backwards lets entries be removed without skipping the one that follows.
            for (int i = queue.size() - 1; i >= 0; i--) {
                Request r = queue.get(i);
                if (r.viewRef.get() == iv) {
                    r.listenerRef.clear();
                    r.viewRef.clear();
                    queue.remove(i);
                }
            }
        }

        /**
         * Clears each live view's drawable, which also removes its placeholder, so a late result
         * for that view is not applied.
         */
        public synchronized int cancelAll() {
            int count = 0;
            if (current != null) {
                ImageView iv = current.viewRef.get();
                if (iv != null) {
                    iv.setImageDrawable(null);
                    current.viewRef.clear();
                    count++;
                }
            }
            for (Request r : queue) {
                ImageView iv = r.viewRef.get();
                if (iv != null) {
                    iv.setImageDrawable(null);
                }
                r.listenerRef.clear();
                r.viewRef.clear();
                count++;
            }
            queue.clear();
            return count;
        }
    }

    /**
     * One load: the cache to fetch from, the URL, the view to fill, and the bitmap set on the
     * loader thread.
     */
    private static class Request {
        WeakReference<BitmapCache> listenerRef;
        String url;
        Bitmap bitmap;
        WeakReference<ImageView> viewRef;
    }

    /**
     * A transparent drawable whose only job is to record which URL a view is waiting for.
     */
    private static class PlaceholderDrawable extends ColorDrawable {
        private final String url;

        public PlaceholderDrawable(String url) {
            super(Color.TRANSPARENT);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}

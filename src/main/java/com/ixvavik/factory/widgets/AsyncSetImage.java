/*
 * Loads a drawable resource into an ImageView off the main thread and shares decoded bitmaps
 * between instances through a static cache keyed by resource id. go() starts a new thread running
 * ImageLoader, which reads the cache or decodes and stores the bitmap, then posts an ImageSetter
 * to the main looper so that the view is only changed on the UI thread. onDestroy recycles every
 * cached bitmap and empties the cache.
 */
package com.ixvavik.factory.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Asynchronous loading for images -- call go() */
public class AsyncSetImage {

    /** Decoded bitmaps, cached by resource id. */
    private static final ConcurrentHashMap<Integer, Bitmap> sBitmapCache = new ConcurrentHashMap<Integer, Bitmap>();

    private final int mImageRes;
    private final ImageView mView;

    /**
     * Defaults to fading in; setFade returns this so it can be chained before go(), as in new
     * AsyncSetImage(view, res).setFade(false).go().
     */
    private boolean mFade = true;

    public AsyncSetImage(ImageView imageView, int imageRes) {
        mView = imageView;
        mImageRes = imageRes;
    }

    public AsyncSetImage setFade(boolean fade) {
        mFade = fade;
        return this;
    }

    /** Recycles and clears all cached bitmaps. */
    public static void onDestroy() {
        // Locks the same map object as the loader's get and put blocks, so recycling and clearing
        // cannot interleave with a lookup or store.
        synchronized (sBitmapCache) {
            for (Map.Entry<Integer, Bitmap> entry : sBitmapCache.entrySet()) {
                entry.getValue().recycle();
            }
            sBitmapCache.clear();
        }
    }

    public void go() {
        new Thread(
            new ImageLoader()
        ).start();
    }

    private class ImageLoader implements Runnable {
        @Override
        public void run() {
            Bitmap bitmap = null;

            synchronized (sBitmapCache) {
                bitmap = sBitmapCache.get(mImageRes);
            }

            // On a miss the resource is decoded outside the lock, so decoding does not block other
            // loaders; only the store takes the lock.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(mView.getResources(), mImageRes);
                synchronized (sBitmapCache) {
                    sBitmapCache.put(mImageRes, bitmap);
                }
            }

            // The Handler is bound to the main looper because the ImageView may only be changed on
            // the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ImageSetter(bitmap));
        }
    }

    private class ImageSetter implements Runnable {
        private final Bitmap mBitmap;

        public ImageSetter(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        @Override
        public void run() {
            // An existing drawable must be a BitmapDrawable for this cast; the bitmap is only set
            // again when a different one is shown.
            if (mView.getDrawable() != null) {
                BitmapDrawable drawable = (BitmapDrawable) mView.getDrawable();
                if (drawable.getBitmap() != mBitmap) {
                    mView.setImageBitmap(mBitmap);
                }
            }
            else {
                mView.setImageBitmap(mBitmap);
            }

            // Either way the view ends up visible, with a fade when requested.
            if (mFade) {
                UtilUI.fadeIn(mView, UtilUI.ANIMATION_ITEM_IMAGE_FADE_MS);
            }
            else {
                mView.setVisibility(View.VISIBLE);
            }
        }
    }

}

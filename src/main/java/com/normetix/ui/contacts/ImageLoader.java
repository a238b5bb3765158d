package com.normetix.ui.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import androidx.fragment.app.FragmentManager;

import java.io.FileDescriptor;

/**
 * Contact photos at one size, decoded by the subclass (processBitmap) and kept in a memory cache;
 * decoding pauses while the list is flung.
 */
public abstract class ImageLoader {

    private final Context context;
    private final int imageSize;
    private LruCache<String, Bitmap> cache;
    private boolean pauseWork = false;

    public ImageLoader(Context context, int imageSize) {
        this.context = context;
        this.imageSize = imageSize;
    }

    /** Decodes the image of data (a photo URI, for instance) at getImageSize(); on a background thread. */
    protected abstract Bitmap processBitmap(Object data);

    public int getImageSize() {
        return imageSize;
    }

    /** A memory cache of this fraction of the app's memory. */
    public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
        // The cache is counted in kilobytes. For example, 0.25 of a 256 MB heap gives 65536 KB.
        int kilobytes = Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
        cache = new LruCache<String, Bitmap>(kilobytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Same unit as the limit. Integer division counts a bitmap under 1 KB as 0.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Unpausing wakes every thread waiting on this loader's monitor.
     */
    public synchronized void setPauseWork(boolean pauseWork) {
        this.pauseWork = pauseWork;
        if (!pauseWork) {
            notifyAll();
        }
    }

    /** A bitmap of the file at no less than the size asked, as small as that allows. */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the width and height and decodes no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        int sample = 1;
        // The sample stays a power of two. For example, 1000x800 asked at 200x200 gives 4
        // (250x200), because 8 would give 125x100.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }
}

/*
 * Loads cover art by URL at two sizes. fetch first looks in an LRU cache keyed by URL. On a miss,
 * a single background thread downloads and decodes the image, scales it into a large bitmap and an
 * icon, stores the pair and posts both to the main thread. The one instance is reached through
 * getInstance, so every caller shares its cache, worker thread and main-thread handler.
 */
package in.alnoro.alnoro.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads cover art once per URL and keeps a big bitmap (for the lock screen) and an icon
 * bitmap (for the notification) of each in memory.
 */
public class AlbumArtCache {
    private static final String TAG = "AlbumArtCache";
    private static final int MAX_ART_WIDTH = 800;
    private static final int MAX_ART_HEIGHT = 480;
    private static final int ICON_SIZE = 128;
    /**
     * The limit is in bytes, not entries, because sizeOf returns bitmap byte counts. For example,
     * an 800x480 ARGB_8888 bitmap (1,536,000 bytes) plus a 128x128 icon (65,536 bytes) fits seven
     * times in 12 MiB.
     */
    private static final int MAX_CACHE_BYTES = 12 * 1024 * 1024;
    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap[]> mCache;
    /**
     * A single worker means downloads run one at a time, in the order fetch submitted them.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private AlbumArtCache() {
        mCache = new LruCache<String, Bitmap[]>(MAX_CACHE_BYTES) {
            @Override
            protected int sizeOf(String key, Bitmap[] value) {
                // Index 0 is the large bitmap and index 1 the icon. When scaleToFit returns the
                // same small source for both, its bytes are counted twice.
                return value[0].getByteCount() + value[1].getByteCount();
            }
        };
    }

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /**
     * Calls the listener on the main thread: at once for a cached URL, else after the download.
     * A failed download is logged and the listener is not called.
     */
    public void fetch(final String artUrl, final FetchListener listener) {
        final Bitmap[] cached = mCache.get(artUrl);
        if (cached != null) {
            // A hit is posted rather than called directly, so on both paths the listener runs
            // later on the main thread, never inside fetch.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFetched(artUrl, cached[0], cached[1]);
                }
            });
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap original = download(artUrl);
                    // decodeStream gives null for bytes that are not a decodable image. The
                    // listener is then never called, and nothing is cached.
                    if (original == null) {
                        Log.e(TAG, "Not an image: " + artUrl);
                        return;
                    }
                    final Bitmap[] art = new Bitmap[]{
                            scaleToFit(original, MAX_ART_WIDTH, MAX_ART_HEIGHT),
                            scaleToFit(original, ICON_SIZE, ICON_SIZE)};
                    // Two fetches of one URL made before this put both miss the cache and both
                    // download. The later put replaces the earlier pair.
                    mCache.put(artUrl, art);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFetched(artUrl, art[0], art[1]);
                        }
                    });
                } catch (IOException e) {
                    Log.e(TAG, "Unable to fetch " + artUrl + ": " + e.getMessage());
                }
            }
        });
    }

    private static Bitmap download(String artUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(artUrl).openConnection();
        // The nested finally blocks close the stream and disconnect whether decoding succeeds,
        // returns null or throws.
        try {
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Bitmap scaleToFit(Bitmap src, int maxWidth, int maxHeight) {
        // The smaller ratio fits both bounds and keeps the aspect ratio. A 1600x600 image gives
        // min(0.5, 0.8) = 0.5 and an 800x300 result against 800x480. Against the 128 icon it gives
        // min(0.08, 0.213) = 0.08 and 128x48.
        double scale = Math.min((double) maxWidth / src.getWidth(), (double) maxHeight / src.getHeight());
        // Images already within bounds come back unchanged; nothing is enlarged.
        if (scale >= 1) {
            return src;
        }
        // The int casts truncate, so a side may lose up to one pixel, and filtering smooths the
        // downscale.
        return Bitmap.createScaledBitmap(src, (int) (src.getWidth() * scale), (int) (src.getHeight() * scale), true);
    }

    public interface FetchListener {
        void onFetched(String artUrl, Bitmap bigImage, Bitmap iconImage);
    }
}

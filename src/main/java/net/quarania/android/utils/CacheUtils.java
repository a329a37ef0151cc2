package net.quarania.android.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * This operator class is used by QuaraNia to create cache
 * when by default inside phone memory or one is externally available (if possible).
 */
public class CacheUtils {

    public static okhttp3.Cache createCache(Context ctx) {
        final File httpCacheDir;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && Prefs.isExternalCacheEnabled(ctx)) {
            // Device is mounted and user has external cache enabled
            httpCacheDir = new File(ctx.getExternalCacheDir() + "/11");
        } else {
            httpCacheDir = new File(ctx.getCacheDir() + "/11");
        }

        if (!httpCacheDir.exists()) {
            httpCacheDir.mkdirs();
        }

        return new okhttp3.Cache(httpCacheDir, 10 * 1024 * 1024);
    }

    /**
     * Clear QuaraNia external and internal cache (if possible).
     * @param ctx Activity calling this method
     */
    public static void clearCache(Context ctx) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteRecursive(ctx.getExternalCacheDir());
        }
        deleteRecursive(ctx.getCacheDir());
    }

    // Deletes a file, or a directory with all its content
    private static void deleteRecursive(File dir) {
        if (dir != null && dir.isDirectory()) {
            for (String child: dir.list()) {
                deleteRecursive(new File(dir, child));
            }
        }
        if (dir != null) {
            dir.delete();
        }
    }
}

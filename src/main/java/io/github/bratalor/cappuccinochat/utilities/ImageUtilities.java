/*
 * Caches bitmaps as PNG files named after the key plus ".png" in an "images" folder inside the
 * app's internal files directory. Loading a missing key returns null, and clearing deletes the
 * files but leaves the folder.
 */
package io.github.bratalor.cappuccinochat.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image cache in the app's own storage: one PNG file per key.
 */
public class ImageUtilities {

    private static File cacheDir(Context context) {
        return new File(context.getFilesDir(), "images");
    }

    public static void saveBitmap(Context context, Bitmap bitmap, String key) {
        File dir = cacheDir(context);
        // The folder must exist before the first save; the result of mkdirs is ignored, and a
        // folder that already exists is fine.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, key + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Write failures are only printed, so callers can't tell a failed save from a
            // successful one.
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is cached under the key.
     */
    public static Bitmap loadBitmap(Context context, String key) {
        File file = new File(cacheDir(context), key + ".png");
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static void clearImageCache(Context context) {
        File[] files = cacheDir(context).listFiles();
        // listFiles returns null when the folder has never been created, so clearing before any
        // save does nothing.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}

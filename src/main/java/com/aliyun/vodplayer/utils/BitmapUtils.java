/*
 * Writes a bitmap to disk as a JPEG at quality 90 and reports where it went.
 */
package com.aliyun.vodplayer.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Saves the bitmap as dir/name.jpg and returns that path, or null when it cannot be written.
     */
    public static String bitmap2File(Bitmap bitmap, String name, String dir) {
        File file = new File(dir, name + ".jpg");
        // try-with-resources closes the stream on every path. FileOutputStream replaces an
        // existing file, and throws FileNotFoundException, an IOException handled below, when dir
        // does not exist.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // If compress returns false, the code falls through to the null return.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            VcPlayerLog.e("BitmapUtils", "cannot save cover: " + e.getMessage());
        }
        return null;
    }
}

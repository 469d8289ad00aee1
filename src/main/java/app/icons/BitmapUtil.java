/*
 * Two independent bitmap helpers. cropTransparent scans inward from each edge with getPixel to
 * find the smallest box holding every pixel that is not exactly Color.TRANSPARENT, and returns
 * that box through Bitmap.createBitmap. saveBitmap encodes a bitmap into a file with the format
 * and quality the caller gives. A caller can crop first and then save to write a trimmed image.
 */
package app.icons;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtil {
    /**
     * Trims fully transparent border rows and columns. Only pixels equal to Color.TRANSPARENT (0)
     * count as empty, so a zero-alpha pixel with colour bits counts as content. A fully
     * transparent bitmap keeps its full bounds and is returned uncropped.
     */
    public static final Bitmap cropTransparent(Bitmap bitmap) {
        // Each scan below overwrites its own bound only when it meets content, so these full-image
        // defaults survive on any edge where nothing is found.
        int left = 0;
        int top = 0;
        int right = bitmap.getWidth() - 1;
        int bottom = bitmap.getHeight() - 1;

        // Find left boundary
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // The flag is set when the column holds a pixel other than Color.TRANSPARENT, and it
            // carries the inner break out so the outer scan stops at the first such column.
            boolean foundTransparent = false;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) != Color.TRANSPARENT) {
                    left = x;
                    foundTransparent = true;
                    break;
                }
            }
            if (foundTransparent) break;
        }

        // Find top boundary
        for (int y = 0; y < bitmap.getHeight(); y++) {
            boolean foundTransparent = false;
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != Color.TRANSPARENT) {
                    top = y;
                    foundTransparent = true;
                    break;
                }
            }
            if (foundTransparent) break;
        }

        // Find right boundary
        for (int x = bitmap.getWidth() - 1; x >= 0; x--) {
            boolean foundTransparent = false;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) != Color.TRANSPARENT) {
                    right = x;
                    foundTransparent = true;
                    break;
                }
            }
            if (foundTransparent) break;
        }

        // Find bottom boundary
        for (int y = bitmap.getHeight() - 1; y >= 0; y--) {
            boolean foundTransparent = false;
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != Color.TRANSPARENT) {
                    bottom = y;
                    foundTransparent = true;
                    break;
                }
            }
            if (foundTransparent) break;
        }

        // Create cropped bitmap
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
        return croppedBitmap;
    }

    public static final void saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws IOException {
        // Overwrites the file. try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
            out.flush();
        }
    }
}

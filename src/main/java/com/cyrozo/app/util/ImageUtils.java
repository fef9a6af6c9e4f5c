/*
 * File helpers for a picked or taken avatar picture: a temp file in the app's external pictures
 * folder, turning a URI into a file path, and rewriting a JPEG in place upright or smaller. Both
 * rewrites decode the whole file, transform it and save it over the same file as JPEG at quality
 * 90. They log I/O errors rather than throw them.
 */
package com.cyrozo.app.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.cyrozo.app.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    public static File createTempImageFile() throws IOException {
        // getExternalFilesDir can return null when external storage is unavailable, and
        // createTempFile then uses the system temp folder.
        File dir = App.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile("avatar_", ".jpg", dir);
    }

    /**
     * The file path of a file: or content: URI, or null when it has none.
     */
    public static String getImagePath(ContentResolver resolver, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equals(uri.getScheme())) {
            return null;
        }
        // Asks the media provider for the DATA column, which holds the file path.
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty result gives null, and the cursor is closed either way.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Turns the image upright by its EXIF orientation.
     */
    public static void fixBitmapOrientation(File file) {
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                // Normal, flipped or unknown orientations leave the file as it is.
                default:
                    return;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Saving through Bitmap.compress writes no orientation tag, so viewers will not rotate
            // the image again.
            save(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true), file);
        } catch (IOException e) {
            Logger.e(ImageUtils.class, "Failed to fix orientation: " + e);
        }
    }

    /**
     * Scales the image down to fit within width x height, keeping its aspect.
     */
    public static void resizeBitmap(File file, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return;
        }
        // Example: 2000x1000 into 500x500 gives min(0.25, 0.5) = 0.25, so the result is 500x250.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Images already within the bounds are left untouched, so it never scales up.
        if (scale >= 1) {
            return;
        }
        try {
            save(Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true), file);
        } catch (IOException e) {
            Logger.e(ImageUtils.class, "Failed to resize: " + e);
        }
    }

    private static void save(Bitmap bitmap, File file) throws IOException {
        // Overwrites the same file the image was read from.
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}

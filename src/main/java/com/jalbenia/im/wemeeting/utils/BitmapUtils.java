package com.jalbenia.im.wemeeting.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers of the screens: decoding local images, their size and camera rotation, and
 * writing them back as JPEG files.
 */
public class BitmapUtils {

    /** Longest side a decoded image is scaled down to, so large photos fit in memory. */
    private static final int MAX_SIDE = 1920;
    /** Avatars and other compressed uploads are brought under this size. */
    private static final int MAX_COMPRESSED_BYTES = 200 * 1024;

    /**
     * Decodes the image file, scaled down by a power of two until its longest side is at most
     * 1920 px. Null when the file is missing or not an image.
     */
    public static Bitmap getBitmap(String path) {
        if (path == null) {
            return null;
        }
        int[] size = getImageWidthHeight(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longest = Math.max(size[0], size[1]);
        while (longest / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /** {width, height} read from the file header only; -1 when it cannot be decoded. */
    public static int[] getImageWidthHeight(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /** Writes the bitmap to the path as a JPEG of quality 100. */
    public static void saveBitmap(Bitmap bitmap, String path) throws FileNotFoundException, IOException {
        File file = new File(path);
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Writes the bitmap into the file as a JPEG, lowering the quality step by step until the file
     * is at most 200 KiB (or the quality reaches 10).
     */
    public static void compressImageToFile(Bitmap bitmap, File file) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (bytes.size() > MAX_COMPRESSED_BYTES && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes.toByteArray());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The rotation (0, 90, 180 or 270) the camera recorded in the image's EXIF data. */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The image turned upright: with a rotation of 0 the file itself, otherwise a new JPEG in the
     * app's image folder holding the image rotated by the given degrees.
     */
    public static File rotaingImageView(int degree, String path) throws FileNotFoundException {
        File source = new File(path);
        if (degree == 0) {
            return source;
        }
        Bitmap bitmap = getBitmap(path);
        if (bitmap == null) {
            throw new FileNotFoundException(path);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File target = new File(FileUtils.getImgPath(), "rotated_" + System.currentTimeMillis() + "_" + source.getName());
        FileOutputStream out = new FileOutputStream(target);
        try {
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return target;
    }
}

package com.jalbenia.im.wemeeting.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

/**
 * File helpers: the app's folders on external storage, sizes, digests, chunking of large uploads,
 * thumbnails and base64 images.
 */
public class FileUtils {

    /** Size of one upload chunk: 4 MiB. */
    private static final long CHUNK_SIZE = 4194304L;
    /** Clicks closer together than this are too fast. */
    private static final long CLICK_INTERVAL = 1000L;
    private static long lastClickTime;

    private static String appDir(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "wemeeting/" + name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath() + File.separator;
    }

    /**
     * Folder of saved and taken images, ending with a separator.
     */
    public static String getImgPath() {
        return appDir("image");
    }

    /**
     * Folder of received (downloaded) files, ending with a separator.
     */
    public static String getFileRecvPath() {
        return appDir("file");
    }

    /**
     * Folder of temporary files (recordings, upload chunks), ending with a separator.
     */
    public static String getTempPath() {
        return appDir("temp");
    }

    /**
     * A new file path in the temporary folder with the given extension, e.g. for a recording.
     */
    public static String createTempResPath(String extension) {
        return getTempPath() + System.currentTimeMillis() + "." + extension;
    }

    public static boolean exitSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * True when at least a second passed since the last click that was let through.
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < CLICK_INTERVAL) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /**
     * A size in bytes as text with its unit, e.g. "512B", "1.50KB", "3.20MB".
     */
    public static String FormetFileSize(double size) {
        DecimalFormat format = new DecimalFormat("#0.00");
        if (size < 1024) {
            return new DecimalFormat("#0").format(size) + "B";
        } else if (size < 1048576) {
            return format.format(size / 1024) + "KB";
        } else if (size < 1073741824) {
            return format.format(size / 1048576) + "MB";
        }
        return format.format(size / 1073741824) + "GB";
    }

    public static String getFileSize(long size) {
        return FormetFileSize(size);
    }

    /**
     * The size of a file, or of all files under a folder, in the unit given: 1 bytes, 2 KB, 3 MB,
     * 4 GB. 0 when the path does not exist.
     */
    public static double getFileOrFilesSize(String path, int sizeType) {
        long bytes = sizeOf(new File(path));
        switch (sizeType) {
            case 2:
                return bytes / 1024.0;
            case 3:
                return bytes / 1048576.0;
            case 4:
                return bytes / 1073741824.0;
            default:
                return bytes;
        }
    }

    private static long sizeOf(File file) {
        if (file.isDirectory()) {
            long total = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    total += sizeOf(child);
                }
            }
            return total;
        }
        return file.length();
    }

    /**
     * The file's type by its suffix (with the dot): "image", "audio", "video" or "file".
     */
    public static String getFileType(String suffix) {
        String s = suffix.toLowerCase();
        if (s.equals(".png") || s.equals(".jpg") || s.equals(".jpeg") || s.equals(".gif") || s.equals(".bmp")) {
            return "image";
        }
        if (s.equals(".mp3") || s.equals(".amr") || s.equals(".aac") || s.equals(".wav") || s.equals(".wma")) {
            return "audio";
        }
        if (s.equals(".mp4") || s.equals(".wmv") || s.equals(".rmvb") || s.equals(".avi") || s.equals(".3gp")
                || s.equals(".mov") || s.equals(".mkv")) {
            return "video";
        }
        return "file";
    }

    /**
     * MD5 of the file's bytes as 32 lower-case hex digits.
     */
    public static String fileDigest(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * How many 4 MiB chunks a file of this many bytes takes.
     */
    public static int getChunkNum(double fileSize) {
        return (int) Math.ceil(fileSize / CHUNK_SIZE);
    }

    /**
     * Path of chunk number index (from 1) of the file in the chunk folder.
     */
    public static String generateSeparatorFileName(String chunkDir, String fileName, int index) {
        return new File(chunkDir, fileName + "_" + index + ".part").getPath();
    }

    /**
     * Splits the file into chunkNum files of chunkSize bytes (the last one shorter), named by
     * generateSeparatorFileName. False when the file cannot be read or a chunk cannot be
     * written.
     */
    public static boolean separatorFile(String srcPath, long fileSize, long chunkSize, int chunkNum,
                                        String chunkDir, String fileName) {
        new File(chunkDir).mkdirs();
        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(srcPath, "r");
            byte[] buffer = new byte[8192];
            for (int i = 1; i <= chunkNum; i++) {
                long remaining = Math.min(chunkSize, fileSize - (i - 1) * chunkSize);
                in.seek((i - 1) * chunkSize);
                OutputStream out = new FileOutputStream(generateSeparatorFileName(chunkDir, fileName, i));
                try {
                    while (remaining > 0) {
                        int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                        if (read == -1) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        remaining -= read;
                    }
                } finally {
                    out.close();
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            copy(in, dst);
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    /**
     * A local path for a picked file: the path of a file uri, the stored path of a media item, or
     * else a copy of the content in the temporary folder. Null when the content cannot be read.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (dataIndex >= 0 && cursor.getString(dataIndex) != null
                            && new File(cursor.getString(dataIndex)).exists()) {
                        return cursor.getString(dataIndex);
                    }
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        name = cursor.getString(nameIndex);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        File copy = new File(getTempPath(), new File(name).getName());
        try {
            InputStream in = resolver.openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                copy(in, copy);
            } finally {
                in.close();
            }
            return copy.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A frame of the video as a thumbnail, or null when the video cannot be read.
     */
    public static Bitmap getVideoThumbnail(String videoPath) {
        return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * The duration of an audio or video file in milliseconds, 0 when it cannot be read.
     */
    public static int getRingDuring(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Integer.parseInt(duration) : 0;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The bitmap as a base64 JPEG (quality 100), or null for no bitmap.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * A small thumbnail of the bitmap, as base64 JPEG: scaled so its longer side is at most 200
     * pixels, quality 50.
     */
    public static String compressScale(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = Math.min(1f, 200f / Math.max(width, height));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, 50, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}

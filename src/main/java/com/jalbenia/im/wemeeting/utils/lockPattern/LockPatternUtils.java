package com.jalbenia.im.wemeeting.utils.lockPattern;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalbenia.im.core.utils.SharedPreferencesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the gesture password of each user in a pattern file of the app's private files
 * ("gesture_&lt;userId&gt;.key", the SHA-1 of the drawn cells), and the app-wide flag that asks
 * the user to set a new gesture after it was reset.
 */
public class LockPatternUtils {

    private static final String PREFS_NAME = "lock_pattern";
    private static final String KEY_NEED_TO_RESET_GESTURE = "need_to_reset_gesture";

    private final Context context;

    public LockPatternUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Whether the given user has saved a gesture on this device.
     */
    public boolean checkIfHavePatternFile(Context context, String userId) {
        File file = getPatternFile(context, userId);
        return file.exists() && file.length() > 0;
    }

    /**
     * Whether the drawn pattern is the current user's saved gesture.
     */
    public boolean checkPattern(List<LockPatternView.Cell> pattern) {
        File file = getPatternFile(context, currentUserId());
        if (!file.exists()) {
            return false;
        }
        byte[] stored = new byte[(int) file.length()];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int read = 0;
            while (read < stored.length) {
                int n = in.read(stored, read, stored.length - read);
                if (n < 0) {
                    return false;
                }
                read += n;
            }
        } catch (IOException e) {
            return false;
        } finally {
            close(in);
        }
        return Arrays.equals(stored, patternToHash(pattern));
    }

    /**
     * Saves the pattern as the current user's gesture.
     */
    public void saveLockPattern(List<LockPatternView.Cell> pattern) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(getPatternFile(context, currentUserId()));
            out.write(patternToHash(pattern));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    /**
     * Removes the current user's gesture.
     */
    public void clearLock() {
        File file = getPatternFile(context, currentUserId());
        if (file.exists()) {
            file.delete();
        }
    }

    public void setNeedToResetGesture(boolean needToResetGesture) {
        getPreferences().edit().putBoolean(KEY_NEED_TO_RESET_GESTURE, needToResetGesture).apply();
    }

    /**
     * True after the gesture was cleared by too many wrong tries or the "forgot" path, until the
     * home screen has asked the user to set a new one.
     */
    public boolean isNeedToResetGesture() {
        return getPreferences().getBoolean(KEY_NEED_TO_RESET_GESTURE, false);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String currentUserId() {
        return SharedPreferencesUtil.getQbUser().getId();
    }

    private static File getPatternFile(Context context, String userId) {
        return new File(context.getFilesDir(), "gesture_" + userId + ".key");
    }

    private static byte[] patternToHash(List<LockPatternView.Cell> pattern) {
        byte[] cells = new byte[pattern.size()];
        for (int i = 0; i < pattern.size(); i++) {
            LockPatternView.Cell cell = pattern.get(i);
            cells[i] = (byte) (cell.row * 3 + cell.column);
        }
        try {
            return MessageDigest.getInstance("SHA-1").digest(cells);
        } catch (NoSuchAlgorithmException e) {
            return cells;
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

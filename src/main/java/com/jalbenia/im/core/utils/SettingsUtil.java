package com.jalbenia.im.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalbenia.im.videochat.webrtc.QBRTCConfig;
import com.jalbenia.im.wemeeting.R;

import java.util.List;

/**
 * Applies the call settings of res/xml/preferences to the call layer before a call starts.
 */
public class SettingsUtil {

    /**
     * Sets how long the opponents of the coming call are rung before they count as not answering.
     */
    public static void setSettingsStrategy(List<String> usersIds, SharedPreferences sharedPref, Context context) {
        String answerTime = sharedPref.getString(context.getString(R.string.calls_pref_answer_time_key),
                context.getString(R.string.calls_pref_answer_time_default));
        QBRTCConfig.setAnswerTimeInterval(Long.parseLong(answerTime));
    }
}

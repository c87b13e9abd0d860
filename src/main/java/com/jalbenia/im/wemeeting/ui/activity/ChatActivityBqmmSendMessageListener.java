package com.jalbenia.im.wemeeting.ui.activity;

import android.text.TextUtils;
import android.util.Log;

import com.melink.bqmmsdk.bean.Emoji;
import com.melink.bqmmsdk.sdk.BQMMMessageHelper;
import com.melink.bqmmsdk.sdk.IBqmmSendMessageListener;

import java.util.List;

import org.json.JSONArray;

class ChatActivityBqmmSendMessageListener implements IBqmmSendMessageListener {
    final ChatActivity activity;

    ChatActivityBqmmSendMessageListener(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    /**
     * A sticker is sent as both its display string and its JSON data.
     */
    public void onSendFace(Emoji emoji) {
        JSONArray arrJson = BQMMMessageHelper.getFaceMessageData(emoji);
        String faceText = BQMMMessageHelper.getFaceMessageString(emoji);

        activity.sendStickerMessage(faceText, arrJson);

    }

    public void onSendMixedMessage(List<Object> list, boolean sendDirectly) {
        Log.e(ChatActivity.TAG, "onSendMixedMessage = 0123" + list.toString());
        String mixedText = BQMMMessageHelper.getMixedMessageString(list);

        // Direct sends skip the empty-input check on the edit field.
        if (sendDirectly) {
            BQMMMessageHelper.getMixedMessageData(list);

            activity.sendChatMessage(mixedText);

        } else {
            String text = activity.messageEditText.getText().toString();
            Log.e(ChatActivity.TAG, "onSendMixedMessage = " + text);

            // Only spaces and newlines are stripped. Input made up only of these clears the field
            // and shows the empty-message dialog.
            if (!TextUtils.isEmpty(text.replace(" ", "").replace("\n", ""))) {

                // Test command: sends the given number of numbered messages, at most 100
                if (text.startsWith("---微会议测试专用+发")) {

                    // For example, a suffix of "5" sends five messages numbered 0 to 4. Zero or a
                    // negative number sends nothing.
                    String strNum = text.replace("---微会议测试专用+发", "");
                    try {
                        int num = Integer.parseInt(strNum);
                        if (num > 100) {
                            num = 100;
                        }
                        for (int i = 0; i < num; i++) {
                            activity.sendChatMessage("测试" + String.valueOf(i));
                        }
                    } catch (NumberFormatException e) {
                        // A non-numeric suffix sends the typed text unchanged.
                        activity.sendChatMessage(text);
                    }

                } else {

                    // Sends the BQMM mixed-message string built from the list, not the raw edit
                    // text.
                    activity.sendChatMessage(mixedText);

                }
            } else {
                activity.messageEditText.setText("");
                activity.showNoEmptyDialog();
            }
        }
    }
}

// Stand-in for the BQMM sticker SDK (vendor AAR, not served by any registry): binds the keyboard, edit view and send button.
package com.melink.bqmmsdk.sdk;

import android.view.View;

import com.melink.bqmmsdk.ui.keyboard.BQMMKeyboard;
import com.melink.bqmmsdk.widget.BQMMEditView;
import com.melink.bqmmsdk.widget.BQMMSendButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the sticker keyboard, the edit view and the send button. A tap on the send button hands
 * the edit view's text to the send listener as a plain (not mixed) message. This stand-in has no
 * sticker packages, so the keyboard stays empty.
 */
public class BQMM {

    private static BQMM instance;

    private BQMMKeyboard keyboard;
    private BQMMEditView editView;
    private BQMMSendButton sendButton;
    private IBqmmSendMessageListener sendMessageListener;

    public static synchronized BQMM getInstance() {
        if (instance == null) {
            instance = new BQMM();
        }
        return instance;
    }

    public void setKeyboard(BQMMKeyboard keyboard) {
        this.keyboard = keyboard;
    }

    public void setEditView(BQMMEditView editView) {
        this.editView = editView;
    }

    public void setSendButton(BQMMSendButton sendButton) {
        this.sendButton = sendButton;
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendMessageListener == null || editView == null) {
                    return;
                }
                List<Object> content = new ArrayList<Object>();
                content.add(editView.getText().toString());
                sendMessageListener.onSendMixedMessage(content, false);
            }
        });
    }

    public void setBqmmSendMsgListener(IBqmmSendMessageListener listener) {
        this.sendMessageListener = listener;
    }

    /**
     * Loads the sticker packages into the keyboard; there are none here.
     */
    public void load() {
    }
}

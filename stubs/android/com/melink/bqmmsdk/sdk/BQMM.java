// Stand-in for the BQMM sticker SDK (vendor AAR, not served by any registry): binds the keyboard, edit view and send button.
package com.melink.bqmmsdk.sdk;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melink.bqmmsdk.bean.Emoji;
import com.melink.bqmmsdk.ui.keyboard.BQMMKeyboard;
import com.melink.bqmmsdk.widget.BQMMEditView;
import com.melink.bqmmsdk.widget.BQMMSendButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the sticker keyboard, the edit view and the send button. A tap on the send button hands
 * the edit view's text to the send listener as a plain (not mixed) message; a tap on a sticker of
 * the keyboard hands that sticker to it alone. The sticker server is not part of this stand-in:
 * its one package holds a single placeholder sticker, drawn as a solid square.
 */
public class BQMM {

    /** The code of the placeholder sticker. */
    private static final String PLACEHOLDER_CODE = "standin_sticker";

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
     * Loads the sticker packages into the keyboard: here the placeholder sticker.
     */
    public void load() {
        final Emoji sticker = new Emoji(PLACEHOLDER_CODE);
        ImageView view = new ImageView(keyboard.getContext());
        view.setImageDrawable(new ColorDrawable(Color.LTGRAY));
        view.setContentDescription(sticker.getEmoCode());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendMessageListener != null) {
                    sendMessageListener.onSendFace(sticker);
                }
            }
        });
        int size = (int) (64 * keyboard.getResources().getDisplayMetrics().density);
        keyboard.addView(view, new LinearLayout.LayoutParams(size, size));
    }
}

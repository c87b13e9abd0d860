// Stand-in for the BQMM sticker SDK (vendor AAR, not served by any registry): the send button.
package com.melink.bqmmsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The send button; BQMM.setSendButton makes a tap send the edit view's content.
 */
public class BQMMSendButton extends Button {

    public BQMMSendButton(Context context) {
        super(context);
    }

    public BQMMSendButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

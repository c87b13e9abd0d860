// Stand-in for the BQMM sticker SDK (vendor AAR, not served by any registry): the sticker keyboard panel.
package com.melink.bqmmsdk.ui.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The sticker panel under the input bar; BQMM.load puts the stickers of its packages in it.
 */
public class BQMMKeyboard extends LinearLayout {

    public BQMMKeyboard(Context context) {
        super(context);
    }

    public BQMMKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

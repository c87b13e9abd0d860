// Stand-in for the BQMM sticker SDK (vendor AAR, not served by any registry): the message edit view.
package com.melink.bqmmsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The message input; a plain EditText here.
 */
public class BQMMEditView extends EditText {

    public BQMMEditView(Context context) {
        super(context);
    }

    public BQMMEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Shortens the text to fit the first line on each draw. Before drawing, if the text runs past the
 * first line's visible end, it keeps all but the last four visible characters, appends "...", and
 * then draws normally.
 */
package com.jalbenia.im.wemeeting.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class SpannableTextView extends AppCompatTextView {

    public SpannableTextView(Context context) {
        super(context);
    }

    public SpannableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpannableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CharSequence text = this.getText();
        int lineEnd = getLayout().getLineVisibleEnd(0);
        Log.w("lastCharDown", "lastCharDown=========" + lineEnd);
        // Example: with 30 characters and a visible end of 20, toIndex is 16, giving characters
        // 0–15 plus "..." for 19 characters in all; lineEnd > 4 keeps toIndex positive.
        if (text.length() > lineEnd && lineEnd > 4) {
            SpannableStringBuilder spannable = new SpannableStringBuilder();
            int toIndex = lineEnd - 4;
            try {
                spannable.append(text.subSequence(0, toIndex)).append("...");
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            // Setting text here causes a new layout and another draw, where the same check runs on
            // the shortened text.
            this.setText(spannable);
        }
        super.onDraw(canvas);
    }
}

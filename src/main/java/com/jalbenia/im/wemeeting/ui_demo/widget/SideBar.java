/*
 * Index strip shared by drawing and touch through two fields: letters, the list shown, and choose,
 * the highlighted index. The height is split into equal cells, one per letter. A touch maps its Y
 * position to a cell, and the listener and the large-letter view hear of it only when the cell
 * changes. Lifting or cancelling clears the highlight.
 */
package com.jalbenia.im.wemeeting.ui_demo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Vertical index of letters beside a list. Touching or dragging over a letter reports it and shows
 * it in the given TextView until the finger lifts.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    /**
     * Default index: A to Z followed by "#", 27 entries, until setIndexText replaces it.
     */
    private List<String> letters = new ArrayList<>(Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"));
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    private TextView textDialog;
    /**
     * −1 means no letter is highlighted.
     */
    private int choose = -1;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                context.getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** The view that shows the touched letter large. */
    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    /** Replaces the letters shown. */
    public void setIndexText(List<String> indexText) {
        // The list is copied so later changes to the caller's list leave the strip alone; choose
        // is reset because the old index may not exist in the new list.
        letters = new ArrayList<>(indexText);
        choose = -1;
        invalidate();
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.isEmpty()) {
            return;
        }
        int width = getWidth();
        // Each letter gets an equal slice; for example, height 540 with 27 letters gives 20 px per
        // cell.
        float cell = (float) getHeight() / letters.size();
        for (int i = 0; i < letters.size(); i++) {
            paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
            // drawText takes a baseline, so adding a third of the text size to the cell centre
            // lowers the glyph to sit near the middle of its cell.
            canvas.drawText(letters.get(i), width / 2f, cell * i + cell / 2f + paint.getTextSize() / 3f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (letters.isEmpty()) {
            return false;
        }
        // Example: Y 105 in a height of 540 with 27 letters gives 105 / 540 × 27 = 5.25, truncated
        // to 5, which is "F". The cast truncates toward zero, so a point just above the top still
        // maps to 0.
        int index = (int) (event.getY() / getHeight() * letters.size());
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lift or cancel: the highlight and the large letter are cleared, and the listener
                // is not called.
                choose = -1;
                if (textDialog != null) {
                    textDialog.setVisibility(View.INVISIBLE);
                }
                invalidate();
                break;
            default:
                // Moving within the same cell reports nothing again, and indexes past the last
                // letter are ignored.
                if (index != choose && index >= 0 && index < letters.size()) {
                    choose = index;
                    String letter = letters.get(index);
                    if (listener != null) {
                        listener.onTouchingLetterChanged(letter);
                    }
                    if (textDialog != null) {
                        textDialog.setText(letter);
                        textDialog.setVisibility(View.VISIBLE);
                    }
                    invalidate();
                }
                break;
        }
        // Returning true for every event keeps the moves and the lift that follow a down coming to
        // this view.
        return true;
    }
}

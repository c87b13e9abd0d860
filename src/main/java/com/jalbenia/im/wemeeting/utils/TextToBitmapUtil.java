/*
 * Renders a string into an ARGB_8888 bitmap sized by a StaticLayout laid out at the text's own
 * measured width, returning a Bitmap or a BitmapDrawable with bounds set. textAsBitmap and
 * textAsDrawable let the StaticLayout draw the text, in blue or in the text_999999 color read
 * through the App singleton. textAsDrawable2 uses the layout only for size, fills the bitmap gray
 * and draws the text itself, centered by font metrics. Each call builds its own paints, layout and
 * bitmap.
 */
package com.jalbenia.im.wemeeting.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;

public class TextToBitmapUtil {

    public static Bitmap textAsBitmap(String text, float textSize) {
        TextPaint textPaint=new TextPaint();
        textPaint.setColor(Color.BLUE);
        textPaint.setTextSize(textSize);
        // Rounding the measured width up keeps the layout at least as wide as the text, so it is
        // not wrapped onto a second line.
        int textWidth=(int) Math.ceil(Layout.getDesiredWidth(text,textPaint));
        // Spacing multiplier 1.0 and extra 0 leave line height unchanged; includepad true adds
        // font padding to the height that sizes the bitmap.
        StaticLayout staticLayout=new StaticLayout(text,textPaint,textWidth, Layout.Alignment.ALIGN_CENTER,1.0F,0.0F,true);
        // Empty text measures 0 wide, and createBitmap rejects a zero width with
        // IllegalArgumentException.
        Bitmap bitmap=Bitmap.createBitmap(staticLayout.getWidth(),staticLayout.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        canvas.translate(0,0);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        staticLayout.draw(canvas);
        Log.w("textAsBitmap",String.format("1:%d %d",staticLayout.getWidth(),staticLayout.getHeight()));
        return bitmap;
    }

    public static Drawable textAsDrawable(String text, float textSize) {
        TextPaint textPaint=new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(App.getInstance().getApplicationContext().getResources().getColor(R.color.text_999999));
        textPaint.setTextSize(textSize);
        Log.w("textAsDrawable","textSize======="+textSize);
        int textWidth=(int) Math.ceil(Layout.getDesiredWidth(text,textPaint));
        StaticLayout staticLayout=new StaticLayout(text,textPaint,textWidth, Layout.Alignment.ALIGN_CENTER,1.0F,0.0F,true);
        Bitmap bitmap=Bitmap.createBitmap(staticLayout.getWidth(),staticLayout.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        canvas.translate(0,0);
        staticLayout.draw(canvas);
        Log.w("textAsDrawable",String.format("2:%d %d",staticLayout.getWidth(),staticLayout.getHeight()));
        BitmapDrawable bitmapDrawable=new BitmapDrawable(bitmap);
        // Bounds equal the bitmap size, so the drawable has a size even when the caller sets none.
        bitmapDrawable.setBounds(0,0,staticLayout.getWidth(),staticLayout.getHeight());
        Log.w("textAsDrawable",String.format("2:%d %d",bitmapDrawable.getMinimumWidth(),bitmapDrawable.getMinimumHeight()));
        return bitmapDrawable;
    }


    /**
     * 字体中线和view中线对齐
     */
    public static Drawable textAsDrawable2(String text, float textSize) {
        TextPaint textPaint=new TextPaint();
        textPaint.setColor(Color.BLUE);
        textPaint.setTextSize(textSize);
        int textWidth=(int) Math.ceil(Layout.getDesiredWidth(text,textPaint));
        StaticLayout staticLayout=new StaticLayout(text,textPaint,textWidth, Layout.Alignment.ALIGN_CENTER,1.0F,0.0F,true);
        Bitmap bitmap=Bitmap.createBitmap(staticLayout.getWidth(),staticLayout.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        canvas.drawColor(Color.GRAY);
        Paint textPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        textPaint1.setTextSize(textSize);
        textPaint1.setColor(Color.BLUE);
        Paint.FontMetricsInt fontMetricsInt = textPaint1.getFontMetricsInt();
        // top is negative and bottom positive, so this centers the top-to-bottom span: height 40,
        // top -30, bottom 8 gives (40 - 8 + 30) / 2 = 31, placing glyphs from 1 to 39 around the
        // center 20.
        int baseline = (staticLayout.getHeight() - fontMetricsInt.bottom - fontMetricsInt.top) / 2;
        textPaint1.setTextAlign(Paint.Align.CENTER);
        // With Align.CENTER the x coordinate is the text's midpoint, so half the width centers it
        // horizontally.
        canvas.drawText(text, staticLayout.getWidth() / 2, baseline, textPaint1);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        Log.w("textAsDrawable",String.format("1:%d %d",staticLayout.getWidth(),staticLayout.getHeight()));
        BitmapDrawable bitmapDrawable=new BitmapDrawable(bitmap);
        bitmapDrawable.setBounds(0,0,staticLayout.getWidth(),staticLayout.getHeight());
        return bitmapDrawable;
    }

}

/*
 * Image view that draws its content description as centred black text on top of the image, using
 * one paint set up in the constructor. Without a content description only the image is drawn.
 */
package com.branera.amplifi.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.branera.amplifi.R;

/**
 * An image button whose picture carries no word: its content description is written over the
 * picture, so the user reads what the button does.
 */
public class LabeledImageView extends ImageView {

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabeledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setColor(getResources().getColor(R.color.black));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // 10sp is converted to pixels for this screen, so the label follows the user's font scale.
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence label = getContentDescription();
        if (label != null) {
            // Example: a height of 100, an ascent of -9 and a descent of 3 give a baseline of 53,
            // which puts the text's middle at 50, the view's centre.
            float baseline = (getHeight() - labelPaint.ascent() - labelPaint.descent()) / 2;
            canvas.drawText(label.toString(), getWidth() / 2f, baseline, labelPaint);
        }
    }
}

/*
 * Extends the platform switch only so callers can recolour its thumb at run time.
 */
package com.branera.amplifi.ui.editor;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * On/off switch whose thumb takes the colour of the processor it belongs to.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Tints the thumb with an opaque ARGB colour, e.g. 0xffff0000 for the amp.
     */
    public void setThumbColor(int argb) {
        Drawable thumb = getThumbDrawable();
        // Without a thumb drawable, nothing happens.
        if (thumb != null) {
            // mutate() gives this switch its own drawable state, so the filter does not recolour
            // other switches that share the same thumb. SRC_ATOP keeps the thumb's shape and alpha
            // and replaces only its colour.
            thumb.mutate().setColorFilter(argb, PorterDuff.Mode.SRC_ATOP);
            invalidate();
        }
    }
}

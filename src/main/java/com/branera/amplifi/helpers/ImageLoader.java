package com.branera.amplifi.helpers;

import android.view.View;
import android.widget.ImageView;

import com.branera.amplifi.R;

/**
 * Puts a drawable resource on a view: on the view itself when it is an ImageView, on its
 * iv_processor_icon child when it has one (a ProcessorView), otherwise as its background.
 */
public class ImageLoader {

    /**
     * A resource id of 0 (a model icon with no drawable) clears the image.
     */
    public void load(View target, int drawableResId) {
        if (target instanceof ImageView) {
            ((ImageView) target).setImageResource(drawableResId);
            return;
        }
        View icon = target.findViewById(R.id.iv_processor_icon);
        if (icon instanceof ImageView) {
            ((ImageView) icon).setImageResource(drawableResId);
        } else {
            target.setBackgroundResource(drawableResId);
        }
    }
}

package com.branera.amplifi.helpers;

import android.view.View;
import android.widget.ImageView;

import com.branera.amplifi.R;

/**
 * Puts a model's drawable on a ProcessorView, into its iv_processor_icon child.
 */
public class ImageLoader {

    /**
     * A resource id of 0 (a model icon with no drawable) clears the image.
     */
    public void load(View target, int drawableResId) {
        ((ImageView) target.findViewById(R.id.iv_processor_icon)).setImageResource(drawableResId);
    }
}

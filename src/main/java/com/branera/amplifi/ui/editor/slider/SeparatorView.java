/*
 * A bold text heading with density-scaled padding, placed between groups of slider rows.
 */
package com.branera.amplifi.ui.editor.slider;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.branera.amplifi.R;

/**
 * A heading between groups of slider rows.
 */
public class SeparatorView extends TextView {

    public SeparatorView(Context context) {
        super(context);
        // 8 dp in pixels, with twice that on top and half below. At density 2, for example, the
        // sides get 16 px, the top 32 and the bottom 8.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, 2 * padding, padding, padding / 2);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextColor(getResources().getColor(R.color.editor_text));
    }

    public void setLabel(String label) {
        setText(label);
    }
}

/*
 * Overlay to place over busy content: a dimmed background with a centred, endlessly spinning
 * progress indicator. All three constructors share init, so the view looks and acts the same
 * whether it is inflated from XML or built in code. Showing and hiding it is left to its owner.
 */
package com.branera.amplifi.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.branera.amplifi.R;

/**
 * A dimmed overlay with a spinning progress indicator. While visible it takes every touch, so the
 * views under it cannot be used until the work it stands for has finished.
 */
public class CustomProgressView extends FrameLayout {

    public CustomProgressView(Context context) {
        super(context);
        init(context);
    }

    public CustomProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(getResources().getColor(R.color.editor_progress_dim));
        // Clickable, so touches stop here instead of reaching the views below.
        setClickable(true);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // FrameLayout params with Gravity.CENTER keep the spinner in the middle at its own size,
        // whatever size the overlay has.
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}

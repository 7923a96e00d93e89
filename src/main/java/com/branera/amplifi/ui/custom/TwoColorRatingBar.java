/*
 * Rating bar whose stars come from a bitmap passed to tileify, which builds a three-layer
 * drawable. The layers are a faded background, a faded secondary progress and a full-colour
 * progress, and the last two are clipped from the left. tiled records the star width, and
 * onMeasure then uses it to size the bar. getNumberOfStarsOnTouchEvent turns a touch's x into a
 * star count for callers that handle taps themselves.
 */
package com.branera.amplifi.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RatingBar;

/**
 * Rating bar drawn from a single star image: the rated stars in the image's own colour, the
 * remaining ones faded. The tone rows swap the star image (user rating vs overall rating) and
 * read taps themselves through getNumberOfStarsOnTouchEvent.
 */
public class TwoColorRatingBar extends RatingBar {

    /**
     * Alpha of the stars beyond the rating.
     */
    private static final int UNRATED_ALPHA = 0x50;

    /**
     * Width of the star image last tiled, 0 before any.
     */
    private int starWidth;

    public TwoColorRatingBar(Context context) {
        super(context);
    }

    public TwoColorRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoColorRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Turns a star bitmap into the two-colour bar: the image repeated once per star, faded, under
     * the stars clipped to the rating. Its progress layers clip themselves, so clip (the
     * framework's flag for wrapping the result) changes nothing.
     */
    public Drawable tileify(Drawable drawable, boolean clip) {
        // The cast requires a BitmapDrawable. Any other drawable throws ClassCastException.
        Bitmap star = ((BitmapDrawable) drawable).getBitmap();
        // ProgressBar sets the level of each id's layer; without a secondary progress layer it
        // would set the secondary level on the whole bar.
        LayerDrawable twoColors = new LayerDrawable(new Drawable[]{
                tiled(star, UNRATED_ALPHA), clipped(tiled(star, UNRATED_ALPHA)), clipped(tiled(star, 0xFF))});
        // The ids let ProgressBar find each layer and set its level from the progress and
        // secondary progress. Each ClipDrawable then shows that fraction of its width from the
        // left.
        twoColors.setId(0, android.R.id.background);
        twoColors.setId(1, android.R.id.secondaryProgress);
        twoColors.setId(2, android.R.id.progress);
        return twoColors;
    }

    private ShapeDrawable tiled(Bitmap star, int alpha) {
        // Every call overwrites starWidth. All layers come from the same bitmap, so the value does
        // not change.
        starWidth = star.getWidth();
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        // REPEAT across and CLAMP down repeats the star sideways while keeping a single row.
        shape.getPaint().setShader(new BitmapShader(star, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
        shape.getPaint().setAlpha(alpha);
        // The intrinsic width is one star per star slot: 5 stars of 40 px give 200.
        shape.setIntrinsicWidth(star.getWidth() * getNumStars());
        shape.setIntrinsicHeight(star.getHeight());
        return shape;
    }

    /**
     * As wide as the stars drawn (the framework measures by its own default star).
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (starWidth > 0) {
            // Example: stars 40 px wide, 5 stars and padding of 8 on each side give 216, which the
            // parent's spec may then limit. The height stays as measured.
            int width = starWidth * getNumStars() + getPaddingLeft() + getPaddingRight();
            setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, 0), getMeasuredHeight());
        }
    }

    private static Drawable clipped(Drawable drawable) {
        return new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
    }

    /**
     * The star under the touch point, counted from 1 (a touch left of the bar counts as the
     * first star, one right of it as the last).
     */
    public int getNumberOfStarsOnTouchEvent(MotionEvent event) {
        // Padding is taken off both the width and x, so the count covers only the drawn stars.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float x = event.getX() - getPaddingLeft();
        // Example: an inner width of 250, 5 stars and a touch at x 120 give ceil(2.4) = 3. x 0
        // gives 0, which is raised to 1, and x 300 gives 6, which is cut to 5.
        int stars = width > 0 ? (int) Math.ceil(x * getNumStars() / width) : 1;
        return Math.max(1, Math.min(getNumStars(), stars));
    }
}

// Stand-in for the two-thumb range seek bar widget (not served by any registry here).
package com.polidea.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the two-thumb range seek bar widget: a horizontal track from 0 to getMax() with a
 * min thumb and a max thumb. Dragging a thumb moves its level (the min thumb never passes the max
 * thumb) and reports it to the listener.
 */
public class RangeSeekBar extends View {

    public interface OnRangeSeekBarChangeListener {
        void onMinLevelChanged(RangeSeekBar rangeSeekBar, int level, boolean fromUser);

        void onMaxLevelChanged(RangeSeekBar rangeSeekBar, int level, boolean fromUser);

        void onStartMinTrackingTouch(RangeSeekBar rangeSeekBar);

        void onStartMaxTrackingTouch(RangeSeekBar rangeSeekBar);

        void onStopMinTrackingTouch(RangeSeekBar rangeSeekBar);

        void onStopMaxTrackingTouch(RangeSeekBar rangeSeekBar);
    }

    private static final int MAX = 100;

    private static final int NO_THUMB = 0;
    private static final int MIN_THUMB = 1;
    private static final int MAX_THUMB = 2;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int minLevel = 0;
    private int maxLevel = MAX;
    private int draggedThumb = NO_THUMB;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeWidth(2 * density);
        rangePaint.setColor(Color.WHITE);
        rangePaint.setStrokeWidth(4 * density);
    }

    public void setColorTint(int color) {
        rangePaint.setColor(color);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getMax() {
        return MAX;
    }

    public void setMinLevel(int level) {
        updateMinLevel(level, false);
    }

    public void setMaxLevel(int level) {
        updateMaxLevel(level, false);
    }

    private void updateMinLevel(int level, boolean fromUser) {
        level = Math.max(0, Math.min(level, maxLevel));
        if (level != minLevel) {
            minLevel = level;
            invalidate();
            if (listener != null) {
                listener.onMinLevelChanged(this, minLevel, fromUser);
            }
        }
    }

    private void updateMaxLevel(int level, boolean fromUser) {
        level = Math.min(MAX, Math.max(level, minLevel));
        if (level != maxLevel) {
            maxLevel = level;
            invalidate();
            if (listener != null) {
                listener.onMaxLevelChanged(this, maxLevel, fromUser);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (thumbRadius() * 2 + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(trackStart(), y, trackEnd(), y, trackPaint);
        canvas.drawLine(levelToX(minLevel), y, levelToX(maxLevel), y, rangePaint);
        canvas.drawCircle(levelToX(minLevel), y, thumbRadius(), rangePaint);
        canvas.drawCircle(levelToX(maxLevel), y, thumbRadius(), rangePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int level = xToLevel(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(event.getX() - levelToX(minLevel));
                float toMax = Math.abs(event.getX() - levelToX(maxLevel));
                // On a tie the thumb that can move in the touched direction is taken.
                draggedThumb = toMin < toMax || (toMin == toMax && level < minLevel) ? MIN_THUMB : MAX_THUMB;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    if (draggedThumb == MIN_THUMB) {
                        listener.onStartMinTrackingTouch(this);
                    } else {
                        listener.onStartMaxTrackingTouch(this);
                    }
                }
                moveDraggedThumb(level);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveDraggedThumb(level);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    moveDraggedThumb(level);
                }
                if (listener != null) {
                    if (draggedThumb == MIN_THUMB) {
                        listener.onStopMinTrackingTouch(this);
                    } else if (draggedThumb == MAX_THUMB) {
                        listener.onStopMaxTrackingTouch(this);
                    }
                }
                draggedThumb = NO_THUMB;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveDraggedThumb(int level) {
        if (draggedThumb == MIN_THUMB) {
            updateMinLevel(level, true);
        } else if (draggedThumb == MAX_THUMB) {
            updateMaxLevel(level, true);
        }
    }

    private float thumbRadius() {
        return 10 * getResources().getDisplayMetrics().density;
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius();
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbRadius();
    }

    private float levelToX(int level) {
        return trackStart() + (trackEnd() - trackStart()) * level / MAX;
    }

    private int xToLevel(float x) {
        float width = trackEnd() - trackStart();
        if (width <= 0) {
            return 0;
        }
        int level = Math.round((x - trackStart()) / width * MAX);
        return Math.max(0, Math.min(MAX, level));
    }
}

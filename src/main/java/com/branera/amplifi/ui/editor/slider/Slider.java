/*
 * A custom View that draws a plain track, a coloured track up to the thumb and the thumb, all
 * placed from the current control value. init must run first: until then thumb and paramLayoutDef
 * are null, so onDraw draws nothing and onTouchEvent ignores touches. A value arrives through
 * setValue (which tells the listener), setupUIWithValue (which does not) or a touch. Every path
 * goes through snap, so the value stays inside the control range and whole on discrete layouts.
 * Subclasses change the skin by overriding initSliderColors.
 */
package com.branera.amplifi.ui.editor.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.branera.amplifi.R;
import com.branera.amplifi.device.data.Param;
import com.branera.amplifi.line6logic.ParamLayoutDefs;
import com.branera.amplifi.ui.editor.processor.ProcessorType;
import com.branera.amplifi.ui.editor.slider.logic.ModelParamLayouts;

/**
 * Horizontal slider over the control value range of one parameter layout. Discrete layouts snap
 * to whole control values. Dragging or tapping changes the value and tells the listener; holding
 * the finger still performs a long click instead.
 */
public class Slider extends View {

    /**
     * Set by initSliderColors; init reads the resource ids right after that call.
     */
    protected ProcessorType type;
    protected int thumbResId;
    protected int trackResId;
    protected int trackPlainResId;

    private Param param;
    private ParamLayoutDefs paramLayoutDef;
    /**
     * These defaults hold until init replaces them with the layout's control range.
     */
    private float minValue = 0f;
    private float maxValue = 1f;
    private boolean discrete;
    private float value;
    private ValueChangeListener valueChangeListener;

    private Drawable thumb;
    private Drawable track;
    private Drawable trackPlain;

    /**
     * Distance in pixels a finger may travel before the touch counts as a drag.
     */
    private final int touchSlop;
    private float downX;
    /**
     * dragging is set once the finger passes the slop. longPressed is set when the delayed check
     * ran and the long click was handled.
     */
    private boolean dragging;
    private boolean longPressed;
    /**
     * Posted on ACTION_DOWN with the system long-press timeout. It is removed when a drag starts,
     * the finger lifts or the gesture is cancelled.
     */
    private final Runnable longPressCheck = new Runnable() {
        @Override
        public void run() {
            // If no long-click listener consumes the click, longPressed stays false, so lifting
            // the finger still jumps to the tapped point.
            longPressed = performLongClick();
        }
    };

    public Slider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public Slider(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Binds the slider to a parameter: range and snapping come from the layout definition, the
     * skin from the processor type, and the starting value from the parameter's default.
     */
    public void init(Param param, ParamLayoutDefs paramLayoutDef, ProcessorType processorType) {
        this.param = param;
        this.paramLayoutDef = paramLayoutDef;
        // Must run before the drawables are loaded, because it sets the resource ids they come
        // from.
        initSliderColors(processorType);
        thumb = getResources().getDrawable(thumbResId);
        track = getResources().getDrawable(trackResId);
        trackPlain = getResources().getDrawable(trackPlainResId);

        minValue = paramLayoutDef.getControlMin();
        maxValue = paramLayoutDef.getControlMax();
        discrete = paramLayoutDef.isDiscrete();
        // snap uses discrete and the range, so they must be set before this line. The default
        // parameter value is converted to the control scale, then rounded if discrete and clamped.
        value = snap(ModelParamLayouts.ParamValueToControlValue(param.defaultValue, paramLayoutDef));

        // A new layout is needed because the measured height depends on the drawables just loaded.
        requestLayout();
        invalidate();
    }

    /**
     * Picks the thumb and track drawables for a processor type. This base uses the general skin
     * for every type.
     */
    protected void initSliderColors(ProcessorType type) {
        this.type = type;
        thumbResId = R.drawable.slider_thumb_general;
        trackResId = R.drawable.slider_track_general;
        trackPlainResId = R.drawable.slider_track2_general;
    }

    public float getValue() {
        return value;
    }

    /**
     * Sets the control value as if the user had moved the slider there: the listener is told.
     */
    public void setValue(double controlValue) {
        value = snap(controlValue);
        invalidate();
        notifyValueChanged();
    }

    /**
     * Shows a control value without telling the listener, e.g. a value read from the amp.
     */
    public void setupUIWithValue(double controlValue) {
        value = snap(controlValue);
        invalidate();
    }

    public ParamLayoutDefs getParamLayoutDef() {
        return paramLayoutDef;
    }

    public Param getParam() {
        return param;
    }

    public void setValueChangeListener(ValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    /**
     * Clamps to the range; discrete sliders also round, so 2.6 on a 0..4 slider gives 3.
     */
    private float snap(double controlValue) {
        // Rounding happens before clamping. On 0..4, -0.4 rounds to 0, while 5.2 rounds to 5 and
        // is then clamped to 4.
        double v = discrete ? Math.round(controlValue) : controlValue;
        return (float) Math.max(minValue, Math.min(maxValue, v));
    }

    private void notifyValueChanged() {
        if (valueChangeListener != null) {
            valueChangeListener.onValueChanged(value);
        }
    }

    private int thumbWidth() {
        return thumb != null ? thumb.getIntrinsicWidth() : 0;
    }

    /**
     * Both track ends are inset by half the thumb width, so a thumb centred on either end stays
     * inside the padding.
     */
    private int trackLeft() {
        return getPaddingLeft() + thumbWidth() / 2;
    }

    private int trackRight() {
        return getWidth() - getPaddingRight() - thumbWidth() / 2;
    }

    private float thumbX() {
        // Position along the track as a 0..1 fraction; an empty range puts the thumb at the left
        // end. For example, range 0..10, value 2.5 and a track from 20 to 220 give x = 70.
        float fraction = maxValue > minValue ? (value - minValue) / (maxValue - minValue) : 0f;
        return trackLeft() + fraction * (trackRight() - trackLeft());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits the taller of the thumb and the plain track, plus padding. Before init
        // it is padding only.
        int contentHeight = 0;
        if (thumb != null) {
            contentHeight = Math.max(thumb.getIntrinsicHeight(), trackPlain.getIntrinsicHeight());
        }
        // The width takes whatever the parent offers, because the track stretches to fit.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (thumb == null) {
            return;
        }
        // Vertical centre of the content area, shared by the track and the thumb.
        int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        int trackHalf = trackPlain.getIntrinsicHeight() / 2;
        int x = Math.round(thumbX());

        // The plain track spans the whole range, the coloured track runs up to the thumb.
        trackPlain.setBounds(trackLeft(), centerY - trackHalf, trackRight(), centerY + trackHalf);
        trackPlain.draw(canvas);
        // The coloured track ends at the same rounded x that centres the thumb.
        track.setBounds(trackLeft(), centerY - trackHalf, x, centerY + trackHalf);
        track.draw(canvas);

        int thumbHalfW = thumb.getIntrinsicWidth() / 2;
        int thumbHalfH = thumb.getIntrinsicHeight() / 2;
        thumb.setBounds(x - thumbHalfW, centerY - thumbHalfH, x + thumbHalfW, centerY + thumbHalfH);
        thumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled or before init lets the parent handle the gesture.
        if (!isEnabled() || paramLayoutDef == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragging = false;
                longPressed = false;
                // The long-press timer starts at touch-down.
                postDelayed(longPressCheck, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only once horizontal travel exceeds the slop and no long press has
                // fired; vertical movement alone never starts one.
                if (!dragging && !longPressed && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    removeCallbacks(longPressCheck);
                    // From here on a scrolling parent must not take the gesture away.
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    // Each move sets the value from the finger's x, and moveTo reports only real
                    // changes.
                    moveTo(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressCheck);
                // A short tap jumps to the tapped point; a long press leaves the value alone.
                if (!longPressed) {
                    // A drag that ends also lands here, so the value is set once more at the final
                    // x; moveTo skips it when nothing changed.
                    moveTo(event.getX());
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressCheck);
                // A cancelled gesture keeps whatever value the drag reached.
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void moveTo(float x) {
        int left = trackLeft();
        int right = trackRight();
        // Maps x to a clamped fraction of the track, then into the control range. For example,
        // track 20..220 and x = 120 give 0.5, so a 0..4 slider gets 2.
        float fraction = right > left ? (x - left) / (right - left) : 0f;
        fraction = Math.max(0f, Math.min(1f, fraction));
        float newValue = snap(minValue + fraction * (maxValue - minValue));
        // When the snapped value is unchanged, as is common on discrete sliders, the slider
        // neither redraws nor notifies.
        if (newValue != value) {
            value = newValue;
            invalidate();
            notifyValueChanged();
        }
    }

    /**
     * Receives the control value, not the parameter value.
     */
    public interface ValueChangeListener {
        void onValueChanged(float v);
    }
}

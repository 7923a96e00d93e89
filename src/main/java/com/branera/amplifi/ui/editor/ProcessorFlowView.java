/*
 * Wraps the block flow with a full-size progress overlay, which the flow itself switches on and
 * off through its ProgressBarInterface. The overlay starts hidden, and callers reach the flow
 * through getFlowView.
 */
package com.branera.amplifi.ui.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.branera.amplifi.ui.custom.CustomProgressView;
import com.branera.amplifi.ui.editor.flow.FlowView;

/**
 * Holds the FlowView of processor blocks plus a progress overlay. A block move runs in the
 * background, and the overlay covers the flow until the amp has answered.
 */
public class ProcessorFlowView extends FrameLayout {

    private FlowView flowView;
    private CustomProgressView progressView;

    public ProcessorFlowView(Context context) {
        super(context);
        init(context);
    }

    public ProcessorFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProcessorFlowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        flowView = new FlowView(context);
        // Added first so it is drawn beneath the overlay, because FrameLayout draws its children
        // in order.
        addView(flowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        progressView = new CustomProgressView(context);
        progressView.setVisibility(View.GONE);
        // MATCH_PARENT in both directions lets the overlay cover the whole flow when it is
        // visible.
        addView(progressView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The flow decides when the overlay shows; this class only toggles its visibility.
        flowView.setProgressBarInterface(new FlowView.ProgressBarInterface() {
            @Override
            public void showProgressBar() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void hideProgressBar() {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    public FlowView getFlowView() {
        return flowView;
    }
}

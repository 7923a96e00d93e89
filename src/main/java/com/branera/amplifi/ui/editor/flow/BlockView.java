/*
 * Shows one processor as a block in a flow view: an image, a name and an optional foot-switch
 * badge, plus a bracket on the left or right edge when dropSide is set. initializeWithProcessor
 * binds a ProcessorViewDescription, and reinitialize or refreshFootSwitchBadge later update the
 * image, label and badge. The badge background comes from FootSwitchState and its text from the
 * description's FootSwitchView slot. The badge is only ever made visible for types that allow
 * foot-switch assignment. Equality and hashing use the processor name id alone, so two blocks for
 * the same processor compare equal.
 */
package com.branera.amplifi.ui.editor.flow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.branera.amplifi.R;
import com.branera.amplifi.ui.editor.FootSwitchState;
import com.branera.amplifi.ui.editor.FootSwitchView;
import com.branera.amplifi.ui.editor.processor.ProcessorType;
import com.branera.amplifi.ui.editor.processor.ProcessorViewDescription;

public class BlockView extends RelativeLayout {

    private final ImageView processorImageView;
    private final TextView processorNameTextView;
    private final TextView footBadgeTextView;
    private final LinearLayout footBadgeGroup;
    /**
     * A value of -1 draws a bracket on the left edge, 1 draws one on the right, and any other
     * value draws none. It is read on each dispatchDraw, so a change shows only after an
     * invalidate.
     */
    public int dropSide;
    private Paint paint = new Paint();
    /**
     * Held here instead of in the View state, and returned by isEnabled.
     */
    private boolean enabled;
    private ProcessorViewDescription processorViewDescription;

    public BlockView(Context context) {
        super(context);

        // The child views must be inflated before the lookups below, which would otherwise find
        // nothing.
        inflate(context, R.layout.block, this);

        processorImageView = (ImageView) findViewById(R.id.iv_processor_image);
        processorNameTextView = (TextView) findViewById(R.id.tv_processor_name);
        footBadgeTextView = (TextView) findViewById(R.id.tv_foot_badge);

        footBadgeGroup = (LinearLayout) findViewById(R.id.ll_foot_badge);
        // The badge starts hidden and is shown only through setFootBadgeGroupVisibility.
        footBadgeGroup.setVisibility(View.GONE);

        paint.setColor(Color.WHITE);

        paint.setTextSize(getContext().getResources().getDimension(R.dimen.flow_text_size));
    }

    /**
     * The description must not be null, since its type and enabled flag are read at once. It is
     * stored first because setFootBadgeGroupVisibility checks getType, which reads it.
     */
    public void initializeWithProcessor(final ProcessorViewDescription processorViewDescription) {
        this.processorViewDescription = processorViewDescription;

        initializeWithType(this.processorViewDescription.getProcessorType());
        setEnabled(this.processorViewDescription.isProcessorEnabled());
        setFootBadgeGroupVisibility(false);
    }

    private void initializeWithType(final ProcessorType processorType) {
        if (processorType != null) {
            // FX types swap the block background. For other types the background is not changed
            // here.
            if (processorType.isFx()) {
                ((ImageView) findViewById(R.id.blockBg)).setImageResource(R.drawable.fx_block_selector);
            }

            processorImageView.setImageResource(processorType.getFlowViewDrawableId());

            // Both amp types share the fixed label Amp/Cab instead of the type's own label.
            if (processorType == ProcessorType.AMP || processorType == ProcessorType.AMP_HD) {
                processorNameTextView.setText("Amp/Cab");
            } else {
                processorNameTextView.setText(processorType.getLabel());
            }
        } else {
            // A null type is logged with the processor name id, if known, and the block falls back
            // to the AMP label. The image is left unchanged.
            Crashlytics.log("Didn't get type for: " + (processorViewDescription != null ? processorViewDescription.getProcessorNameId() : "null"));

            processorNameTextView.setText(ProcessorType.AMP.getLabel());
        }
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // Children are drawn first so the bracket lines sit on top of them.
        super.dispatchDraw(canvas);
        paint.setColor(Color.WHITE);

        final float strokeWidth = getContext().getResources().getDimension(R.dimen.thickness);
        final float edgeSize = getContext().getResources().getDimension(R.dimen.serif);
        // Half the stroke width keeps each line inside the view, because a stroke is centred on
        // its path. With a stroke of 4 the lines run 2 in from the edge, and the serifs extend
        // edgeSize inward along the top and bottom.
        final float offset = strokeWidth / 2;

        paint.setStrokeWidth(strokeWidth);

        if (dropSide == -1) {
            canvas.drawLine(offset, offset, offset, getMeasuredHeight() - offset, paint);
            canvas.drawLine(offset, offset, edgeSize, offset, paint);
            canvas.drawLine(offset, getMeasuredHeight() - offset, edgeSize, getMeasuredHeight() - offset, paint);
        }

        if (dropSide == 1) {
            canvas.drawLine(getWidth() - offset, offset, getWidth() - offset, getMeasuredHeight() - offset, paint);
            canvas.drawLine(getWidth() - offset, offset, getWidth() - offset - edgeSize, offset, paint);
            canvas.drawLine(getWidth() - offset, getMeasuredHeight() - offset,
                    getWidth() - offset - edgeSize, getMeasuredHeight() - offset, paint);
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        // Disabled blocks are drawn at half opacity, and the badge group follows the same enabled
        // state.
        setAlpha(enabled ? 1f : 0.5f);
        footBadgeGroup.setEnabled(enabled);
        invalidate();
    }

    @Override
    public void setSelected(final boolean selected) {
        // Selection is shown as a bold processor name.
        processorNameTextView.setTypeface(Typeface.create(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL));
        super.setSelected(selected);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public ProcessorType getType() {
        return this.processorViewDescription != null ? this.processorViewDescription.getProcessorType() : null;
    }

    public String getProcessorNameId() {
        return this.processorViewDescription != null ? this.processorViewDescription.getProcessorNameId() : null;
    }

    public ProcessorViewDescription getProcessorViewDescription() {
        return this.processorViewDescription;
    }

    /**
     * Updates the image, label and badge for a new type. The stored description is not replaced,
     * so the badge still comes from it.
     */
    public void reinitialize(final ProcessorType processorType, final boolean hasFootPedal, final boolean isFirebirdFootPedal) {
        initializeWithType(processorType);
        refreshFootSwitchBadge(hasFootPedal, isFirebirdFootPedal);
        invalidate();
    }

    public void refreshFootSwitchBadge(final boolean hasFootPedal, final boolean isFirebirdFootPedal) {
        // Needs a bound description. A null slot from it hides the badge.
        final FootSwitchView.FootSwitchSlots footSwitchSlot = processorViewDescription.getSlotForFSGroup();
        showFootSwitchButton(footSwitchSlot, hasFootPedal, isFirebirdFootPedal);
    }

    private void showFootSwitchButton(final FootSwitchView.FootSwitchSlots footSwitchSlot, final boolean hasFootPedal, final boolean isFirebirdFootPedal) {
        if (footSwitchSlot != null) {
            FootSwitchState footSwitchState = FootSwitchState.getFootSwitchStateForProcessorViewDefinition(processorViewDescription);
            footBadgeTextView.setBackgroundResource(footSwitchState.getFlowBadgeIcon());

            // With a foot pedal the badge shows the slot's MKII name, otherwise its view number,
            // so FS1 becomes F1 or 1. Every slot's values fit the two-character limit of
            // setBadgeChar.
            if (hasFootPedal) {
                setBadgeChar(footSwitchSlot.getMKIIName());
            } else {
                setBadgeChar(footSwitchSlot.getViewNumberAsString());
            }

            // The badge is hidden only for a Firebird pedal setup without a foot pedal.
            if (isFirebirdFootPedal && !hasFootPedal) {
                setFootBadgeGroupVisibility(false);
            } else {
                setFootBadgeGroupVisibility(true);
            }
        } else {
            setFootBadgeGroupVisibility(false);
        }
    }

    public void setFootBadgeGroupVisibility(final boolean value) {
        // For a null type, or one that cannot take a foot switch, the call does nothing. The badge
        // then keeps its current state, which is GONE from construction unless changed.
        if (this.getType() != null && this.getType().canAssignFootSwitch()) {
            if (value) {
                footBadgeGroup.setVisibility(VISIBLE);
            } else {
                footBadgeGroup.setVisibility(GONE);
            }
        }
    }

    public void setBadgeChar(final String value) {
        // Longer values throw IllegalArgumentException and leave the text unchanged.
        if (value.length() > 2) {
            throw new IllegalArgumentException("Badge can have only 2 characters!");
        }

        footBadgeTextView.setText(value);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final BlockView blockView = (BlockView) o;

        final String myProcessorNameId = this.getProcessorNameId();
        // Two blocks are equal when both name ids are equal or both are null.
        return !(myProcessorNameId != null ? !myProcessorNameId.equals(blockView.getProcessorNameId()) : blockView.getProcessorNameId() != null);
    }

    @Override
    public int hashCode() {
        final String nameId = this.getProcessorNameId();
        // Consistent with equals: every block with a null name id hashes to 0.
        return nameId != null ? nameId.hashCode() : 0;
    }
}

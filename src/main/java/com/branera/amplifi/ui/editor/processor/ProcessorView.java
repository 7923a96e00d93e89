/*
 * Builds the tile for one processor model: the processor layout is inflated into this frame, then
 * init binds the model's drawable, name and HD badge.
 */
package com.branera.amplifi.ui.editor.processor;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.branera.amplifi.R;
import com.branera.amplifi.helpers.ImageLoader;

public class ProcessorView extends FrameLayout {

    ImageLoader imageLoader;
    Context context;

    public ProcessorView(Context context, ProcessorModel processorModel, ImageLoader imageLoader) {
        super(context);
        // Inflation must come before init, which looks up the label and badge views by id.
        inflate(context, R.layout.processor, this);
        this.imageLoader = imageLoader;
        this.context = context;
        init(processorModel);
    }

    public void init(ProcessorModel processorModel) {
        imageLoader.load(this, processorModel.getResourceId(context));
        final TextView processorLabel = (TextView) findViewById(R.id.tv_processor_label);
        processorLabel.setText(processorModel.getName());

        final ImageView badge = (ImageView) findViewById(R.id.iv_hd_badge);
        if (processorModel.isHD()) {
            badge.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, keeps the badge's space, so the layout stays the same for HD
            // and non-HD models.
            badge.setVisibility(View.INVISIBLE);
        }
    }

}

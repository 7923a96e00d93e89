/*
 * Extends the slider loader by also reading whether the model and the tuning are controlled by the
 * Variax, once the basic slider state has been built.
 */
package com.branera.amplifi.loaders;

import android.content.Context;

import com.branera.amplifi.ui.editor.processor.ProcessorViewDescription;

public class VariaxInitSlidersLoader extends InitSlidersLoader {

    public VariaxInitSlidersLoader(Context context, String processorNameId, ProcessorViewDescription currentProcessorViewsDefinition) {
        super(context, processorNameId, currentProcessorViewsDefinition);
    }

    @Override
    public InitSlidersLoaderResult loadInBackground() {
        final InitSlidersLoaderResult initSlidersLoaderResult = getBasicSlidersParams();

        final boolean modelControlledByVariax = editorBuffer.getModelControlledByVariax();
        final boolean tuningControlledByVariax = editorBuffer.getTuningControlledByVariax();

        initSlidersLoaderResult.setModelControlledByVariax(modelControlledByVariax);
        initSlidersLoaderResult.setTuningControlledByVariax(tuningControlledByVariax);

        // Needed because this override bypasses the parent's loadInBackground, the only place that
        // assigns the cache; without it onStartLoading would reload every time.
        this.initSlidersLoaderResult = initSlidersLoaderResult;

        return initSlidersLoaderResult;
    }
}

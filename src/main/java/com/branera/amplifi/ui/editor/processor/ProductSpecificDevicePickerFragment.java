/*
 * Narrows the device picker to the processor models of one catalog for the current block. A
 * CatalogueName argument picks a catalog by name. Without it, the catalog is chosen by type, and
 * for several types by which catalog holds the currently selected model.
 */
package com.branera.amplifi.ui.editor.processor;

import com.branera.amplifi.device.FxReorderedEvent;
import com.branera.amplifi.ui.editor.catalog.Catalog;
import com.squareup.otto.Subscribe;

public class ProductSpecificDevicePickerFragment extends DevicePickerFragment {

    @Override
    protected void init() {
        // Looked up first because the search without a catalog name compares against it.
        processor = editorBuffer.getProcessorModel(currentProcessorViewDefinition.getProcessorNameId());
        String catalogName = getArguments().getString("CatalogueName");
        if(catalogName != null) {
            for(Catalog c : assetManager.getCatalogs(processorType)) {
                // Matching does not stop, so with duplicate names the last catalog wins; with no
                // match, processorModels keeps its prior value.
                if(c.getName().equals(catalogName)) {
                    processorModels = c.getProcessorModels();
                }
            }
        } else {
            /* For amp, HD amp, delay, HD delay, stomp, HD stomp, synth, and HD synth, we will show
             * only models from the catalog that contains the current processor.
             */
            if(processorType.equals(ProcessorType.AMP) ||
                    processorType.equals(ProcessorType.AMP_HD) ||
                    processorType.equals(ProcessorType.DELAY) ||
                    processorType.equals(ProcessorType.DELAY_HD) ||
                    processorType.equals(ProcessorType.STOMP) ||
                    processorType.equals(ProcessorType.STOMP_HD) ||
                    processorType.equals(ProcessorType.SYNTH) ||
                    processorType.equals(ProcessorType.SYNTH_HD)) {
                loop: for(Catalog c : assetManager.getCatalogs(processorType)) {
                    for(int i = 0; i < c.getProcessorModels().size(); i++) {
                        // equals compares ids, and the labelled break keeps the first catalog that
                        // contains the model.
                        if(c.getProcessorModels().get(i).equals(processor)) {
                            processorModels = c.getProcessorModels();
                            break loop;
                        }
                    }
                }
            } else {
                processorModels = assetManager.getCatalog(processorType).getProcessorModels();
            }
        }
    }

    @Override
    @Subscribe
    public void onFxReorderedEvent(FxReorderedEvent event) {
        // Redeclared with @Subscribe because Otto finds handlers only on the registered object's
        // own class; it just delegates.
        super.onFxReorderedEvent(event);
    }
}

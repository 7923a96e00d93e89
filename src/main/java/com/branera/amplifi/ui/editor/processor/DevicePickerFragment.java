/*
 * Lets the user pick a new model for one processor block from a grid. newInstance always builds
 * the product subclass, whose init() fills processor and processorModels; onCreateView then sets
 * the title, the catalog button and the grid from those fields. The block is looked up through the
 * parent EditorFragment by the name id in the arguments, and that id is rewritten when the fx
 * blocks are reordered, so a re-created picker still finds its block. Picking a model starts a
 * background write to the editor buffer and returns straight to the sliders.
 */
package com.branera.amplifi.ui.editor.processor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.branera.amplifi.R;
import com.branera.amplifi.device.AssetManager;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.FxReorderedEvent;
import com.branera.amplifi.helpers.ImageLoader;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.editor.EditorFragment;
import com.branera.amplifi.ui.editor.catalog.Catalog;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;

/**
 * Grid of the models a block can take. The product subclass chooses the models in init(); picking
 * one sets it as the block's model on the buffer and goes back to the block's sliders. For types
 * with several catalogs a button leads to the catalog list.
 */
public abstract class DevicePickerFragment extends RoboFragment {

    private static final String ARG_PROCESSOR_NAME_ID = "ProcessorNameId";
    private static final String ARG_PROCESSOR_TYPE = "ProcessorType";
    private static final String ARG_CATALOGUE_NAME = "CatalogueName";
    /**
     * Parameter id under which the buffer stores a block's model.
     */
    private static final String MODEL_PARAM_ID = "@model";

    @Inject
    protected EditorBuffer editorBuffer;

    @Inject
    protected AssetManager assetManager;

    @Inject
    private MainThreadBus bus;

    /** The block's current model. */
    protected ProcessorModel processor;
    protected ProcessorViewDescription currentProcessorViewDefinition;
    protected ProcessorType processorType;
    /** The models offered, set by init(). */
    protected List<ProcessorModel> processorModels = new ArrayList<ProcessorModel>();

    /**
     * One loader is shared by all grid cells for their images.
     */
    private final ImageLoader imageLoader = new ImageLoader();

    /**
     * @param processorNameId the block's processor name id, e.g. "fx2"
     * @param catalogueName   the catalog to show, or null for the one holding the current model
     */
    public static DevicePickerFragment newInstance(String processorNameId, ProcessorType processorType, String catalogueName) {
        Bundle args = new Bundle();
        args.putString(ARG_PROCESSOR_NAME_ID, processorNameId);
        args.putSerializable(ARG_PROCESSOR_TYPE, processorType);
        args.putString(ARG_CATALOGUE_NAME, catalogueName);
        DevicePickerFragment fragment = new ProductSpecificDevicePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets processor and processorModels from the arguments and the buffer.
     */
    protected abstract void init();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_picker_fragment, container, false);

        processorType = (ProcessorType) getArguments().getSerializable(ARG_PROCESSOR_TYPE);
        // The definition is looked up by name id each time the view is made, so a stale id in the
        // arguments gives null.
        currentProcessorViewDefinition = getEditorFragment().getProcessorViewDefinition(
                getArguments().getString(ARG_PROCESSOR_NAME_ID));
        if (currentProcessorViewDefinition == null) {
            // Restored before the editor has read the preset; the editor opens a fresh picker
            // once it has.
            return view;
        }
        // init() must run before getTitle, which matches processorModels against the catalogs'
        // lists by identity.
        init();

        ((TextView) view.findViewById(R.id.tv_picker_title)).setText(getTitle());

        Catalog[] catalogs = assetManager.getCatalogs(processorType);
        Button catalogsButton = (Button) view.findViewById(R.id.bt_catalogs);
        // The button is shown only when there is more than one catalog; with one or none it is
        // left as the layout has it.
        if (catalogs != null && catalogs.length > 1) {
            catalogsButton.setVisibility(View.VISIBLE);
            catalogsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the name id at tap time, so a reorder after the view was made is
                    // followed. A block without a model passes an empty title.
                    getEditorFragment().initCatalogFragment(currentProcessorViewDefinition.getProcessorNameId(),
                            processorType, processor != null ? processor.getName() : "");
                }
            });
        }

        GridView gridView = (GridView) view.findViewById(R.id.gv_processor_models);
        gridView.setAdapter(new ProcessorModelsAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Grid positions map one to one onto processorModels.
                onModelChosen(processorModels.get(position));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    /**
     * The fx blocks were renamed; the arguments follow the block, so a re-created picker finds
     * it again.
     */
    public void onFxReorderedEvent(FxReorderedEvent event) {
        // Without a definition (the early-return case in onCreateView) there is nothing to follow.
        if (currentProcessorViewDefinition != null) {
            // The description object holds the block's current name id; copying it keeps the
            // arguments in step.
            getArguments().putString(ARG_PROCESSOR_NAME_ID, currentProcessorViewDefinition.getProcessorNameId());
        }
    }

    /**
     * A different model is written to the buffer (and so to the amp); the current one is left
     * alone. Either way the block's sliders are shown again.
     */
    void onModelChosen(ProcessorModel model) {
        String processorNameId = currentProcessorViewDefinition.getProcessorNameId();
        // Choosing the model already set skips the write, so only a real change reaches the
        // buffer. A block with no current model writes any choice.
        if (!model.equals(processor)) {
            editorBuffer.setProcessorParamValueAsync(processorNameId, MODEL_PARAM_ID, model.getSymbolicID());
        }
        // Runs right after the background write starts, without waiting for it; the slider screen
        // gets the chosen model's type.
        getEditorFragment().initSlidersFragment(processorNameId, model.getType());
    }

    /**
     * The name of the catalog whose models are shown, else the type's class label.
     */
    private String getTitle() {
        Catalog[] catalogs = assetManager.getCatalogs(processorType);
        if (catalogs != null) {
            for (Catalog catalog : catalogs) {
                // This compares identity, not equality. When init() uses a catalog's own list,
                // that catalog's name becomes the title; a copied or filtered list falls through.
                if (catalog.getProcessorModels() == processorModels) {
                    return catalog.getName();
                }
            }
        }
        // Uses the type's class label, or its plain label when there is no class label.
        return processorType.getClassLabel() != null ? processorType.getClassLabel() : processorType.getLabel();
    }

    private EditorFragment getEditorFragment() {
        // This fragment must be a child of EditorFragment, because all navigation goes through it.
        return (EditorFragment) getParentFragment();
    }

    /**
     * Grid adapter over processorModels; it reads the list live, so it shows whatever init() left
     * there.
     */
    private class ProcessorModelsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return processorModels.size();
        }

        @Override
        public ProcessorModel getItem(int position) {
            return processorModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the model's own id, so grid ids stay tied to models rather than to positions.
            return processorModels.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProcessorModel model = getItem(position);
            ProcessorView processorView;
            // A recycled cell is pointed at the new model instead of being built again. Its
            // background is set on every call, so a recycled cell loses a stale highlight.
            if (convertView instanceof ProcessorView) {
                processorView = (ProcessorView) convertView;
                processorView.init(model);
            } else {
                processorView = new ProcessorView(getActivity(), model, imageLoader);
            }
            // The block's current model is marked.
            processorView.setBackgroundResource(model.equals(processor) ? R.color.editor_current_model
                    : android.R.color.transparent);
            return processorView;
        }
    }
}

/*
 * Runs the editor screen. It loads the current preset's processor layout through EditorLoader,
 * rebuilds the flow of processor blocks, and shows one child panel (sliders, device picker or
 * catalog) for a block in a container. Bus events received between onResume and onPause update
 * block models, enabled flags, foot-switch badges and effect order in place, or restart the loader
 * when the whole preset changes. The open panel and selected block are saved in
 * onSaveInstanceState and read in onCreate, so the first load after recreation reopens the same
 * panel, while later loads reset to the amp block. A second loader saves the tone to hardware and
 * reports the result with a Crouton message.
 */
package com.branera.amplifi.ui.editor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Inject;
import com.branera.amplifi.R;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.credentials.UserData;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.FxReorderedEvent;
import com.branera.amplifi.device.VariaxChangeEvent;
import com.branera.amplifi.device.events.DevicePresetChangeEvent;
import com.branera.amplifi.device.events.FootPedalChangeEvent;
import com.branera.amplifi.device.interfaces.PresetChangeListener;
import com.branera.amplifi.device.models.ConnectedLine6Device;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.loaders.EditorLoader;
import com.branera.amplifi.loaders.SaveFillMetaData;
import com.branera.amplifi.loaders.SaveToHardwareLoader;
import com.branera.amplifi.music.MusicManager;
import com.branera.amplifi.ui.MainActivity;
import com.branera.amplifi.ui.base.AnalyticsRoboFragment;
import com.branera.amplifi.ui.drawer.DrawerActivityInterface;
import com.branera.amplifi.ui.editor.catalog.CatalogFragment;
import com.branera.amplifi.ui.editor.events.PresetChangedEvent;
import com.branera.amplifi.ui.editor.events.PresetParameterChangeEvent;
import com.branera.amplifi.ui.editor.flow.BlockView;
import com.branera.amplifi.ui.editor.flow.FlowView;
import com.branera.amplifi.ui.editor.processor.DevicePickerFragment;
import com.branera.amplifi.ui.editor.processor.ProcessorModel;
import com.branera.amplifi.ui.editor.processor.ProcessorType;
import com.branera.amplifi.ui.editor.processor.ProcessorViewDescription;
import com.branera.amplifi.ui.editor.slider.SlidersFragment;
import com.branera.amplifi.ui.editor.slider.VariaxSlidersFragment;
import com.branera.amplifi.ui.music.NowPlayingFragmentEx;
import com.branera.amplifi.ui.player.NowPlayingFragment;
import com.branera.amplifi.ui.saveinfo.SaveInfoFragment;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Fulfils PresetChangeListener through onPresetChanged, which is also a bus subscriber, so a
 * preset change can arrive by either path.
 */
public class EditorFragment extends AnalyticsRoboFragment implements PresetChangeListener {

    /**
     * Keys for the saved instance state, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String EXTRA_PROCESSOR_TYPE = "PROCESSOR_TYPE";
    private static final String EXTRA_PROCESSOR_NAME = "PROCESSOR_NAME";
    private static final String EXTRA_PICKER_OPEN = "PICKER_OPEN";
    private static final String EXTRA_SELECTED = "SELECTED";
    private static final String EXTRA_CATALOGUE_NAME = "CATALOGUE_NAME";
    /**
     * Argument key, not saved state: it carries the hardware preset index from the menu to the
     * save loader's onCreateLoader.
     */
    private static final String ARGS_HW_PRESET_INDEX = "hwPresetIndex";
    public static final String TAG = EditorFragment.class.getSimpleName();
    /**
     * Processor name ids: the cab id is used when a CAB panel is restored, and the amp id is the
     * default selection.
     */
    public static final String CAB_PROCESSOR_NAME_ID = "cab";
    public static final String AMP_PROCESSOR_NAME_ID = "amp";
    @Inject
    private EditorBuffer editorBuffer;

    @Inject
    private MainThreadBus bus;

    @Inject
    private MusicManager musicManager;

    private ProcessorFlowView processorFlowView;
    private DrawerActivityInterface drawerActivityInterface;
    private MenuItem saveToHwItem;
    /**
     * Replaced on every finished editor load; stays null until the first load, so lookups before
     * then return null.
     */
    private LinkedList<ProcessorViewDescription> currentProcessorViewsDefinitions;
    /**
     * False until the first editor load finishes; that load restores the saved panel, and every
     * later load resets to the amp block instead.
     */
    private boolean initialized;
    private String selectedProcessorNameId;
    /**
     * Simple class name of the child panel last opened, compared against class names on the first
     * load after recreation.
     */
    private String openedFragmentName = null;
    private ProcessorType openedProcessorType;
    private String openedProcessorName;
    private String openedCatalogueName;
    private SlidersFragment slidersFragment = null;

    /**
     * Title of the loaded preset; empty until the editor loader delivers, so an early menu
     * creation sets an empty title.
     */
    private String newPresetMetaName = "";
    private View progressBarView;
    /**
     * Gates the bus handlers and the saving of the selected block; false while a load is pending,
     * true only after the flow and panel are rebuilt.
     */
    private boolean isEditorViewInitialized;
    /**
     * Song id read once in onCreate and handed to the save-info screen.
     */
    private long editedToneSongDbId;


    /**
     * Starts with an empty arguments Bundle instead of none.
     */
    public EditorFragment() {
        setArguments(new Bundle());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // DrawerActivityInterface.
        drawerActivityInterface = (DrawerActivityInterface) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cleared before loading so bus events that arrive before the load finishes are ignored.
        isEditorViewInitialized = false;

        // We want to always reinit editor view on the start of the Fragment
        getLoaderManager().initLoader(EditorLoader.ID, null, updateEditorUILoaderCallback);
        // With null arguments and no existing loader, onCreateLoader builds the
        // SaveToHardwareLoader without a preset index; an existing save loader keeps its arguments
        // and is reattached after recreation.
        getLoaderManager().initLoader(SaveToHardwareLoader.ID, null, saveToHardwareLoaderCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection is saved only after a completed load; otherwise the next onCreate falls
        // back to the amp id.
        if (isEditorViewInitialized && getSelectedBlock() != null) {
            outState.putString(EXTRA_SELECTED, getSelectedBlock().getProcessorNameId());
        }
        outState.putString(EXTRA_PICKER_OPEN, openedFragmentName);
        // Stored only when set, so onCreate's null check leaves the field null on restore.
        if (openedProcessorType != null) {
            outState.putSerializable(EXTRA_PROCESSOR_TYPE, openedProcessorType);
        }
        outState.putString(EXTRA_PROCESSOR_NAME, openedProcessorName);
        outState.putString(EXTRA_CATALOGUE_NAME, openedCatalogueName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initialized = false;
        // Default selection, overwritten by the saved value when the fragment is recreated.
        selectedProcessorNameId = AMP_PROCESSOR_NAME_ID;
        if (savedInstanceState != null) {
            selectedProcessorNameId = savedInstanceState.getString(EXTRA_SELECTED, AMP_PROCESSOR_NAME_ID);
            openedFragmentName = savedInstanceState.getString(EXTRA_PICKER_OPEN, null);
            Serializable processorType = savedInstanceState.getSerializable(EXTRA_PROCESSOR_TYPE);
            if (processorType != null) {
                openedProcessorType = (ProcessorType) processorType;
            }
            openedCatalogueName = savedInstanceState.getString(EXTRA_CATALOGUE_NAME, null);
            openedProcessorName = savedInstanceState.getString(EXTRA_PROCESSOR_NAME, null);
        }
        // Read at creation, so the save screen always refers to the song that was playing when the
        // editor opened.
        editedToneSongDbId = musicManager.getCurrentPlayedSongDbId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The progress bar starts hidden; both loaders show it in onCreateLoader and hide it when
        // they deliver.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.editor_fragment, container, false);
        progressBarView = view.findViewById(R.id.customProgressView);
        progressBarView.setVisibility(View.GONE);
        processorFlowView = (ProcessorFlowView) view.findViewById(R.id.flow1);
        // Tapping a block replaces the child panel with the sliders for that block.
        processorFlowView.getFlowView().setOnBlockSelected(new FlowView.OnBlockSelected() {
            @Override
            public void onBlockSelected(BlockView blockView) {
                initSlidersFragment(blockView.getProcessorNameId(), blockView.getType());
            }
        });
        processorFlowView.getFlowView().setEditorBuffer(editorBuffer);

        // Hides a soft keyboard left open by the previous screen; with no focused view there is no
        // window token and nothing to hide.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so the bus handlers never run while the
        // fragment is paused.
        bus.register(this);

        // Always sync UI in onResume
        if (editorBuffer.hasConnectedSppAndIsOnline()) {
            // restartLoader discards any existing EditorLoader instead of reusing its result, so
            // each resume rebuilds the flow from the buffer's current state.
            getLoaderManager().restartLoader(EditorLoader.ID, null, updateEditorUILoaderCallback);
        }
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Editor";
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Treated as handled by default; only the save-to-hardware item and unknown items take the
        // parent's return value.
        boolean isActionHandled = true;

        if (item.getItemId() == R.id.mi_save) {
            Fragment fragment = SaveInfoFragment.newInstance(editedToneSongDbId);
            drawerActivityInterface.changeFragment(fragment, false);
        } else if (item.getItemId() == R.id.mi_save_to_hw_offline) {
            Bundle args = new Bundle();
            // The index travels as a long; onCreateLoader narrows it to int.
            args.putLong(ARGS_HW_PRESET_INDEX, editorBuffer.getHardwareLoadedPresetIndex());
            // restartLoader starts a fresh save with these arguments even if an earlier save
            // loader still exists.
            getLoaderManager().restartLoader(SaveToHardwareLoader.ID, args, saveToHardwareLoaderCallback);
            isActionHandled = super.onOptionsItemSelected(item);
        } else if (item.getItemId() == R.id.play) {
            // Added under NowPlayingFragment.TAG, the same name onCreateOptionsMenu looks for in
            // the back stack to hide the play item.
            drawerActivityInterface.addFragment(NowPlayingFragmentEx.newInstance(), true, NowPlayingFragment.TAG);
        } else {
            isActionHandled = super.onOptionsItemSelected(item);
        }

        return isActionHandled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With the drawer open no editor items are inflated, and saveToHwItem keeps whatever item
        // it held before.
        if (!drawerActivityInterface.isDrawerOpen()) {
            inflater.inflate(R.menu.editor, menu);

            // Hides the play item when a Now Playing entry is already on the back stack, so it
            // cannot be added twice.
            for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
                if (NowPlayingFragment.TAG.equals(getFragmentManager().getBackStackEntryAt(i).getName())) {
                    menu.findItem(R.id.play).setVisible(false);
                    break;
                }
            }
        /* Save is allowed only if not Guest user */
            UserData userData = AccountManager.getUserData(getActivity());
            // Kept so refreshActionMenu and setSaveToHardwareVisibility can toggle the item after
            // the menu is built.
            saveToHwItem = menu.findItem(R.id.mi_save_to_hw_offline);

            /* If Guest logged in - disable save and hide play */
            if (userData != null && userData.isAnonymous()) {
                MenuItem saveInfoItem = menu.findItem(R.id.mi_save);
                saveInfoItem.setEnabled(false);
                saveInfoItem.setIcon(R.drawable.ic_save_info_off);

                MenuItem playItem = menu.findItem(R.id.play);
                playItem.setVisible(false);
                // Only anonymous users get the save-to-hardware visibility recomputed here; for
                // others the item keeps its inflated visibility until a later refresh hides it.
                refreshActionMenu();
            }

            // Empty until the first editor load delivers; onLoadFinished sets the title again once
            // it is known.
            drawerActivityInterface.setTitle(newPresetMetaName);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void selectProcessor(String processorNameId) {
        // Returns null when the id is not in the current flow; then nothing is selected and
        // nothing is logged.
        BlockView block = processorFlowView.getFlowView().getBlockByProcessorId(processorNameId);
        if (block != null) {
            processorFlowView.getFlowView().setSelectedBlock(block, false);
            Crashlytics.log("EditorFragment; selected processor: " + block.getProcessorNameId());
        }
    }

    /**
     * A null catalogue name makes the picker open by processor type alone.
     */
    public void initDevicePickerFragmentByProcessorType(String processorNameId, ProcessorType processorType) {
        initDevicePickerFragmentByCatalogue(processorNameId, processorType, null);
    }

    public void initDevicePickerFragmentByCatalogue(String processorNameId, ProcessorType processorType,
            String catalogueName) {
        DevicePickerFragment devicePickerFragment = DevicePickerFragment.newInstance(processorNameId, processorType,
                catalogueName);
        setFragment(devicePickerFragment);
        // Recorded so onSaveInstanceState can save which panel is open and the first load after
        // recreation can reopen it.
        openedFragmentName = DevicePickerFragment.class.getSimpleName();
        openedProcessorType = processorType;
        openedCatalogueName = catalogueName;
    }

    public void initSlidersFragment(String processorNameId, ProcessorType type) {
        // Variax blocks get the Variax subclass, but both are recorded under SlidersFragment's
        // name, so the restore logic treats them the same.
        if (type == ProcessorType.VARIAX) {
            // Also kept in slidersFragment for foot-pedal updates; opening a picker or catalog
            // does not clear this reference.
            slidersFragment = VariaxSlidersFragment.newInstance(processorNameId);
        } else {
            slidersFragment = SlidersFragment.newInstance(processorNameId);
        }
        setFragment(slidersFragment);
        openedFragmentName = SlidersFragment.class.getSimpleName();
        openedProcessorType = type;
    }

    public void initCatalogFragment(String processorNameId, ProcessorType type, String processorName) {
        CatalogFragment catalogFragment = CatalogFragment.newInstance(processorNameId, processorName, type);
        setFragment(catalogFragment);
        openedFragmentName = CatalogFragment.class.getSimpleName();
        openedProcessorType = type;
        openedProcessorName = processorName;
    }

    private void setFragment(Fragment fragment) {
        // Skipped while the activity finishes; commitAllowingStateLoss lets a load that finishes
        // after state was saved still swap the panel without an IllegalStateException, at the cost
        // of that change possibly not being restored.
        if (!getActivity().isFinishing()) {
            getChildFragmentManager().beginTransaction().replace(R.id.fl_editor_container, fragment)
                    .commitAllowingStateLoss();
        }
    }

    private LoaderManager.LoaderCallbacks<EditorLoader.EditorLoaderResult> updateEditorUILoaderCallback = new LoaderManager.LoaderCallbacks<EditorLoader.EditorLoaderResult>() {
        @Override
        public Loader<EditorLoader.EditorLoaderResult> onCreateLoader(int i, Bundle bundle) {
            // Shown whenever a new EditorLoader is created and hidden at the end of
            // onLoadFinished.
            progressBarView.setVisibility(View.VISIBLE);
            return new EditorLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<EditorLoader.EditorLoaderResult> editorLoaderResultLoader,
                EditorLoader.EditorLoaderResult result) {
            // Results delivered after the fragment is detached are dropped, since the views and
            // activity below are needed.
            if (isAdded()) {
                int loaderId = editorLoaderResultLoader.getId();
                // Destroyed once consumed, so a later initLoader, as in onActivityCreated after
                // recreation, builds a new loader instead of redelivering this result.
                getLoaderManager().destroyLoader(loaderId);
                newPresetMetaName = result.getNewPresetMetaName();
                currentProcessorViewsDefinitions = result.getProcessorsViewsDescriptions();
                Map<String, FootSwitchView.FootSwitchSlots> footSwitches = result.getFootSwitchesProcessorNameIds();

                // Rebuilds every block and its foot-switch slots from the new descriptions,
                // discarding the previous flow.
                processorFlowView.getFlowView().reinit(result.getProcessorsViewsDescriptions(), footSwitches);

                // Every load after the first, whether from a preset change or from onResume, lands
                // here and resets the panel to the amp block's sliders.
                if (initialized) {
                    // Editor preset was changed
                    selectProcessor(EditorFragment.AMP_PROCESSOR_NAME_ID);
                    BlockView amp = getSelectedBlock();
                    if (amp != null) {
                        initSlidersFragment(amp.getProcessorNameId(), amp.getType());
                    } else {
                        Log.e(TAG, "Couldn't find AMP processor in FlowView");
                    }
                } else {
                    // Editor has started and is not yet initialized
                    initialized = true;
                    // First load: restores the block selected before recreation, which defaults to
                    // the amp id.
                    selectProcessor(selectedProcessorNameId);

                    String slidersProcessorNameId;

                    // A restored CAB type opens the panel for the cab id whatever block is
                    // selected; for example, selected "amp" with type CAB opens the cab panel.
                    if (openedProcessorType == ProcessorType.CAB) {
                        slidersProcessorNameId = CAB_PROCESSOR_NAME_ID;
                    } else {
                        slidersProcessorNameId = selectedProcessorNameId;
                    }

                    // Matches the saved simple class name; a null or unknown name falls through to
                    // the sliders panel.
                    if (DevicePickerFragment.class.getSimpleName().equals(openedFragmentName)) {
                        /** Open DevicePickerFragment from before device rotation */
                        initDevicePickerFragmentByCatalogue(slidersProcessorNameId, openedProcessorType,
                                openedCatalogueName);

                    } else if (CatalogFragment.class.getSimpleName().equals(openedFragmentName)) {
                        /** Open CatalogFragment from before device rotation */
                        initCatalogFragment(slidersProcessorNameId, openedProcessorType, openedProcessorName);

                    } else {
                        /** Open SlidersFragment */
                        initSlidersFragment(slidersProcessorNameId, openedProcessorType);

                    }
                }

                // Only sets the title when the drawer is closed, the same condition
                // onCreateOptionsMenu uses.
                if (!drawerActivityInterface.isDrawerOpen()) {
                    drawerActivityInterface.setTitle(newPresetMetaName);
                }

                progressBarView.setVisibility(View.GONE);
                ((MainActivity) getActivity()).shouldChangeActionBarColor();
                // Set last, so the bus handlers and onSaveInstanceState act only once the flow and
                // panel exist.
                isEditorViewInitialized = true;
            }
        }

        @Override
        public void onLoaderReset(Loader<EditorLoader.EditorLoaderResult> editorLoaderResultLoader) {

        }
    };

    /**
     * Linear search by processor id; returns null before the first load or when the id is absent.
     */
    public ProcessorViewDescription getProcessorViewDefinition(String processorNameId) {
        if (currentProcessorViewsDefinitions != null) {
            for (ProcessorViewDescription processorViewDefinition : currentProcessorViewsDefinitions) {
                if (processorViewDefinition.getProcessorNameId().equals(processorNameId)) {
                    return processorViewDefinition;
                }
            }
        }
        return null;
    }

    @Subscribe
    public void onPresetParameterChange(PresetParameterChangeEvent payload) {
        // Events during a pending load are ignored; the load rebuilds the flow from the buffer
        // anyway.
        if (isEditorViewInitialized) {
            String processorNameId = payload.getGroupId();
            String paramId = payload.getParamId();

            // Parameter ids are compared as exact strings; a "@model" change reads the new model
            // from the buffer, stores it in the description and redraws the block with the model's
            // type.
            if (paramId.equals("@model")) {
                // Model has changed
                ProcessorModel model = editorBuffer.getProcessorModel(processorNameId);
                ProcessorType type = model.getType();

                ProcessorViewDescription pvd = getProcessorViewDefinition(processorNameId);
                pvd.setProcessorModel(model);
                processorFlowView.getFlowView().reinitializeBlockType(processorNameId, type);

            } else if (paramId.equals("@enabled")) {
                // Enabled/disabled status has changed
                ProcessorViewDescription pvd = getProcessorViewDefinition(processorNameId);
                pvd.setProcessorEnabled(payload.getValueAsBoolean());
                processorFlowView.getFlowView().updateEnableStatus(processorNameId, payload.getValueAsBoolean());
            }
            // A separate check rather than an else branch, though none of the five foot-switch
            // group ids can equal "@model" or "@enabled"; each updates the badge for that switch
            // with the value as a string.
            if (paramId.equals("@fs1group")
                    || paramId.equals("@fs2group")
                    || paramId.equals("@fs3group")
                    || paramId.equals("@fs4group")
                    || paramId.equals("@fs5group")) {
                processorFlowView.getFlowView().updateFootSwitchBadge(paramId, payload.getValueAsString());
            }

            // Runs for every parameter event, not only the ids handled above, since any edit can
            // change the buffer's dirty state.
            refreshActionMenu();
        }
    }

    @Subscribe
    public void onFxReorderedEvent(FxReorderedEvent event) {
        if (isEditorViewInitialized) {
            processorFlowView.getFlowView().renameFxes(event);
            refreshActionMenu();
        }
    }

    @Subscribe
    public void onDevicePresetChanged(DevicePresetChangeEvent payload) {
        // Not gated by isEditorViewInitialized: ends any block reorder in progress and shows the
        // progress bar, which only a finishing loader hides again.
        processorFlowView.getFlowView().finishReorderAction();
        progressBarView.setVisibility(View.VISIBLE);
    }

    @Override
    @Subscribe
    public void onPresetChanged(PresetChangedEvent payload) {
        // Marked stale before reloading so parameter and reorder events are ignored until the new
        // flow is built.
        isEditorViewInitialized = false;
        getLoaderManager().restartLoader(EditorLoader.ID, null, updateEditorUILoaderCallback);
    }

    @Subscribe
    public void onVariaxChangeEvent(VariaxChangeEvent variaxConnectedEvent) {
        processorFlowView.getFlowView().onVariaxConnected(variaxConnectedEvent.isVariaxConnected());
    }

    @Subscribe
    public void onFootPedalConnected(FootPedalChangeEvent fe) {
        // The flow and the sliders are checked separately; only the sliders fragment created last
        // receives the pedal state.
        if (processorFlowView != null) {
            processorFlowView.getFlowView().setFootPedalConnected(fe.isConnected());
        }

        if (slidersFragment != null) {
            // The second argument is true only when the connected device's model is FIREHAWK_1500.
            slidersFragment.setFootPedalConnected(fe.isConnected(),
                    editorBuffer.getConnectedLine6Device().getModel() == ConnectedLine6Device.Model.FIREHAWK_1500);
        }
    }

    public BlockView getSelectedBlock() {
        // Returns null before onCreateView has set up the flow view.
        if (processorFlowView != null && processorFlowView.getFlowView() != null) {
            return processorFlowView.getFlowView().getSelectedBlock();
        }
        return null;
    }

    private LoaderManager.LoaderCallbacks<Boolean> saveToHardwareLoaderCallback = new LoaderManager.LoaderCallbacks<Boolean>() {
        @Override
        public Loader<Boolean> onCreateLoader(int i, Bundle bundle) {
            progressBarView.setVisibility(View.VISIBLE);
            SaveToHardwareLoader shl = null;
            if (bundle != null) {
                // A missing key gives -1, and the cast to int keeps it as -1; the cast truncates
                // indices beyond int range.
                long hwPresetIndex = bundle.getLong(ARGS_HW_PRESET_INDEX, -1);
                shl = new SaveToHardwareLoader(getActivity(),
                        SaveFillMetaData.initFromContext(getActivity()), (int) hwPresetIndex);
            } else {
                shl = new SaveToHardwareLoader(getActivity());
            }
            return shl;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> booleanLoader, Boolean toneSaveToHw) {
            if (isAdded()) {
                progressBarView.setVisibility(View.GONE);
                if (toneSaveToHw) {
                    Crouton.makeText(getActivity(), getResources().getString(R.string.tone_saved_to_hw), Style.INFO)
                            .show();
                    // On success, visibility is rechecked against the buffer's dirty and loaded
                    // state; on failure the item is left as it was.
                    refreshActionMenu();
                } else {
                    Crouton.makeText(getActivity(), getResources().getString(R.string.tone_not_saved_to_hw),
                            Style.ALERT).show();
                }
                // Destroyed after the message is shown, so initLoader after recreation creates a
                // new loader instead of redelivering this result and repeating the message.
                getLoaderManager().destroyLoader(booleanLoader.getId());
                ((MainActivity) getActivity()).shouldChangeActionBarColor();
            }
        }

        // Nothing is held from the loader, so a reset needs no cleanup.
        @Override
        public void onLoaderReset(Loader<Boolean> booleanLoader) {

        }
    };

    /**
     * Refreshes menu's => Shows save to hardware button only for a guest user when the tone is dirty
     * and a hardware preset is loaded.
     */
    private void refreshActionMenu() {
        UserData ud = AccountManager.getUserData(getActivity());
        // All four conditions must hold; for example, an anonymous user with a hardware preset
        // loaded but a clean buffer sees the item hidden.
        if (ud != null && ud.isAnonymous() && editorBuffer.isHardwarePresetLoaded() && editorBuffer.isDirty()) {
            setSaveToHardwareVisibility(true);
        } else {
            setSaveToHardwareVisibility(false);
        }
    }

    private void setSaveToHardwareVisibility(boolean visibility) {
        // The item is null until a menu is built with the drawer closed, so calls before then are
        // ignored.
        if (saveToHwItem != null) {
            saveToHwItem.setVisible(visibility);
        }
    }
}

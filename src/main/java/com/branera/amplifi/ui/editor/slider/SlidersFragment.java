/*
 * Shows the editing panel for one processor: a row of sliders for its parameters, an on/off toggle
 * or an amp/cab switch, a tempo row and a foot switch assignment panel. After the view is created,
 * InitSlidersLoader loads the panel's data in the background, and onLoadFinished fills the views
 * and builds one SliderRow per slider value, indexed by parameter symbolic id. User edits go to
 * EditorBuffer's async setters. Changes reported on the bus as PresetParameterChangeEvent are
 * routed back to rows through that map. Two flags guard this flow: isDeadFragment turns off
 * loading and bus registration, and slidersCreated blocks event handling until the load has
 * finished.
 */
package com.branera.amplifi.ui.editor.slider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.inject.Inject;
import com.branera.amplifi.R;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.FxReorderedEvent;
import com.branera.amplifi.device.data.Param;
import com.branera.amplifi.device.models.ConnectedLine6Device;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.helpers.Utils;
import com.branera.amplifi.loaders.InitSlidersLoader;
import com.branera.amplifi.ui.custom.CustomProgressView;
import com.branera.amplifi.ui.editor.EditorFragment;
import com.branera.amplifi.ui.editor.FootSwitchView;
import com.branera.amplifi.ui.editor.events.PresetParameterChangeEvent;
import com.branera.amplifi.ui.editor.processor.ProcessorModel;
import com.branera.amplifi.ui.editor.processor.ProcessorType;
import com.branera.amplifi.ui.editor.processor.ProcessorViewDescription;
import com.polidea.rangeseekbar.RangeSeekBar;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.fragment.RoboFragment;

/**
 * Implements the delay dialog's listener so that a delay value picked in DelayTempoDialogFragment
 * reaches onDelaySet, which passes it to the BPM button.
 */
public class SlidersFragment extends RoboFragment implements DelayTempoDialogFragment.DelayActionListener
{

    public static final String TAG = SlidersFragment.class.getSimpleName();

    /**
     * Bundle key for the processor name id; it is read in onCreateView and in onCreateLoader, and
     * rewritten by onFxReorderedEvent.
     */
    public static final String ARGS_PROCESSOR_NAME_ID = "processorNameId";

    /**
     * False from onCreateView until onLoadFinished completes; onPresetParamChanged and
     * setFootPedalConnected do nothing while it is false, so they never touch views or
     * processorModel before these are filled.
     */
    protected boolean slidersCreated;
    /**
     * True when the parent has no view definition for the processor id; then no loader is started,
     * the bus is never registered, and only the bare inflated layout is shown.
     */
    protected boolean isDeadFragment;

    protected LinearLayout slidersContainerLinearLayout;
    protected LinearLayout footSwitchLinearLayout;
    protected TextView processorTypeTextView;
    protected ImageView iconImageView;
    protected TextView processorModelTextView;


    /**
     * Every user edit goes out through this buffer's async setters; it is also read for tweak
     * range, pedal and connected device state.
     */
    @Inject
    protected EditorBuffer editorBuffer;

    /**
     * Registered in onResume and unregistered in onPause under the same isDeadFragment check, so
     * the two calls stay paired.
     */
    @Inject
    private MainThreadBus bus;

    /**
     * Keep references to the views, in order to be able to refresh their data.
     */
    protected Map<String, SliderRow> sliderRowViewsHashMap = new HashMap<String, SliderRow>();
    private BPMRow bpmRow;
    private FootSwitchView footSwitchView;
    protected ToggleButton onOffButton;
    private ImageView ampCabButton;
    /**
     * Cached in onAttach and used to switch to the amp/cab panel or open the device picker.
     */
    private EditorFragment editorFragment;
    /**
     * Null until onLoadFinished sets it from the loader result.
     */
    protected ProcessorModel processorModel;
    /**
     * Resolved in onCreateView and again in onCreateLoader from the current arguments; its
     * processor name id decides which bus events and tweak data belong to this panel.
     */
    protected ProcessorViewDescription currentProcessorViewsDefinition;
    protected CustomProgressView progressView;
    /**
     * Kept as a field only so that onPause can dismiss it if it is still showing.
     */
    private AlertDialog tweakAssignDialog;

    /**
     * Puts the id in the fragment arguments rather than in a field, so it is still there when the
     * framework recreates the fragment.
     */
    public static SlidersFragment newInstance(String processorNameId)
    {
        Bundle args = new Bundle();
        args.putString(ARGS_PROCESSOR_NAME_ID, processorNameId);
        SlidersFragment slidersFragment = new SlidersFragment();
        slidersFragment.setArguments(args);
        return slidersFragment;
    }


    /**
     * The dialog is not shown while the activity is finishing, so no dialog is opened over an
     * activity that is going away.
     */
    protected void showDelayTempoDialog()
    {
        if (!getActivity().isFinishing())
        {
            DelayTempoDialogFragment delayTempoDialogFragment = new DelayTempoDialogFragment();
            delayTempoDialogFragment.show(getFragmentManager(), "DelayTempoDialogFragment");
        }
    }

    /**
     * Fails at once unless the fragment is nested in an EditorFragment (a different parent type
     * fails the cast instead); later code casts getParentFragment() without checking, relying on
     * this.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        editorFragment = ((EditorFragment) getParentFragment());
        if (editorFragment == null)
        {
            throw new NullPointerException("EditorFragment should be this fragments parent!");
        }
    }

    /**
     * Binds the views and resolves the view definition. Resetting slidersCreated makes bus events
     * wait until the new load finishes.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.sliders_fragment, container, false);

        onOffButton = (ToggleButton) view.findViewById(R.id.onOffButton);
        ampCabButton = (ImageView) view.findViewById(R.id.ampCabButton);
        slidersContainerLinearLayout = (LinearLayout) view.findViewById(R.id.listView1);
        processorTypeTextView = (TextView) view.findViewById(R.id.tv_processor_type);
        iconImageView = (ImageView) view.findViewById(R.id.iv_processor);
        processorModelTextView = (TextView) view.findViewById(R.id.processorModel);
        bpmRow  = (BPMRow)view.findViewById(R.id.bpmRow);
        footSwitchView = (FootSwitchView)view.findViewById(R.id.fsv_group);
        footSwitchLinearLayout = (LinearLayout) view.findViewById(R.id.ll_footswitch_panel);
        progressView = (CustomProgressView) view.findViewById(R.id.v_custom_progress);

        String processorNameId = getArguments().getString(ARGS_PROCESSOR_NAME_ID);
        currentProcessorViewsDefinition = ((EditorFragment) getParentFragment()).getProcessorViewDefinition(processorNameId);

        if (currentProcessorViewsDefinition == null)
        {
            isDeadFragment = true;
        }
        else
        {
            isDeadFragment = false;
            slidersCreated = false;
        }

        return view;
    }

    /**
     * Loading starts only here, after every view field has been bound in onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        initLoader();
    }

    /**
     * With an existing loader of the same ID, LoaderManager reuses it. onLoadFinished destroys the
     * loader, though, so each new view gets a fresh load.
     */
    protected void initLoader()
    {
        if(!isDeadFragment)
            getLoaderManager().initLoader(InitSlidersLoader.ID, null, initSlidersLoaderResultLoaderCallbacks);
    }

    @Override public void onResume()
    {
        super.onResume();

        if (!isDeadFragment)
        {
            bus.register(this);
        }

    }

    /**
     * Unregisters before super.onPause() and dismisses the tweak dialog, so the dialog does not
     * outlive the paused screen.
     */
    @Override public void onPause()
    {

        if (!isDeadFragment)
        {
            bus.unregister(this);
        }
        if (tweakAssignDialog != null && tweakAssignDialog.isShowing())
        {
            tweakAssignDialog.dismiss();
        }


        super.onPause();
    }

    /**
     * Creates a slider row for each slider value and adds it to the given layout.
     */
    protected void generateSliders(LinearLayout parentLayout, List<SliderValue> sliderValues)
    {
        // The map is cleared first so that rows from an earlier build no longer receive events or
        // tweak refreshes; createSliderView refills it.
        sliderRowViewsHashMap.clear();
        for (int i = 0; i < sliderValues.size(); i++)
        {
            // createSliderView also registers the row in sliderRowViewsHashMap, so after the loop
            // every parameter id maps to its row.
            SliderRow sliderView = createSliderView(sliderValues.get(i), parentLayout);
            parentLayout.addView(sliderView);
        }
    }

    /**
     * Builds a SliderRow for a SingleSliderValue and a GroupSliderRow for anything else (any other
     * subtype fails the cast). Value listeners are attached only when init returns true, but the
     * map entry and the long-click handler are added in either case.
     */
    public SliderRow createSliderView(SliderValue sliderValue, final ViewGroup parent)
    {
        SliderRow sliderRow;
        if (sliderValue instanceof SingleSliderValue)
        {
            final SingleSliderValue singleSliderValue = (SingleSliderValue) sliderValue;

            final SliderRow row = sliderRow = new SliderRow(parent.getContext());
            if(row.init(singleSliderValue)) {
                row.setRowValueChangeListener(new SliderRow.SliderRowValueChangeListener() {
                    @Override
                    public void onValueChanged(String processorId, String paramSymbolicId, Object newValue) {
                        // Sends the value to the device asynchronously, then stores it in the
                        // row's current-mode slider value so later reads of that value match what
                        // was sent.
                        editorBuffer.setProcessorParamValueAsync(processorId, paramSymbolicId, newValue);
                        row.getCurrentModeSliderValue().setValue(newValue);
                    }
                });
            }
            //Add the item view in a map for later reference
            sliderRowViewsHashMap.put(singleSliderValue.getParam().symbolicID, sliderRow);
        }
        else
        {

            final GroupSliderValue groupsliderValue = (GroupSliderValue) sliderValue;
            final GroupSliderRow groupSliderRow = new GroupSliderRow(parent.getContext());
            sliderRow = groupSliderRow;
            if(groupSliderRow.init(groupsliderValue)) {

                // A group with tempo sync already on shows the BPM row as soon as it is built.
                if(groupsliderValue.isTempoSyncEnabled()) setBPMVisible(true);

                groupSliderRow.setRowValueChangeListener(new SliderRow.SliderRowValueChangeListener() {
                    @Override
                    public void onValueChanged(String processorId, String paramSymbolicId, Object newValue) {
                        editorBuffer.setProcessorParamValueAsync(processorId, paramSymbolicId, newValue);
                        groupSliderRow.getCurrentModeSliderValue().setValue(newValue);
                    }
                });

                groupSliderRow.setOnToggleStateChanged(new OnToggleStateChanged() {
                    @Override
                    public void onToggleStateChanged(boolean visible) {
                        // The toggle writes the tempo sync flag for this processor and shows or
                        // hides the BPM row to match.
                        editorBuffer.setProcessorTempoSyncParamValueAsync(currentProcessorViewsDefinition.getProcessorNameId(), visible);
                        setBPMVisible(visible);
                    }
                });

            }
            //Add the item view in a map for later reference For Loop is created for sliders in group.
            // adding all single slider view of group slider.
            for (SingleSliderValue groupSliderValue : groupsliderValue.groupSliderValues)
            {
                // Every parameter of the group maps to the same group row, so an event for any
                // member id reaches it; updateSliderValue gets the id to pick the right slider.
                sliderRowViewsHashMap.put(groupSliderValue.getParam().symbolicID, groupSliderRow);
            }

        }

        // Final copy so that the anonymous long-click listener can use the row.
        final SliderRow row = sliderRow;
        sliderRow.setSliderOnLongClickListener(new View.OnLongClickListener()
        {
            @Override public boolean onLongClick(View v)
            {
                boolean result = false;

                // Returns true, consuming the long click, when either dialog is handled: an info
                // dialog if the row already holds the tweak, or a confirmation if a tweak can be
                // assigned. Otherwise it returns false so the click is passed on.
                if (row.hasTweakAssigned())
                {
                    AlertDialog tweakDialog = new AlertDialog.Builder(getActivity(), R.style.alertDialog)
                            .setTitle(getString(R.string.fx_assign_alert_dialog_title))
                            .setMessage(getString(R.string.fx_assign_alert_dialog_text)).create();

                    Utils.styleAlertDialog(tweakDialog, getActivity());

                    if (!getActivity().isFinishing())
                    {
                        tweakDialog.show();
                    }

                    result = true;
                }
                else if (row.canAssignTweak())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.alertDialog);
                    // The parameter is captured when the dialog is built, so the title and the
                    // later assignment name the slider mode active at the long press; the
                    // processor id is read again on confirm.
                    final Param currentModeParam = row.getCurrentModeSliderValue().getParam();

                    builder.setTitle(getString(R.string.tweak_assign_title))
                            .setMessage(getString(R.string.assign_tweak_to,
                                    currentModeParam.name,
                                    processorModel.getName()));

                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            final String processorNameId = row.getCurrentModeSliderValue().getProcessorNameId();
                            final String parameterSymbolicId = currentModeParam.symbolicID;

                            // After sending the assignment, every row is refreshed at once with
                            // the buffer's current min, max and pedal values, without waiting for
                            // a device event.
                            editorBuffer.setTweakParamAsync(processorNameId, parameterSymbolicId);
                            refreshTweakOnSliders(processorNameId, parameterSymbolicId,
                                    editorBuffer.getTweakMinValue(),
                                    editorBuffer.getTweakMaxValue(),
                                    editorBuffer.getPedal2Assign());
                            // Shows a short info notice on the activity to confirm the assignment.
                            Crouton.makeText(getActivity(), getString(R.string.fx_param_asigned), Style.INFO).show();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    tweakAssignDialog = builder.create();

                    Utils.styleAlertDialog(tweakAssignDialog, getActivity());

                    if (!getActivity().isFinishing())
                    {
                        tweakAssignDialog.show();
                    }

                    result = true;
                }

                return result;
            }
        });

        return sliderRow;
    }

    /**
     * Calls assignTweak on every mapped row; each call returns whether that row now holds the
     * given parameter. A group row appears once per member parameter, so it is visited several
     * times. Range and pedal listeners are attached only to rows that hold the tweak.
     */
    public void refreshTweakOnSliders(String processorNameId, String parameterSymbolicId,
                                      float tweakMinValue, float tweakMaxValue, boolean pedal2Assign)
    {

        for (SliderRow sliderRowView : sliderRowViewsHashMap.values())
        {
            boolean hasTweakAssigned = sliderRowView.assignTweak(processorNameId, parameterSymbolicId);
            if(hasTweakAssigned)
            {
                sliderRowView.setTweakMinMaxValues(tweakMinValue, tweakMaxValue);
                sliderRowView.setPedal2Assign(pedal2Assign);

                sliderRowView.setOnPedal2AssignSwitched(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each switch change is written straight to the buffer; no local state is
                        // kept.
                        editorBuffer.setPedal2AssignAsync(isChecked);
                    }
                });

                sliderRowView.setOnTweakRangeSeekBarListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
                    @Override
                    public void onMinLevelChanged(RangeSeekBar rangeSeekBar, int i, boolean b) {
                        // Turns the integer seek position into a fraction of the bar's maximum,
                        // for example 25 of 100 gives 0.25f; the same scaling is used for the max
                        // thumb.
                        editorBuffer.setTweakMinValueAsync((float)i/rangeSeekBar.getMax());
                    }

                    @Override
                    public void onMaxLevelChanged(RangeSeekBar rangeSeekBar, int i, boolean b) {
                        editorBuffer.setTweakMaxValueAsync((float)i/rangeSeekBar.getMax());
                    }

                    @Override
                    public void onStartMinTrackingTouch(RangeSeekBar rangeSeekBar) {

                    }

                    @Override
                    public void onStartMaxTrackingTouch(RangeSeekBar rangeSeekBar) {

                    }

                    @Override
                    public void onStopMinTrackingTouch(RangeSeekBar rangeSeekBar) {

                    }

                    @Override
                    public void onStopMaxTrackingTouch(RangeSeekBar rangeSeekBar) {

                    }
                });
            }
         }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden row takes no layout space.
     */
    public void setBPMVisible (boolean isVisible)
    {

        if(isVisible)
        {
            bpmRow.setVisibility(View.VISIBLE);
        }
        else{
            bpmRow.setVisibility(View.GONE);
        }
    }


    @Subscribe public void onPresetParamChanged(PresetParameterChangeEvent presetParameterChangeEvent)
    {
        if(slidersCreated) {
            final String groupId = presetParameterChangeEvent.getGroupId();
            final String paramId = presetParameterChangeEvent.getParamId();
            if (presetParameterChangeEvent.wasOnDevice()) {
                if (groupId.equals("global") && paramId.equals("@tempo")) {
                    bpmRow.updateTempoUI(presetParameterChangeEvent.getValueAsFloat());
                } else if (groupId.equals(currentProcessorViewsDefinition.getProcessorNameId())) {
                    SliderRow sliderRow = sliderRowViewsHashMap.get(paramId);
                    if (sliderRow != null) {
                        sliderRow.updateSliderValue(paramId, presetParameterChangeEvent.getValue());
                    }


                    if (paramId.equals("@enabled")) {
                        // The toggle's change listener set in onLoadFinished runs on setChecked
                        // when the state actually changes.
                        onOffButton.setChecked(presetParameterChangeEvent.getValueAsBoolean());
                    }
                }
            }
            if (paramId.equals("@enabled")) {
                footSwitchView.updateEnableStatuses(groupId, presetParameterChangeEvent.getValueAsBoolean());

            }
        }
    }

    /**
     * Runs for each FxReorderedEvent received while registered; the event's own contents are not
     * read.
     */
    @Subscribe
    public void onFxReorderedEvent(FxReorderedEvent fxReorderedEvent)
    {
        //Keep the arguments in sync with the current processor so its view definition can be looked up again
        getArguments().putString(SlidersFragment.ARGS_PROCESSOR_NAME_ID, currentProcessorViewsDefinition.getProcessorNameId());
    }

    /**
     * Finds the BPM button inside the tempo row and passes it the chosen delay value.
     */
    @Override
    public void onDelaySet(float delayValue)
    {
        // Looked up on each call rather than kept in a field.
        BPMButton bpmButton = (BPMButton) bpmRow.findViewById(R.id.bpmButton);
        bpmButton.updateTempoListeners(delayValue);
    }

    /**
     * Does nothing until the panel is loaded. With isFirebird false, or with connected true, the
     * panel follows the processor type's canAssignFootSwitch(); with isFirebird true and connected
     * false it is always hidden.
     */
    public void setFootPedalConnected(boolean connected, boolean isFirebird)
    {
        if (!isDeadFragment && slidersCreated) {
            footSwitchView.updateHeaderText(isFirebird);
            if (!isFirebird || connected) {
                footSwitchLinearLayout.setVisibility(processorModel.getType().canAssignFootSwitch() ? View.VISIBLE : View.GONE);
            } else {
                footSwitchLinearLayout.setVisibility(View.GONE);
            }


        }
    }

    /**
     * Loader callbacks that build the whole panel from one InitSlidersLoader result.
     */
    private LoaderManager.LoaderCallbacks<InitSlidersLoader.InitSlidersLoaderResult> initSlidersLoaderResultLoaderCallbacks = new LoaderManager.LoaderCallbacks<InitSlidersLoader.InitSlidersLoaderResult>()
    {
        // Looks the definition up again from the current arguments, which onFxReorderedEvent may
        // have rewritten, and shows the progress view until loading ends.
        @Override public Loader<InitSlidersLoader.InitSlidersLoaderResult> onCreateLoader(int id, Bundle args)
        {
            final String processorNameId = getArguments().getString(ARGS_PROCESSOR_NAME_ID);
            currentProcessorViewsDefinition = ((EditorFragment) getParentFragment()).getProcessorViewDefinition(processorNameId);

            progressView.setVisibility(View.VISIBLE);

            return new InitSlidersLoader(getActivity(), processorNameId, currentProcessorViewsDefinition);
        }

        @Override public void onLoadFinished(Loader<InitSlidersLoader.InitSlidersLoaderResult> loader, InitSlidersLoader.InitSlidersLoaderResult data)
        {
            // A result that arrives after the fragment has been detached is dropped.
            if (isAdded())
            {
                final int loaderID = loader.getId();
                // Destroying the loader here means a later initLoader call starts a new load
                // instead of handing back this cached result.
                getLoaderManager().destroyLoader(loaderID);

                // The model name text below is left empty when the model is null or its type is
                // VARIAX, FX_LOOP or SIMPLE_LOOPER.
                processorModel = data.getProcessorModel();
                final ProcessorType processorModelType = data.getProcessorModelType();
                boolean processorInitiallyEnabled = data.isProcessorInitialyEnabled();
                float initialTempo = data.getInitialTempo();
                List<SliderValue> currentSliders = data.getCurrentSliders();
                String currentTweakGroup = data.getCurrentTweakGroup();
                String currentTweakParam = data.getCurrentTweakParam();

                //Set text
                processorModelTextView.setText(processorModel != null &&
                                               processorModel.getType() != ProcessorType.VARIAX &&
                                               processorModel.getType() != ProcessorType.FX_LOOP &&
                                               processorModel.getType() != ProcessorType.SIMPLE_LOOPER ?
                        processorModel.getName() : "");

                iconImageView.setImageResource(processorModelType.getSliderDrawableId());
                processorTypeTextView.setText(processorModelType.getLabel());
                processorTypeTextView.setTextColor(processorModelType.getColor());

                List<String> footSwitchesProcessorNameIds = data.getFootSwitchesProcessorNameIds();
                // The list's order sets the slot index: the i-th processor id fills foot switch
                // slot i.
                int footSwitchesSize = footSwitchesProcessorNameIds.size();
                for (int i = 0; i < footSwitchesSize; i++)
                {
                    //Map the foot switch slots to their processor view definitions
                    String processorNameId = footSwitchesProcessorNameIds.get(i);
                    ProcessorViewDescription processorViewDefinition =
                            ((EditorFragment) getParentFragment()).getProcessorViewDefinition(processorNameId);
                    footSwitchView.setFootSwitchSlot(i, processorViewDefinition);
                }

                // Only the current definition may be assigned; onFootSwitchAssigned throws
                // IllegalArgumentException for any other description.
                footSwitchView.setAssignMode(currentProcessorViewsDefinition);
                footSwitchView.setFootSwitchChangeListener(new FootSwitchView.FootSwitchChangeListener()
                {
                    @Override public void onFootSwitchUnAssigned(String footSwitchGroupSymbolicId)
                    {
                        // Unassigning writes an empty processor id for that foot switch group.
                        editorBuffer.setFootSwitchGroupAsync(footSwitchGroupSymbolicId, "");
                    }

                    @Override public void onFootSwitchAssigned(String footSwitchSymbolicId, ProcessorViewDescription processorViewDescription)
                    {
                        if (!processorViewDescription.equals(currentProcessorViewsDefinition))
                        {
                            throw new IllegalArgumentException("Foot Switch group needs to be initialized with current selected processor type");
                        }
                        editorBuffer.setFootSwitchGroupAsync(footSwitchSymbolicId, processorViewDescription.getProcessorNameId());
                    }
                });


                // Types other than AMP, AMP_HD and CAB get the on/off toggle (hidden for
                // SIMPLE_LOOPER). The initial state is set before the listener is attached, so the
                // first setChecked sends nothing to the device.
                if (processorModel.getType() != ProcessorType.AMP && processorModel.getType() != ProcessorType.AMP_HD && processorModel.getType() != ProcessorType.CAB)
                {
                    ampCabButton.setVisibility(View.GONE);
                    onOffButton.setVisibility(processorModel.getType() == ProcessorType.SIMPLE_LOOPER ? View.GONE : View.VISIBLE);
                    onOffButton.setChecked(processorInitiallyEnabled);
                    onOffButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            editorBuffer.setProcessorEnabledAsync(currentProcessorViewsDefinition.getProcessorNameId(), isChecked);
                        }
                    });
                }
                else
                {
                    onOffButton.setVisibility(View.GONE);
                    ampCabButton.setVisibility(View.VISIBLE);
                    // The button shows the opposite block: a CAB model shows the amp icon, while
                    // AMP or AMP_HD shows the cab icon.
                    ampCabButton.setImageResource(processorModel.getType() != ProcessorType.AMP && processorModel.getType() != ProcessorType.AMP_HD
                            ? R.drawable.icon_amp : R.drawable.icon_cab);
                    ampCabButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Worked out at click time: a CAB model gives label "amp" and type
                            // AMP, and AMP or AMP_HD gives "cab" and CAB; the parent then opens
                            // that panel.
                            String label = processorModel.getType() != ProcessorType.AMP && processorModel.getType() != ProcessorType.AMP_HD ? "amp" : "cab";
                            ProcessorType type = processorModel.getType() != ProcessorType.AMP && processorModel.getType() != ProcessorType.AMP_HD ? ProcessorType.AMP : ProcessorType.CAB;
                            editorFragment.initSlidersFragment(label, type);
                        }
                    });
                }

                // The tempo is set before the listener is attached, so the initial value is not
                // sent back.
                bpmRow.initTempoUI(initialTempo);
                bpmRow.setOnTempoChangedListener(new OnTempoChangedListener() {
                    @Override
                    public void onTempoChanged(float newTempo) {
                        // Sends the tempo read back from the row rather than the callback
                        // argument.
                        editorBuffer.setTempoAsync(bpmRow.getTempo());
                    }
                });

                bpmRow.findViewById(R.id.ll_tempo_value).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showDelayTempoDialog();
                    }
                });

                // Must run before the tweak refresh below, which finds rows only through the map
                // filled here.
                generateSliders(slidersContainerLinearLayout, currentSliders);

                //Apply tweak values
                if (currentProcessorViewsDefinition.getProcessorNameId().equals(currentTweakGroup))
                {
                    // Done only when the tweak group loaded from the device is this processor.
                    refreshTweakOnSliders(currentTweakGroup, currentTweakParam,
                            data.getTweakMinValue(),
                            data.getTweakMaxValue(),
                            data.isPedal2Assign());
                }

                // Only types that allow a device change make the icon and type label open the
                // device picker.
                if (processorModelType.canChangeDevice())
                {
                    iconImageView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            editorFragment.initDevicePickerFragmentByProcessorType(currentProcessorViewsDefinition.getProcessorNameId(), processorModelType);
                        }
                    });

                    processorTypeTextView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            editorFragment.initDevicePickerFragmentByProcessorType(currentProcessorViewsDefinition.getProcessorNameId(), processorModelType);
                        }
                    });

                }

                // Set before setFootPedalConnected, which returns early while this flag is false.
                // The second argument is true only when the connected device model is
                // FIREHAWK_1500.
                slidersCreated = true;
                setFootPedalConnected(editorBuffer.isFootPedalConnected(),
                        editorBuffer.getConnectedLine6Device().getModel() == ConnectedLine6Device.Model.FIREHAWK_1500);

                // Hidden only on the isAdded path, after every view has been filled.
                progressView.setVisibility(View.GONE);
            }
        }

        // Nothing needs releasing, because the result is consumed and the loader destroyed in
        // onLoadFinished.
        @Override public void onLoaderReset(Loader<InitSlidersLoader.InitSlidersLoaderResult> loader)
        {
            //NOOP
        }
    };
}

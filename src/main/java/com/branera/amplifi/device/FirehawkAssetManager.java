/*
 * Loads the Firehawk processor models and groups them into catalogs the editor can browse.
 * initializeAssets has to run first: it parses the model files, gives a few special processors
 * their own type, reads the catalog JSON files, and builds the grouped FX and amp arrays plus
 * single catalogs for cabs, reverbs and wahs. getCatalogs then hands out the grouped arrays.
 * getProcessorModels turns a list of symbolic ids into the parsed models and sets each model's
 * type.
 */
package com.branera.amplifi.device;

import android.content.Context;

import com.google.inject.Singleton;
import com.branera.amplifi.R;
import com.branera.amplifi.ui.editor.catalog.Catalog;
import com.branera.amplifi.ui.editor.processor.ProcessorModel;
import com.branera.amplifi.ui.editor.processor.ProcessorType;

import java.util.ArrayList;
import java.util.HashMap;

@Singleton
public class FirehawkAssetManager extends AssetManager {
    /**
     * Static, so every instance shares both arrays, and they stay null until initializeAssets
     * runs. getCatalogs returns these arrays themselves, not copies.
     */
    private static Catalog[] fxCatalog, ampCatalog;

    @Override
    public void initializeAssets(final Context context) {
        // Parsing comes first because the type overrides and catalogs below look models up by
        // symbolic id.
        parseProcessorsFromFile(context, "amps.models");
        parseProcessorsFromFile(context, "amps_hd.models");
        parseProcessorsFromFile(context, "cabs.models");
        parseProcessorsFromFile(context, "delay.models");
        parseProcessorsFromFile(context, "fixed.models");
        parseProcessorsFromFile(context, "mod.models");
        parseProcessorsFromFile(context, "reverbs.models");
        parseProcessorsFromFile(context, "reverbs_mclass.models");
        parseProcessorsFromFile(context, "stomps.models");
        parseProcessorsFromFile(context, "stomps_hd.models");
        parseProcessorsFromFile(context, "wahs.models");

        // Processors with a dedicated type of their own
        getProcessorBySymbolicId("VolumePedal").setType(ProcessorType.VOLUME);
        getProcessorBySymbolicId("Gate").setType(ProcessorType.GATE);
        getProcessorBySymbolicId("SharcPodFixedComp").setType(ProcessorType.COMPRESSOR);
        getProcessorBySymbolicId("ParaGraphic4_band").setType(ProcessorType.EQ);
        getProcessorBySymbolicId("FXLoop").setType(ProcessorType.FX_LOOP);
        getProcessorBySymbolicId("LooperFx500").setType(ProcessorType.SIMPLE_LOOPER);
        getProcessorBySymbolicId("@variax").setType(ProcessorType.VARIAX);

        // Each file maps a group name to the symbolic ids in that group. The get calls below must
        // spell each group name exactly as the file does.
        HashMap<String, ArrayList<String>> ampCatalogContents = readCatalogContents(context, "AmpCatalog.json");
        HashMap<String, ArrayList<String>> cabCatalogContents = readCatalogContents(context, "CabCatalog.json");
        HashMap<String, ArrayList<String>> fxCatalogContents  = readCatalogContents(context, "FXCatalog.json");

        HashMap<String, ArrayList<String>> reverbCatalogContents = readCatalogContents(context, "ReverbCatalog.json");

        HashMap<String, ArrayList<String>> wahCatalogContents = readCatalogContents(context, "WahCatalog.json");

        // Four FX groups. Each pairs its id list with a localized title, the type its non-HD
        // models receive, and that type's flow-view icon.
        fxCatalog = new Catalog[] {
                createCatalog(fxCatalogContents.get("Drives & Dynamics"),
                        context.getResources().getString(R.string.drives_and_dynamics),
                        ProcessorType.STOMP, getCatalogDrawable(context, ProcessorType.STOMP.getFlowViewDrawableId())),
                createCatalog(fxCatalogContents.get("Mods"),
                        context.getResources().getString(R.string.mods),
                        ProcessorType.MOD, getCatalogDrawable(context, ProcessorType.MOD.getFlowViewDrawableId())),
                createCatalog(fxCatalogContents.get("Delays"),
                        context.getResources().getString(R.string.delays),
                        ProcessorType.DELAY, getCatalogDrawable(context, ProcessorType.DELAY.getFlowViewDrawableId())),
                createCatalog(fxCatalogContents.get("Filters, Synths, and Pitch"),
                        context.getResources().getString(R.string.filters_synth_pitch),
                        ProcessorType.SYNTH, getCatalogDrawable(context, ProcessorType.SYNTH.getFlowViewDrawableId()))
        };

        // Every amp group is built with AMP and differs only in title and icon. HD amps in these
        // groups still end up as AMP_HD through getProcessorModels.
        ampCatalog = new Catalog[] {
                createCatalog(ampCatalogContents.get("Clean"), context.getResources().getString(R.string.clean), ProcessorType.AMP,
                        getCatalogDrawable(context, R.drawable.ic_catalog_amp_clean)),
                createCatalog(ampCatalogContents.get("American"), context.getResources().getString(R.string.american), ProcessorType.AMP,
                        getCatalogDrawable(context, R.drawable.ic_catalog_amp_american)),
                createCatalog(ampCatalogContents.get("British"), context.getResources().getString(R.string.british), ProcessorType.AMP,
                        getCatalogDrawable(context, R.drawable.ic_catalog_amp_british)),
                createCatalog(ampCatalogContents.get("High Gain"), context.getResources().getString(R.string.high_gain), ProcessorType.AMP,
                        getCatalogDrawable(context, R.drawable.ic_catalog_amp_highgain))
        };

        // Cabs, reverbs and wahs get one untitled catalog each. These types are not listed in
        // getCatalogs, which returns null for them.
        createCatalog(cabCatalogContents.get("Cabinets"), ProcessorType.CAB);
        createCatalog(reverbCatalogContents.get("Reverbs"), ProcessorType.REVERB);
        // REVERB_HD is registered with the very catalog fetched for REVERB, so HD and standard
        // reverbs share one list.
        putToCatalogByType(ProcessorType.REVERB_HD, getCatalog(ProcessorType.REVERB));
        createCatalog(wahCatalogContents.get("Wahs"), ProcessorType.WAH);
    }

    @Override
    public Catalog[] getCatalogs(ProcessorType type) {
        Catalog[] catalogs;

        // STOMP, SYNTH and DELAY with their HD forms, plus MOD, map to the shared FX array. AMP
        // and AMP_HD map to the amp array, and any other type maps to null, which callers have to
        // handle.
        switch (type) {
            case STOMP:
            case STOMP_HD:
            case SYNTH:
            case SYNTH_HD:
            case DELAY:
            case DELAY_HD:
            case MOD:
                catalogs = fxCatalog;
                break;
            case AMP:
            case AMP_HD:
                catalogs = ampCatalog;
                break;
            default:
                catalogs = null;
                break;
        }
        return catalogs;
    }

    /**
     * Sets the type on the shared model object, so a later call for another catalog overwrites an
     * earlier one. This can also replace the dedicated types set in initializeAssets. For example,
     * an HD amp in the "Clean" group comes back as AMP_HD even though that group is built with
     * AMP.
     */
    @Override
    protected ArrayList<ProcessorModel> getProcessorModels(ProcessorType processorType, ArrayList<String> processorsSymbolicIds) {
        ArrayList<ProcessorModel> catalogModels = new ArrayList<ProcessorModel>();
        ProcessorModel processorModel;
        for (String processorSymbolicId: processorsSymbolicIds) {
            processorModel = processorsBySymbolicId.get(processorSymbolicId);
            // The HD checks run in the order amp, delay, stomp, reverb, synth, and the first match
            // wins. A model passing none takes the catalog's processorType.
            if (processorModel.isHDAmp()) {
                processorModel.setType(ProcessorType.AMP_HD);
            } else if (processorModel.isHDDelay()) {
                processorModel.setType(ProcessorType.DELAY_HD);
            } else if (processorModel.isHDStomp()) {
                processorModel.setType(ProcessorType.STOMP_HD);
            } else if (processorModel.isHDReverb()) {
                processorModel.setType(ProcessorType.REVERB_HD);
            } else if (processorModel.isHDSynth()) {
                processorModel.setType(ProcessorType.SYNTH_HD);
            } else {
                processorModel.setType(processorType);
            }

            catalogModels.add(processorsBySymbolicId.get(processorSymbolicId));
        }
        return catalogModels;
    }
}

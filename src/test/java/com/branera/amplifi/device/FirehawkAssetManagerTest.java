/*
 * Checks that initializing the asset manager from the Robolectric application builds the processor
 * catalogs and tags each model with its plain or HD processor type. Grouped types are read through
 * getCatalogs and single-catalog types through getCatalog. The find helper picks models out of
 * those catalogs by symbolic id. Where a plain type and its HD type share a catalog, assertSame
 * checks that both getters return the same instance.
 */
package com.branera.amplifi.device;

import android.app.Application;

import com.branera.amplifi.ui.editor.catalog.Catalog;
import com.branera.amplifi.ui.editor.processor.ProcessorModel;
import com.branera.amplifi.ui.editor.processor.ProcessorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirehawkAssetManagerTest {

    /**
     * Scans the catalog's models in order and returns the first whose symbolic id matches exactly.
     * When nothing matches it throws an AssertionError naming the id and the catalog, so a missing
     * model fails the test with a readable message rather than a NullPointerException further on.
     */
    private static ProcessorModel find(Catalog catalog, String symbolicId) {
        for (ProcessorModel model : catalog.getProcessorModels()) {
            if (model.getSymbolicID().equals(symbolicId)) {
                return model;
            }
        }
        throw new AssertionError(symbolicId + " not in " + catalog.getName());
    }

    @Test
    public void initializeAssetsBuildsCatalogsAndTypesHdModels() {
        Application context = RuntimeEnvironment.getApplication();
        FirehawkAssetManager assets = new FirehawkAssetManager();
        // The getters are only read after this call, because the catalogs are built here.
        assets.initializeAssets(context);

        Catalog[] amps = assets.getCatalogs(ProcessorType.AMP);
        // AMP and AMP_HD return the very same array, so HD amps sit in the same catalogs as plain
        // ones and differ only by type; index 3 must be the "High Gain" catalog.
        assertSame(amps, assets.getCatalogs(ProcessorType.AMP_HD));
        assertEquals("High Gain", amps[3].getName());
        assertEquals(ProcessorType.AMP, find(amps[3], "AmpHighGainModern").getType());
        assertEquals(ProcessorType.AMP_HD, find(amps[3], "HDAmpMetal").getType());
        assertTrue(find(amps[3], "HDAmpMetal").isHD());

        // MOD yields the whole effects group, which SYNTH_HD shares; by the lookups below, index 0
        // holds stomps, 1 modulation, 2 delays and 3 pitch and synth models.
        Catalog[] fx = assets.getCatalogs(ProcessorType.MOD);
        assertSame(fx, assets.getCatalogs(ProcessorType.SYNTH_HD));
        assertEquals(ProcessorType.STOMP_HD, find(fx[0], "HDStompDistortion").getType());
        assertEquals(ProcessorType.STOMP, find(fx[0], "StompOverdrive").getType());
        assertEquals(ProcessorType.MOD, find(fx[1], "ModChorus").getType());
        assertEquals(ProcessorType.DELAY_HD, find(fx[2], "HDDelayDual").getType());
        assertEquals(ProcessorType.SYNTH, find(fx[3], "PitchShifter").getType());
        assertEquals(ProcessorType.SYNTH_HD, find(fx[3], "HDSynthPad").getType());
        // The device picker takes single-catalog types (MOD among them) from getCatalog.
        assertSame(fx[1], assets.getCatalog(ProcessorType.MOD));

        // Reverbs have no catalog array, only a single catalog from getCatalog, and REVERB_HD
        // shares that catalog.
        assertNull(assets.getCatalogs(ProcessorType.REVERB));
        Catalog reverbs = assets.getCatalog(ProcessorType.REVERB);
        assertSame(reverbs, assets.getCatalog(ProcessorType.REVERB_HD));
        assertEquals(ProcessorType.REVERB, find(reverbs, "ReverbHall").getType());
        assertEquals(ProcessorType.REVERB_HD, find(reverbs, "HDReverbPlate").getType());
        assertEquals(ProcessorType.CAB, find(assets.getCatalog(ProcessorType.CAB), "Cab4x12Closed").getType());
        assertEquals(ProcessorType.WAH, find(assets.getCatalog(ProcessorType.WAH), "WahVocal").getType());
        // The Variax and FX loop entries are looked up by symbolic id directly rather than through
        // a catalog.
        assertEquals(ProcessorType.VARIAX, assets.getProcessorBySymbolicId("@variax").getType());
        assertEquals(ProcessorType.FX_LOOP, assets.getProcessorBySymbolicId("FXLoop").getType());
    }
}

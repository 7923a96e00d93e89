/*
 * Fixed holder of a catalog's name, optional icon and model list, read by the catalog list and by
 * the model picker.
 */
package com.branera.amplifi.ui.editor.catalog;

import android.graphics.drawable.Drawable;

import com.branera.amplifi.ui.editor.processor.ProcessorModel;

import java.util.List;

/**
 * A named group of processor models of one type, as built by AssetManager.createCatalog from a
 * catalog asset. The models keep the order of the catalog file.
 */
public class Catalog {
    private final String name;
    /**
     * Null for catalogs created without a title and icon (cabs, reverbs, wahs).
     */
    private final Drawable icon;
    private final List<ProcessorModel> processorModels;

    public Catalog(String name, Drawable icon, List<ProcessorModel> processorModels) {
        this.name = name;
        this.icon = icon;
        // The list is kept as given, not copied. The model picker finds its catalog by comparing
        // list identity, so getProcessorModels must keep returning this same reference.
        this.processorModels = processorModels;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public List<ProcessorModel> getProcessorModels() {
        return processorModels;
    }
}

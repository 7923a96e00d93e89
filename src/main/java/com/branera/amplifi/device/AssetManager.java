/*
 * Loads processor model definitions and catalog id lists from the app's JSON assets with Gson and
 * keeps them in memory for lookup by the editor. A subclass's initializeAssets drives the loading:
 * parseProcessorsFromFile fills the symbolic-id map, and readCatalogContents feeds id lists to
 * createCatalog. createCatalog asks the subclass's getProcessorModels for the entries, then
 * registers the catalog under its type. Symbolic ids resolve through getProcessorBySymbolicId only
 * after the model file holding them has been parsed. After loading, both lookups are plain map
 * reads.
 */
package com.branera.amplifi.device;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.branera.amplifi.ui.editor.catalog.Catalog;
import com.branera.amplifi.ui.editor.processor.ProcessorModel;
import com.branera.amplifi.ui.editor.processor.ProcessorType;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the processor models read from the *.models assets, keyed by symbolic id, and the
 * catalogs built from the catalog assets, one per processor type. A product subclass decides in
 * initializeAssets which files are read and which catalogs are made.
 */
public abstract class AssetManager {
    private static final String TAG = AssetManager.class.getSimpleName();

    /**
     * Every parsed model by its symbolic id. A model parsed again under the same id replaces the
     * earlier one.
     */
    protected Map<String, ProcessorModel> processorsBySymbolicId = new HashMap<String, ProcessorModel>();

    /**
     * EnumMap needs ProcessorType to be an enum and keeps one catalog per constant, so each put
     * replaces that type's earlier catalog.
     */
    private final Map<ProcessorType, Catalog> catalogsByType = new EnumMap<ProcessorType, Catalog>(ProcessorType.class);

    /**
     * One Gson instance serves every asset read.
     */
    private final Gson gson = new Gson();

    /**
     * Reads the product's assets. Runs off the main thread.
     */
    public abstract void initializeAssets(Context context);

    /**
     * The catalogs offered for a type when choosing a model, or null when the type has a single
     * catalog (see getCatalog).
     */
    public abstract Catalog[] getCatalogs(ProcessorType type);

    /**
     * The models for a catalog of the given type, in the order of the symbolic ids.
     */
    protected abstract ArrayList<ProcessorModel> getProcessorModels(ProcessorType processorType, ArrayList<String> processorsSymbolicIds);

    /**
     * The catalog last registered for the type, or null.
     */
    public Catalog getCatalog(ProcessorType type) {
        return catalogsByType.get(type);
    }

    /**
     * Overwrites any catalog already held for the type; createCatalog relies on this, so the last
     * catalog built for a type is the one getCatalog returns.
     */
    protected void putToCatalogByType(ProcessorType type, Catalog catalog) {
        catalogsByType.put(type, catalog);
    }

    /**
     * The model with this symbolic id, or null when no parsed file has it.
     */
    public ProcessorModel getProcessorBySymbolicId(String symbolicId) {
        return processorsBySymbolicId.get(symbolicId);
    }

    /**
     * Parses a JSON array of models from the asset and adds them to processorsBySymbolicId.
     */
    protected void parseProcessorsFromFile(Context context, String assetName) {
        // The array form lets Gson build every element as a ProcessorModel from a top-level JSON
        // array.
        ProcessorModel[] models = readAsset(context, assetName, ProcessorModel[].class);
        for (ProcessorModel model : models) {
            // Because this is a plain put, a file parsed later wins on duplicate ids, both within
            // one file and across files.
            processorsBySymbolicId.put(model.getSymbolicID(), model);
        }
        Log.d(TAG, "Parsed " + models.length + " models from " + assetName);
    }

    /**
     * Reads a catalog asset: a JSON object from group name to a list of model symbolic ids.
     */
    protected HashMap<String, ArrayList<String>> readCatalogContents(Context context, String assetName) {
        // The anonymous TypeToken subclass keeps the full generic type at runtime, so Gson builds
        // real HashMap and ArrayList instances of String instead of its own default map types.
        return readAsset(context, assetName, new TypeToken<HashMap<String, ArrayList<String>>>() {}.getType());
    }

    /**
     * Makes a titled catalog and registers it as the catalog of its type, so a later catalog of
     * the same type replaces it in getCatalog.
     */
    protected Catalog createCatalog(ArrayList<String> processorsSymbolicIds, String title, ProcessorType type, Drawable icon) {
        // The subclass turns the symbolic ids into models, so the catalog's contents and their
        // order are decided there; registration happens after the catalog is built.
        Catalog catalog = new Catalog(title, icon, getProcessorModels(type, processorsSymbolicIds));
        putToCatalogByType(type, catalog);
        return catalog;
    }

    /**
     * Makes the single catalog of a type, named by the type's class label, without an icon.
     */
    protected Catalog createCatalog(ArrayList<String> processorsSymbolicIds, ProcessorType type) {
        // Passes a null icon and the type's class label as the title to the four-argument
        // overload, so the result is registered the same way.
        return createCatalog(processorsSymbolicIds, type.getClassLabel(), type, null);
    }

    protected Drawable getCatalogDrawable(Context context, int drawableResId) {
        // Loads the drawable through the context's Resources on each call.
        return context.getResources().getDrawable(drawableResId);
    }

    /**
     * Every asset read goes through this method, and the caller picks the result type. An
     * IOException from opening or reading is logged and rethrown as an unchecked
     * IllegalStateException, so a missing asset stops initialization instead of leaving empty
     * maps. Gson's own parse exceptions are unchecked and pass through unchanged. The finally
     * block always closes the reader and ignores errors from the close.
     */
    private <T> T readAsset(Context context, String assetName, java.lang.reflect.Type type) {
        Reader reader = null;
        try {
            // Decodes as UTF-8 explicitly, so the result does not depend on the platform's default
            // charset.
            reader = new InputStreamReader(context.getAssets().open(assetName), "UTF-8");
            return gson.fromJson(reader, type);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read asset " + assetName, e);
            throw new IllegalStateException("Cannot read asset " + assetName, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

/*
 * Shows the catalogs of one processor type as a list. On a tap, it asks the parent EditorFragment
 * to open the model picker for that catalog. The block's name id, its current model name and the
 * type travel in the arguments set by newInstance, so they survive re-creation. The catalog array
 * is loaded in onCreateView and shared with the inner adapter, which reads it by position.
 */
package com.branera.amplifi.ui.editor.catalog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.branera.amplifi.R;
import com.branera.amplifi.device.AssetManager;
import com.branera.amplifi.ui.editor.EditorFragment;
import com.branera.amplifi.ui.editor.processor.ProcessorType;

import roboguice.fragment.RoboFragment;

/**
 * Lists the catalogs of a processor type (e.g. the four amp families). Choosing one opens the
 * model picker on that catalog.
 */
public class CatalogFragment extends RoboFragment {

    private static final String ARG_PROCESSOR_NAME_ID = "ProcessorNameId";
    private static final String ARG_PROCESSOR_NAME = "ProcessorName";
    private static final String ARG_PROCESSOR_TYPE = "ProcessorType";

    @Inject
    private AssetManager assetManager;

    private Catalog[] catalogs;

    /**
     * @param processorNameId the block's processor name id
     * @param processorName   the name of the block's current model, shown as the title
     */
    public static CatalogFragment newInstance(String processorNameId, String processorName, ProcessorType type) {
        Bundle args = new Bundle();
        args.putString(ARG_PROCESSOR_NAME_ID, processorNameId);
        args.putString(ARG_PROCESSOR_NAME, processorName);
        args.putSerializable(ARG_PROCESSOR_TYPE, type);
        CatalogFragment fragment = new CatalogFragment();
        // Values kept in the arguments, rather than in fields, come back when the system
        // re-creates the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.catalog_fragment, container, false);
        // The type was stored as a Serializable, so it comes back through a cast.
        final ProcessorType type = (ProcessorType) getArguments().getSerializable(ARG_PROCESSOR_TYPE);
        // Only types with several catalogs lead here.
        catalogs = assetManager.getCatalogs(type);

        ((TextView) view.findViewById(R.id.tv_catalog_title)).setText(getArguments().getString(ARG_PROCESSOR_NAME));

        ListView listView = (ListView) view.findViewById(R.id.lv_catalogs);
        listView.setAdapter(new CatalogsAdapter(inflater));
        // The handler reads the name id from the arguments at click time. It passes the tapped
        // catalog's name as the key for the picker.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                ((EditorFragment) getParentFragment()).initDevicePickerFragmentByCatalogue(
                        getArguments().getString(ARG_PROCESSOR_NAME_ID), type, catalogs[position].getName());
            }
        });
        return view;
    }

    /**
     * Adapter over the fragment's catalogs array; onCreateView must fill the array before the list
     * asks for rows.
     */
    private class CatalogsAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        CatalogsAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return catalogs.length;
        }

        @Override
        public Catalog getItem(int position) {
            return catalogs[position];
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since Catalog has no id field.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. Every view is set below, so nothing from
            // the earlier catalog stays, and a null icon clears the image.
            View row = convertView != null ? convertView : inflater.inflate(R.layout.catalog_row, parent, false);
            Catalog catalog = getItem(position);
            ((ImageView) row.findViewById(R.id.iv_catalog_icon)).setImageDrawable(catalog.getIcon());
            ((TextView) row.findViewById(R.id.tv_catalog_name)).setText(catalog.getName());
            return row;
        }
    }
}

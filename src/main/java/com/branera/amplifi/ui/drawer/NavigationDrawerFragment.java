/*
 * Hosts the drawer list and turns row clicks into screen changes in the host activity. The
 * subclass supplies the adapter, the click wiring and the look of the hardware row, and this class
 * decides when that row is refreshed. It listens on the main-thread bus only between onResume and
 * onPause. It re-reads the amp state on every resume and on each device state change, so the row
 * matches a connection that changed while the drawer was paused. A clicked row becomes a new
 * fragment instance handed to the activity, and its list position is marked checked.
 */
package com.branera.amplifi.ui.drawer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.inject.Inject;
import com.branera.amplifi.R;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.events.DeviceStateChangeEvent;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.editor.EditorFragment;
import com.branera.amplifi.ui.music.MusicLibraryFragment;
import com.branera.amplifi.ui.settings.ProductSpecificSettingsFragment;
import com.branera.amplifi.ui.tones.MyTonesFragment;
import com.branera.amplifi.ui.tones.ToneSearchFragment;
import com.branera.amplifi.ui.tuner.TunerFragment;
import com.branera.amplifi.ui.volume.ProductSpecificVolumeFragment;

import roboguice.fragment.RoboFragment;

/**
 * The drawer's list of screens. The adapter is set by the subclass in onCreate and attached to
 * the list when the view is made; list positions are DrawerItems ordinals.
 */
public abstract class NavigationDrawerFragment extends RoboFragment {

    @Inject
    protected EditorBuffer editorBuffer;

    @Inject
    protected MainThreadBus bus;

    protected DrawerAdapter adapter;

    protected ListView listView;

    /**
     * Icon and name of the connected amp, shown in the hardware row while online.
     */
    protected int modelIconResource;
    protected String mOfficialModelName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter must already have been set by the subclass's onCreate, or the list starts
        // without one.
        listView = (ListView) inflater.inflate(R.layout.navigation_drawer, container, false);
        listView.setAdapter(adapter);
        // Runs only after listView is assigned, so the subclass can attach its listener to the
        // list.
        setListViewOnClickListener();
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        // The amp may have connected or gone while the drawer was not listening.
        refreshHardwareRow();
    }

    @Override
    public void onPause() {
        // Stops bus delivery while paused; onResume registers again and catches up with a refresh.
        bus.unregister(this);
        super.onPause();
    }

    /**
     * Makes a click on a row open its screen (selectItem); called once the list exists.
     */
    protected abstract void setListViewOnClickListener();

    /**
     * Shows the screen that belongs to the row in the host activity; headers open nothing.
     */
    protected void selectItem(DrawerItems item) {
        Fragment screen;
        switch (item) {
            case MY_TONES:
                screen = new MyTonesFragment();
                break;
            case TONE_SEARCH:
                screen = new ToneSearchFragment();
                break;
            case HARDWARE:
                screen = new ProductSpecificSettingsFragment();
                break;
            case EDITOR:
                screen = new EditorFragment();
                break;
            case TUNER:
                screen = new TunerFragment();
                break;
            case LEVEL:
                screen = new ProductSpecificVolumeFragment();
                break;
            case MUSIC_LIBRARY:
                screen = new MusicLibraryFragment();
                break;
            default:
                // Any other row, such as a header, returns here, so no row is checked and the
                // current screen stays.
                return;
        }
        // Checks the row at the enum's ordinal, which works because list positions follow
        // DrawerItems order.
        listView.setItemChecked(item.ordinal(), true);
        ((DrawerActivityInterface) getActivity()).changeFragment(screen, false);
    }

    /**
     * Sets the hardware row from the current amp state; the subclass knows the rows' looks.
     */
    protected abstract void setHardwareItem(boolean setItemOnStart);

    /**
     * Reads the connected amp's name and icon into the hardware row and redraws the list.
     */
    protected abstract void refreshDeviceInfo();

    /**
     * Each state change, whether connected or not, runs the same check as onResume.
     */
    public void onDeviceStateChanged(DeviceStateChangeEvent stateChangeEvent) {
        refreshHardwareRow();
    }

    private void refreshHardwareRow() {
        // The subclass may read the device's name and icon only when the connection is online and
        // a device is known; otherwise the row takes its offline look.
        if (editorBuffer.hasConnectedSppAndIsOnline() && editorBuffer.getConnectedLine6Device() != null) {
            refreshDeviceInfo();
        } else {
            setHardwareItem(false);
            // Resets the rows to the full DrawerItems list, so positions again equal ordinals,
            // then redraws.
            adapter.items = DrawerItems.values();
            adapter.notifyDataSetChanged();
        }
    }
}

/*
 * Shows the amps paired over Bluetooth that the connection manager accepts, and hands the chosen
 * one to the editor buffer. showDevices rebuilds the list from the adapter's bonded devices on
 * every resume. It also runs whenever the bus reports an audio sink or device state change, since
 * each row's status text depends on the buffer's connection. Subclasses supply the pictures
 * through setDevicePicture, which each row calls when it is drawn.
 */
package com.branera.amplifi.ui.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.branera.amplifi.R;
import com.branera.amplifi.device.DeviceConnectionManager;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.events.AudioSinkConnectedEvent;
import com.branera.amplifi.device.events.DeviceStateChangeEvent;
import com.branera.amplifi.device.models.Line6Device;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.base.AnalyticsRoboFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired amps the app supports, each with its picture; choosing one connects it.
 */
public abstract class DeviceSelectionFragment extends AnalyticsRoboFragment {

    @Inject
    protected DeviceConnectionManager deviceConnectionManager;

    @Inject
    protected EditorBuffer editorBuffer;

    @Inject
    protected MainThreadBus bus;

    private ListView deviceList;
    private View emptyLabel;
    private DeviceAdapter adapter;

    /**
     * Puts the amp's picture into the row's image view.
     */
    protected abstract void setDevicePicture(Line6Device device, ImageView devicePicture);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_selection_fragment, container, false);
        deviceList = (ListView) view.findViewById(R.id.lv_devices);
        emptyLabel = view.findViewById(R.id.tv_no_devices);
        adapter = new DeviceAdapter(inflater);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only hands the device to the buffer; the rows change only when showDevices runs
                // again.
                editorBuffer.userHasChosenLine6Device(adapter.getItem(position));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.settings_select_device);
        // Registering in onResume and unregistering in onPause limits updates to the resumed
        // screen. showDevices runs after registering, so the list is current on every return.
        bus.register(this);
        showDevices();
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Device selection";
    }

    public void onAudioSinkStateChanged(AudioSinkConnectedEvent audioSinkConnectedEvent) {
        showDevices();
    }

    public void onDeviceStateChanged(DeviceStateChangeEvent stateChangeEvent) {
        showDevices();
    }

    /**
     * Fills the list from the Bluetooth adapter's bonded devices that the app supports.
     */
    private void showDevices() {
        List<Line6Device> devices = new ArrayList<Line6Device>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth; then the list stays empty
        // and the empty label shows.
        if (bluetoothAdapter != null) {
            for (BluetoothDevice bluetoothDevice : bluetoothAdapter.getBondedDevices()) {
                // Bonded devices the connection manager does not support are left out.
                if (deviceConnectionManager.checkIfSupportedDevice(bluetoothDevice)) {
                    devices.add(new Line6Device(bluetoothDevice));
                }
            }
        }
        // The list is replaced as a whole, so devices unpaired since the last call disappear.
        adapter.clear();
        adapter.addAll(devices);
        emptyLabel.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class DeviceAdapter extends ArrayAdapter<Line6Device> {

        private final LayoutInflater inflater;

        DeviceAdapter(LayoutInflater inflater) {
            // ArrayAdapter never inflates resource 0, because getView is overridden and inflates
            // device_row itself.
            super(inflater.getContext(), 0);
            this.inflater = inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field below is set on each call.
            View row = convertView != null ? convertView : inflater.inflate(R.layout.device_row, parent, false);
            Line6Device device = getItem(position);
            ((TextView) row.findViewById(R.id.tv_device_name)).setText(device.getDeviceName());
            TextView status = (TextView) row.findViewById(R.id.tv_device_status);
            // Only the device with an SPP connection shows a status: connecting while the buffer
            // is still connecting, connected after that.
            if (editorBuffer.isConnectedSPP(device.getDevice())) {
                status.setText(editorBuffer.isConnecting() ? R.string.device_selection_connecting
                        : R.string.device_selection_connected);
            } else {
                // Clears text that a recycled row may still show from another device.
                status.setText("");
            }
            setDevicePicture(device, (ImageView) row.findViewById(R.id.iv_device_picture));
            return row;
        }
    }
}

/*
 * Adapter base for the navigation drawer, with one row per DrawerItems constant in declaration
 * order. Subclasses supply the row views. This class decides which rows can be tapped, using the
 * injected EditorBuffer for amp state and AccountManager for the stored user. Both are read again
 * on every isEnabled call, so rows follow the current state whenever the list asks.
 */
package com.branera.amplifi.ui.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.google.inject.Inject;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.credentials.UserData;
import com.branera.amplifi.device.EditorBuffer;

import roboguice.RoboGuice;

/**
 * Lists the drawer rows, one per DrawerItems constant, so a list position is the constant's
 * ordinal. Rows that need an online amp or a signed-in (non-guest) user are disabled otherwise.
 */
public abstract class DrawerAdapter extends BaseAdapter {

    /**
     * The enum's declaration order is the row order, so reordering the constants moves the rows.
     */
    protected DrawerItems[] items = DrawerItems.values();

    protected LayoutInflater layoutInflater;

    protected Context context;

    @Inject
    protected EditorBuffer editorBuffer;

    public DrawerAdapter(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        // Adapters are not created by the injector, so the buffer is injected here.
        RoboGuice.injectMembers(context, this);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they stay stable only while the enum stays the same.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row, which this adapter needs for
        // headers and for rows that are switched off.
        return false;
    }

    /**
     * Headers are never enabled. Bluetooth dependent rows need an online amp, user data
     * dependent rows a stored user that is not a guest.
     */
    @Override
    public boolean isEnabled(int position) {
        DrawerItems item = items[position];
        if (item.getType() == ItemType.HEADER) {
            return false;
        }
        if (item.isBluetoothDependent() && !editorBuffer.hasConnectedSppAndIsOnline()) {
            return false;
        }
        if (item.isUserDataDependent()) {
            UserData userData = AccountManager.getUserData(context);
            // A missing user and a guest are both refused.
            if (userData == null || userData.isAnonymous()) {
                return false;
            }
        }
        return true;
    }
}

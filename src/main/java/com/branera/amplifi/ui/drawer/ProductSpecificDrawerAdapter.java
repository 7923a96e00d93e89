/*
 * Builds drawer list rows whose look follows the device's connection state. Each call inflates a
 * layout chosen by the row's ItemType. Headers show only a label. Simple rows are greyed when
 * disabled, and five of them also get an off icon. The SUB hardware row shows a status sub-label
 * read from the inherited editor buffer. The SIMPLE case compares position with enum ordinals, so
 * the inherited items array must stay in DrawerItems.values() order.
 */
package com.branera.amplifi.ui.drawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branera.amplifi.R;
import com.branera.amplifi.device.models.ConnectedLine6Device;

public class ProductSpecificDrawerAdapter extends DrawerAdapter {
    public ProductSpecificDrawerAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is assigned here, but each handled case replaces it with a newly inflated
        // row, so recycled views are not reused.
        View view = convertView;
        DrawerItems item = items[position];

        switch (item.getType()) {
            case HEADER:
                view = layoutInflater.inflate(R.layout.row_header, parent, false);
                TextView tv = (TextView)view.findViewById(R.id.label);
                tv.setText(item.getLabel());
                break;
            case SIMPLE:
                // Inflate drawer row.
                view = layoutInflater.inflate(R.layout.drawer_row, parent, false);

                // Label.
                TextView label = (TextView)view.findViewById(R.id.label);

                // Set label text.
                label.setText(item.getLabel());

                // Label color.
                if (!isEnabled(position)) {
                    // isEnabled comes from the parent adapter. The same check also picks the icon
                    // variant below, so label colour and icon agree.
                    label.setTextColor(parent.getContext().getResources().getColor(R.color.disabled_gray));
                } else {
                    label.setTextColor(parent.getContext().getResources().getColor(R.color.light_gray));
                }

                ImageView iv = (ImageView)view.findViewById(R.id.icon);

                // Pick the enabled or disabled icon variant by ordinal.
                if (position == DrawerItems.TUNER.ordinal()) {
                    // setIconResource writes to the shared enum constant, so the chosen variant
                    // persists and is what getIconResource returns below. For example, a disabled
                    // TUNER row stores icon_tuner_off before the image is set.
                    item.setIconResource(isEnabled(position) ?
                                                 R.drawable.icon_tuner_white
                                                 : R.drawable.icon_tuner_off);
                }
                else if (position == DrawerItems.LEVEL.ordinal()) {
                    item.setIconResource(isEnabled(position) ?
                                                 R.drawable.icon_level_white
                                                 : R.drawable.icon_level_off);
                }
                else if (position == DrawerItems.MUSIC_LIBRARY.ordinal()) {
                    item.setIconResource(isEnabled(position) ?
                                                 R.drawable.icon_musiclib_white
                                                 : R.drawable.icon_musiclib_off);
                }
                else if (position == DrawerItems.MY_TONES.ordinal()) {
                    item.setIconResource(isEnabled(position) ?
                                                 R.drawable.fh_icon_librarian_white
                                                 : R.drawable.fh_icon_librarian_off);
                }
                else if (position == DrawerItems.TONE_SEARCH.ordinal()) {
                    item.setIconResource(isEnabled(position) ?
                                                 R.drawable.icon_favorites_white
                                                 : R.drawable.icon_favorites_off);
                }

                // Rows not matched above, such as EDITOR, keep their declared icon or the one last
                // stored by the fragment.
                iv.setImageResource(item.getIconResource());
                break;
            case SUB:
                // Inflate drawer row.
                view = layoutInflater.inflate(R.layout.drawer_row_sub, parent, false);

                // Labels.
                TextView labelMain = (TextView)view.findViewById(R.id.label);
                TextView labelSub = (TextView)view.findViewById(R.id.sub_label);

                // Icon.
                ImageView icon = (ImageView)view.findViewById(R.id.icon);

                // Set label text.
                labelMain.setText(item.getLabel());

                // Let the user know via sub-label what state the device hardware is in.
                if (editorBuffer.isInForceUpdateState()) {
                    // Checks run in priority order: a pending forced update wins over connecting,
                    // which wins over being connected and online. For example, a device that is
                    // both connecting and online reads as syncing.
                    labelSub.setText(R.string.please_update);
                }
                else if (editorBuffer.isConnecting()) {
                    labelSub.setText(R.string.amplifi_syncing);
                }
                else if (editorBuffer.hasConnectedSppAndIsOnline()) {
                    labelSub.setText(R.string.amplifi_connected);
                }
                else {
                    labelSub.setText(R.string.amplifi_none);
                    // Only the no-device branch changes the stored icon to the off variant; the
                    // other states keep the icon the fragment last set.
                    item.setIconResource(R.drawable.icon_fh_off);
                }


                // Label color. The labels appear disabled unless the Bluetooth device is connected and online.
                if (editorBuffer.hasConnectedSppAndIsOnline()) {
                    // Colour follows only the online check, independent of the sub-label branch
                    // above, so a syncing row is grey unless that check also holds.
                    labelMain.setTextColor(parent.getContext().getResources().getColor(R
                                                                                               .color.light_gray
                    ));
                    labelSub.setTextColor(parent.getContext().getResources()
                                                  .getColor(R.color.light_gray));
                }
                else {
                    labelMain.setTextColor(parent.getContext().getResources().getColor(R
                                                                                               .color.disabled_gray
                    ));
                    labelSub.setTextColor(parent.getContext().getResources().getColor(R
                                                                                              .color.disabled_gray
                    ));
                }

                // Use the Firehawk 1500 icon if that model is connected, otherwise the item's icon.
                icon.setImageResource(editorBuffer.getConnectedLine6Device() != null
                                              && editorBuffer.getConnectedLine6Device().getModel()
                                                      .equals(ConnectedLine6Device.Model.FIREHAWK_1500) ?
                                              R.drawable.icon_fh1500_white :
                                              item.getIconResource());

                break;
        }

        // An ItemType with no case here returns convertView untouched, which may be null.
        return view;
    }
}

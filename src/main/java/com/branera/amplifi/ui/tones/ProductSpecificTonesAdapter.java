/*
 * Binds local tones from a cursor into list rows. getItem moves the cursor and builds a ToneDB
 * from the current row. bindView has two modes: in multiple-choice mode it shows a checkbox driven
 * by the selection array. Otherwise it highlights the tone loaded in the editor buffer, wires the
 * arrow icon to the row position and shows the HD mark.
 */
package com.branera.amplifi.ui.tones;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branera.amplifi.R;
import com.branera.amplifi.device.data.Database;
import com.branera.amplifi.device.data.ToneDB;

public class ProductSpecificTonesAdapter extends TonesAdapter {

    public ProductSpecificTonesAdapter(Context context) {
        super(context);
    }

    @Override
    public ToneDB getItem(int index) {
        Cursor cursor = getCursor();
        // This moves the adapter's shared cursor. bindView passes the cursor's own position, so
        // the cursor stays on the same row during binding.
        cursor.moveToPosition(index);
        return Database.createFromCursor(cursor);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        TextView name = (TextView) view.findViewById(R.id.name);
        ToneDB tone = getItem(cursor.getPosition());
        name.setText(tone.getMetaName());

        // in case of choice mode multiple we are just selecting tones
        if (((ListView) parent).getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {

            // selection is indexed by cursor position, so it needs an entry for every row the
            // cursor holds.
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(selection[cursor.getPosition()]);
            // Each branch sets the background and the checkbox state, so a recycled row keeps
            // nothing from its previous binding.
            view.setBackgroundColor(context.getResources().getColor(R.color.black));

        } else {

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            checkBox.setVisibility(View.GONE);
            checkBox.setClickable(false);
            ImageView speaker = (ImageView) view.findViewById(R.id.speaker_icon);

            // Loaded tone
            if (tone.getRowId() == editorBuffer.getLoadedToneRowid()) { // current preset loaded
                // The loaded tone is matched by row id against the editor buffer, and only that
                // row gets the gradient and the speaker icon.
                view.setBackgroundResource(R.drawable.tone_highlight_gradient);
                speaker.setVisibility(View.VISIBLE);
            } else {
                view.setBackgroundColor(context.getResources().getColor(R.color.black));
                speaker.setVisibility(View.GONE);
            }

            // The listener is replaced on each bind, so a recycled row always reports the position
            // it was last bound to.
            final int position = cursor.getPosition();
            View right_arrow = view.findViewById(R.id.right_arrow_icon);
            right_arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When no arrow listener is set, the tap is ignored.
                    if (onArrowItemClickListener != null) {
                        onArrowItemClickListener.onArrowItemClicked(position);
                    }
                }
            });
            
            ImageView hdIndicator = (ImageView) view.findViewById(R.id.hd_indicator);
            if (tone.isHD()) {
                hdIndicator.setVisibility(View.VISIBLE);
            } else {
                hdIndicator.setVisibility(View.INVISIBLE);
            }

        }

    }

}

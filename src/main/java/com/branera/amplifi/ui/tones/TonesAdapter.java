/*
 * Adapts a cursor over the user's stored tones to list rows and keeps a multi-select flag for each
 * cursor position. swapCursor sizes the flag array for each new cursor, toggleSelection and
 * clearSelection change it and redraw, and getSelectedTones turns the set flags back into ToneDB
 * rows through the subclass's getItem. getView records the parent list before the framework binds
 * the row, so subclasses can read it in bindView.
 */
package com.branera.amplifi.ui.tones;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.google.inject.Inject;
import com.branera.amplifi.R;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.data.ToneDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;

/**
 * Rows of the user's tone database (cursor of Database.getSimpleTonesProjection columns). Keeps
 * the multi-select state per cursor position; the list the rows belong to is remembered for
 * bindView, which decides from its choice mode how a row looks.
 */
public abstract class TonesAdapter extends CursorAdapter {

    /**
     * Told when the arrow of a row is tapped.
     */
    public interface OnArrowItemClickListener {
        void onArrowItemClicked(int position);
    }

    /**
     * Adapters are not injected by RoboGuice, so the constructor injects this itself.
     */
    @Inject
    protected EditorBuffer editorBuffer;

    /**
     * The list showing the rows (set on every getView).
     */
    protected ViewGroup parent;

    /**
     * Selected flag per cursor position, reset with every new cursor.
     */
    protected boolean[] selection = new boolean[0];

    protected OnArrowItemClickListener onArrowItemClickListener;

    private final LayoutInflater layoutInflater;

    public TonesAdapter(Context context) {
        // The adapter starts with no cursor and flags 0, so it registers no content observer; rows
        // appear once swapCursor supplies a cursor.
        super(context, null, 0);
        layoutInflater = LayoutInflater.from(context);
        // editorBuffer stays null until this line, so it must not be used earlier in the
        // constructor.
        RoboGuice.injectMembers(context, this);
    }

    /**
     * The tone at this position (moves the cursor there).
     */
    @Override
    public abstract ToneDB getItem(int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stored before super.getView because CursorAdapter.getView calls newView and bindView,
        // which may read parent.
        this.parent = parent;
        return super.getView(position, convertView, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.tone_row, parent, false);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Swapping in the same cursor keeps the flags. Any other cursor, for example one with 12
        // rows, gets 12 fresh false flags, and a null cursor gets none.
        if (newCursor != getCursor()) {
            selection = new boolean[newCursor != null ? newCursor.getCount() : 0];
        }
        return super.swapCursor(newCursor);
    }

    public void setOnArrowItemClickListener(OnArrowItemClickListener onArrowItemClickListener) {
        this.onArrowItemClickListener = onArrowItemClickListener;
    }

    public void toggleSelection(int position) {
        // position must be below the current cursor's count, or the array access throws.
        selection[position] = !selection[position];
        notifyDataSetChanged();
    }

    public void clearSelection() {
        Arrays.fill(selection, false);
        notifyDataSetChanged();
    }

    public List<ToneDB> getSelectedTones() {
        List<ToneDB> tones = new ArrayList<ToneDB>();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i]) {
                // getItem moves the cursor, so after this loop the cursor rests on the last
                // selected row.
                tones.add(getItem(i));
            }
        }
        return tones;
    }
}

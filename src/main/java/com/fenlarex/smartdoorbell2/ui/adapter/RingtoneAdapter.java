/*
 * Lists the names from the ringtones string array and shows a check mark on one row, the selected
 * position.
 */
package com.fenlarex.smartdoorbell2.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.fenlarex.smartdoorbell2.R;

public class RingtoneAdapter extends ArrayAdapter<String> {

    /**
     * Row 0 is checked until a selection is set.
     */
    private int selectedPosition = 0;

    public RingtoneAdapter(Context context) {
        super(context, R.layout.item_ringtone, context.getResources().getStringArray(R.array.ringtones));
    }

    public void setSelectedPosition(int position) {
        // The list is not redrawn here, so the caller must call notifyDataSetChanged to move the
        // check mark.
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        // Set on every row, so recycled rows lose an old check mark. The cast needs the row
        // layout's root to be a CheckedTextView.
        row.setChecked(position == selectedPosition);
        return row;
    }
}

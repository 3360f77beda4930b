/*
 * Feeds a list view with log records. Each row shows the record's creation time and its "event"
 * text.
 */
package com.fenlarex.smartdoorbell2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.parse.ParseObject;
import com.fenlarex.smartdoorbell2.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LogAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Times use the device's default locale but a fixed 24-hour pattern.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private List<ParseObject> logs = new ArrayList<>();

    public LogAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Stores the caller's list itself and does not tell the view. The caller must call
     * notifyDataSetChanged, and later changes to that list show on the next redraw.
     */
    public void setLogs(List<ParseObject> logs) {
        this.logs = logs;
    }

    @Override
    public int getCount() {
        return logs.size();
    }

    @Override
    public ParseObject getItem(int position) {
        return logs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, which matches the driver's item clicks that pass the row number
        // as both position and id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given. Both texts are set every time, so no stale
        // values remain from the row's last use.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.item_log, parent, false);
        ParseObject log = logs.get(position);
        ((TextView) row.findViewById(R.id.log_time)).setText(timeFormat.format(log.getCreatedAt()));
        ((TextView) row.findViewById(R.id.log_event)).setText(log.getString("event"));
        return row;
    }
}

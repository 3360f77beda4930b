/*
 * Screen that lists the newest entries of the user's device log. loadLogs first finds the Thing
 * whose deviceID matches the current user's. It then fetches up to 25 Log objects pointing to that
 * Thing, newest first, fills the adapter and toggles an empty-state view. The list reloads when
 * the view is created, after a successful delete-all cloud call, and whenever a push broadcast
 * reaches the receiver registered between onResume and onPause. The delete-all button is hidden
 * when MainActivity.isReady is false.
 */
package com.fenlarex.smartdoorbell2.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.fenlarex.smartdoorbell2.MainActivity;
import com.fenlarex.smartdoorbell2.R;
import com.fenlarex.smartdoorbell2.util.AlertHelper;
import com.fenlarex.smartdoorbell2.ui.adapter.LogAdapter;

import java.util.HashMap;
import java.util.List;

public class LogFragment extends BaseFragment {

    private LogAdapter logAdapter;
    /**
     * Created once with the fragment, then registered and unregistered on each resume and pause.
     */
    private LogReceiver logReceiver = new LogReceiver();
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Set before onResume, so BaseFragment leaves the back key to default handling here.
        keyListenerDisabled = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_log, container, false);
        TextView trashBtn = (TextView) view.findViewById(R.id.log_trash);
        Typeface iconFont = Typeface.createFromAsset(host.getAssets(), "font/fontawesome-webfont.ttf");
        TextView backBtn = (TextView) view.findViewById(R.id.log_back);
        backBtn.setTypeface(iconFont);
        trashBtn.setTypeface(iconFont);
        // isReady is set by LoadingFragment at start-up. When it is false the button is hidden, so
        // its click handler below is never reached.
        if(!MainActivity.isReady){
            trashBtn.setVisibility(View.GONE);
        }
        trashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(host).setMessage(R.string.delete_all_log)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The loading indicator stays up until the cloud call returns;
                                // loadLogs then shows its own indicator.
                                AlertHelper.showLoading(host, true);
                                HashMap<String, String> params = new HashMap<>();
                                params.put("cmd", "delete_all_log");
                                ParseCloud.callFunctionInBackground("smartgateway", params, new FunctionCallback<Object>() {
                                    @Override
                                    public void done(Object o, ParseException e) {
                                        handleDeleteResult(o, e);
                                    }

                                    public void handleDeleteResult(Object result, ParseException e) {
                                        AlertHelper.showLoading(host, false);
                                        if (e == null) {
                                            // On success the list is reloaded from the server, not
                                            // cleared locally.
                                            loadLogs();
                                        } else {
                                            AlertHelper.showError(host, e);
                                        }
                                    }
                                });

                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // The empty handler leaves it to the dialog to dismiss itself.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });
        view.findViewById(R.id.log_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        emptyView = view.findViewById(R.id.log_NoLog);

        ListView logList = (ListView) view.findViewById(R.id.log_list);
        logAdapter = new LogAdapter(host);
        logList.setAdapter(logAdapter);
        // The first load runs only once the list and adapter exist, because the callbacks use
        // both.
        loadLogs();
        return view;
    }

    private void loadLogs(){
        // Every path below, success or failure at either query, hides this indicator again.
        AlertHelper.showLoading(host, true);
        ParseQuery<ParseObject> deviceQuery = ParseQuery.getQuery("Thing");
        // Needs a logged-in user; the deviceID stored on that user links it to its Thing.
        deviceQuery.whereEqualTo("deviceID", ParseUser.getCurrentUser().getString("deviceID"));
        deviceQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                handleThing(object, e);
            }

            public void handleThing(ParseObject object, ParseException e){
                if(e == null){
                    ParseQuery<ParseObject> logQuery = ParseQuery.getQuery("Log");
                    // Filters by a pointer to the Thing that was found, not by the deviceID
                    // string.
                    logQuery.whereEqualTo("thing", object);
                    // Together with the descending createdAt order, this fetches only the 25 most
                    // recent entries.
                    logQuery.setLimit(25);
                    logQuery.orderByDescending("createdAt");
                    logQuery.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> o, ParseException e) {
                            handleLogs(o, e);
                        }

                        public void handleLogs(List<ParseObject> logs, ParseException e){
                            AlertHelper.showLoading(host, false);
                            if(e == null){
                                // An empty result shows the no-log view. The adapter still
                                // receives the empty list, so old rows disappear.
                                if(logs.size() > 0){
                                    emptyView.setVisibility(View.GONE);
                                }else {
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                                logAdapter.setLogs(logs);
                                logAdapter.notifyDataSetChanged();
                            }else{
                                AlertHelper.showError(host, e);
                            }
                        }
                    });
                }else{
                    // A failed Thing lookup skips the log query, so the indicator has to be hidden
                    // here.
                    AlertHelper.showLoading(host, false);
                    AlertHelper.showError(host, e);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        // Listens for the push-message action, so each incoming push triggers a reload.
        filter.addAction("com.google.android.c2dm.intent.RECEIVE");
        host.registerReceiver(logReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is active only while the
        // screen is resumed.
        host.unregisterReceiver(logReceiver);
    }

    public class LogReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching broadcast reloads the full list, whatever it carries.
            loadLogs();
        }
    }
}

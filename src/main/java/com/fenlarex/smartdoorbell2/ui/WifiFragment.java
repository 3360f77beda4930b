/*
 * Provisions a doorbell onto the phone's Wi-Fi network and then registers it as a Thing for the
 * current user. The setup button starts two parallel jobs with the SSID and password typed in: an
 * EsptouchTask that broadcasts the credentials and a UdpDeviceSearchThread that listens for the
 * device. When the search reports a non-empty device id, provisioning is cancelled, a progress
 * dialog appears and the id is looked up in ThingStore. An existing id either returns to the
 * previous screen or shows a toast. A new id is saved as a Thing and linked to the user and
 * installation, and after a fixed delay the main screen opens. Leaving the fragment cancels both
 * jobs.
 */
package com.fenlarex.smartdoorbell2.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.espressif.iot.esptouch.IEsptouchResult;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.fenlarex.smartdoorbell2.R;
import com.fenlarex.smartdoorbell2.data.ThingStore;
import com.fenlarex.smartdoorbell2.network.DeviceIdListener;
import com.fenlarex.smartdoorbell2.network.EsptouchResultListener;
import com.fenlarex.smartdoorbell2.network.EsptouchTask;
import com.fenlarex.smartdoorbell2.network.UdpDeviceSearchThread;
import com.fenlarex.smartdoorbell2.network.WifiInfoProvider;
import com.fenlarex.smartdoorbell2.util.AlertHelper;

import java.util.List;
import java.util.concurrent.Callable;

public class WifiFragment extends BaseFragment implements EsptouchResultListener, DeviceIdListener {

    private WifiInfoProvider wifiScanner;
    private TextView ssidView;
    private EsptouchTask setupTask;
    private UdpDeviceSearchThread deviceSearchThread;
    private ProgressDialog progressDialog;
    /**
     * Holds the "from" argument; the value "setup" changes how an already registered device is
     * handled.
     */
    private String source = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState){
        Bundle b = this.getArguments();
        if (b != null) source = b.getString("from");
        final View root = inflater.inflate(R.layout.fragment_wifi, container, false);
        // The font is applied to the circle and back views, which are drawn as font glyphs.
        Typeface tf = Typeface.createFromAsset(host.getAssets(), "font/fontawesome-webfont.ttf");
        final TextView wifiCircle1 = root.findViewById(R.id.wifi_circle1);
        wifiCircle1.setTypeface(tf);
        final TextView wifiCircle2 = root.findViewById(R.id.wifi_circle2);
        wifiCircle2.setTypeface(tf);
        final TextView wifiCircle3 = root.findViewById(R.id.wifi_circle3);
        wifiCircle3.setTypeface(tf);
        final TextView wifiBack = root.findViewById(R.id.wifi_back);
        wifiBack.setTypeface(tf);

        keyListenerDisabled = true;
        wifiScanner = new WifiInfoProvider(host);
        ssidView = root.findViewById(R.id.ssid);

        // From API 28 reading the SSID needs coarse location, so that path may ask for permission
        // first. Older versions read it directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            loadSsid();
        } else {
            ssidView.setText(wifiScanner.getSsid());
        }
        root.findViewById(R.id.set_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWifiSetup(root);
            }
        });

        root.findViewById(R.id.wifi_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        return root;

    }

    private void loadSsid() {
        // The request goes through the fragment with code 2, so the answer arrives in
        // onRequestPermissionsResult below and not at the activity.
        if (host.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        else ssidView.setText(wifiScanner.getSsid());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The else belongs to the inner if: a refusal for code 2 empties the SSID field, and
        // startWifiSetup then stops with the no_wifi alert.
        if (requestCode == 2) if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ssidView.setText(wifiScanner.getSsid());
        else ssidView.setText("");
    }

    private void startWifiSetup(View root) {
        // The SSID is read back from the field as an EditText at tap time, so whatever text it
        // holds then is what gets used, not necessarily the scanned value.
        String ssidStr = ((EditText)root.findViewById(R.id.ssid)).getText().toString();
        if (ssidStr.length() == 0) AlertHelper.showAlert(host, null, getString(R.string.no_wifi));
        else {
            String bssidStr = wifiScanner.getBssid();
            setupTask = new EsptouchTask(host, this);
            // The BSSID comes from the scanner and not from the field, and the last two arguments
            // are fixed strings. The search thread gets the same SSID and password so both jobs
            // work with matching credentials.
            setupTask.execute(((EditText)root.findViewById(R.id.ssid)).getText().toString(), bssidStr, ((EditText)root.findViewById(R.id.wifi_password)).getText().toString(), "NO", "1");
            deviceSearchThread = new UdpDeviceSearchThread(((EditText) root.findViewById(R.id.ssid)).getText().toString(),((EditText) root.findViewById(R.id.wifi_password)).getText().toString(), this);
            deviceSearchThread.start();
        }
    }


    @Override
    public void onResult(IEsptouchResult result) {
        // Only a null result has an effect: it stops the UDP search. Non-null results are ignored,
        // so registration depends only on the search finding a device id.
        if (result == null) deviceSearchThread.stopSearch();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    private void showProgress() {
        // A new dialog is created on each call and replaces the field, so hideProgress can only
        // dismiss the latest one.
        progressDialog = new ProgressDialog(host);
        progressDialog.setTitle(getString(R.string.preparing));
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void registerThing(final String deviceId) {
        final ThingStore thingStore = new ThingStore();
        thingStore.findByDeviceId(deviceId, new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                onFindResult(objects, e);
            }

            public void onFindResult(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // An id already on record skips every save. Coming from "setup" pops back, and
                    // any exception from that is swallowed; otherwise a thing_exist toast is
                    // shown.
                    if (objects.size() > 0) {
                        Log.d("DoorBellApp", "From: " + source);
                        if ("setup".equals(source)) {
                            try {
                                getFragmentManager().popBackStack();
                            } catch(Exception ignored) {}
                        } else Toast.makeText(getContext(), R.string.thing_exist, Toast.LENGTH_LONG).show();
                        hideProgress();
                    } else {
                        // The Thing must be saved before the links below, because an error here
                        // shows the alert and returns before the installation, user or delayed
                        // navigation are touched.
                        final ParseObject thing = new ParseObject("Thing");
                        thing.put("deviceID", deviceId);
                        thing.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    final ParseUser user = ParseUser.getCurrentUser();
                                    final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                    installation.put("user", user);
                                    installation.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            // The user gets the deviceID and installationId only
                                            // after the installation save returns, and this
                                            // callback does not check its error.
                                            user.put("deviceID", deviceId);
                                            user.put("installationId", installation.getInstallationId());
                                            user.saveInBackground();
                                        }
                                    });
                                    thingStore.saveThing(thing, new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {

                                        }
                                    });
                                } else {
                                    hideProgress();
                                    AlertHelper.showError(host, e);
                                    return;
                                }
                                // Wait 15 seconds before switching to the main screen
                                (new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The sleep runs on its own thread so the UI stays
                                        // responsive while the dialog is shown. After 15,000 ms
                                        // the switch to MainFragment and the dismissal are posted
                                        // to the UI thread.
                                        SystemClock.sleep(15 * 1000);
                                        host.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showFragmentPlain(new MainFragment());
                                                hideProgress();
                                            }
                                        });
                                    }
                                })).start();
                            }
                        });
                    }
                } else {
                    Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show();
                    // Dismissal goes through the UI thread executor because the dialog may only be
                    // touched on that thread.
                    bolts.Task.call(new Callable<bolts.Task<Void>>() {
                        @Override
                        public bolts.Task<Void> call() {
                            hideProgress();
                            return null;
                        }
                    }, bolts.Task.UI_THREAD_EXECUTOR);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // leaving the screen ends the provisioning and the search for the gateway
        if (setupTask != null) setupTask.cancel();
        if (deviceSearchThread != null) deviceSearchThread.stopSearch();
    }

    @Override
    public void onDeviceIdFound(final String deviceId) {
        // Null or empty ids are ignored, so the search can report again without stopping
        // provisioning.
        if (deviceId != null && !deviceId.equals("")) {
            setupTask.cancel();
            if (host != null) {
                // The dialog is posted to the UI thread because this callback can arrive from the
                // search thread. registerThing itself is called directly, because its work and
                // callbacks go through Parse.
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress();
                    }
                });
            }
            registerThing(deviceId);
        }
    }
}

/*
 * Runs ESP-Touch Wi-Fi provisioning off the UI thread while a modal progress dialog is shown.
 * onPreExecute builds the dialog. doInBackground creates the library task from the string
 * parameters and blocks on executeForResults. onPostExecute then updates the dialog and reports
 * the first result to the EsptouchResultListener. The shared lock keeps the dialog's cancel
 * handler from touching the library task while the background thread is still creating and
 * configuring it. Parameters go in the order SSID, BSSID, password, hidden flag, device count.
 */
package com.fenlarex.smartdoorbell2.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.fenlarex.smartdoorbell2.R;

import java.util.Arrays;
import java.util.List;

public class EsptouchTask extends AsyncTask{

    private ProgressDialog dialog;

    private Context context;
    private IEsptouchTask esptouch;
    private EsptouchResultListener resultListener;
    private final Object lock = new Object();

    /**
     * Ignores per-device callbacks; every result is read from the list that executeForResults
     * returns.
     */
    private IEsptouchListener noOpListener = new IEsptouchListener() {
        @Override
        public void onEsptouchResultAdded(IEsptouchResult taskResult) {
        }
    };

    public EsptouchTask(Context context, EsptouchResultListener resultListener) {
        this.context = context;
        this.resultListener = resultListener;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.gateway_setting));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // If the user cancels before the background thread has created the task, esptouch
                // is still null and nothing is interrupted.
                synchronized (lock) {
                    if (esptouch != null) {
                        esptouch.interrupt();
                    }
                }
            }
        });

        dialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Waiting...", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
        );
        dialog.show();
        // Must come after show, since the dialog's buttons exist only once it is shown; the button
        // stays disabled until showResults enables it.
        dialog.getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Expects at least five strings. Index 3 is the hidden-SSID flag, which is true only for
     * exactly "YES", and index 4 is the device count. Fewer entries throw
     * ArrayIndexOutOfBoundsException, and a non-numeric count throws NumberFormatException.
     */
    protected List<IEsptouchResult> executeEsptouch(String... params) {
        int taskResultCount;
        synchronized (lock) {
            String apSsid = params[0];
            String apBssid = params[1];
            String apPassword = params[2];
            String apDeviceCount = params[4];
            String isSsidHiddenStr = params[3];
            boolean isSsidHidden = false;
            if (isSsidHiddenStr.equals("YES")) {
                isSsidHidden = true;
            }
            taskResultCount = Integer.parseInt(apDeviceCount);
            esptouch = new com.espressif.iot.esptouch.EsptouchTask(apSsid, apBssid, apPassword, isSsidHidden, context);
            esptouch.setEsptouchListener(noOpListener);
        }
        // Runs outside the lock, so the dialog's cancel handler can take the lock and interrupt
        // this blocking call.
        return esptouch.executeForResults(taskResultCount);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The raw AsyncTask passes parameters as Object[]; copyOf with String[].class converts
        // them and throws ArrayStoreException if any element is not a String.
        return executeEsptouch(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        showResults((List<IEsptouchResult>) o);
    }

    protected void showResults(List<IEsptouchResult> result) {
        dialog.getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(true);
        dialog.getButton(ProgressDialog.BUTTON_POSITIVE).setText(R.string.confirm);
        // Only the first result's cancelled or success state decides the branch; a cancelled run
        // leaves the dialog open with its button now enabled.
        IEsptouchResult firstTaskResult = result.get(0);
        if(firstTaskResult.isCancelled()) {
        }else if(firstTaskResult.isSuc()){
            StringBuilder sb = new StringBuilder();
            int count = 0;
            // At most five results are listed. For example, with 7 results the loop stops at count
            // 5 and the note reports 2 more.
            final int maxDisplayCount = 5;
            for (IEsptouchResult resultInList : result) {
                sb.append("Esptouch success, bssid = "
                        + resultInList.getBssid() + ",InetAddress = "
                        + resultInList.getInetAddress().getHostAddress() + "\n");
                count++;
                if (count >= maxDisplayCount) {
                    break;
                }
            }
            if (count < result.size()) {
                sb.append("\nthere's " + (result.size() - count) + " more result(s) without showing\n");
            }

            dialog.setMessage(sb.toString());
            dialog.dismiss();

            // Only the first result is reported, even when several devices answered.
            if (resultListener !=null){
                resultListener.onResult(result.get(0));
            }
        }else{
            // On failure the dialog stays open with the failure message; pressing the now-enabled
            // button cancels it, which interrupts the task.
            resultListener.onResult(null);
            dialog.setMessage(context.getString(R.string.set_fail));
        }
    }

    public void cancel() {
        dialog.dismiss();
        esptouch.interrupt();
    }
}

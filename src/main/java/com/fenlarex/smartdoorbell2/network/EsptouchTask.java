package com.fenlarex.smartdoorbell2.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.b.a.b_2;
import com.b.a.c_2;
import com.b.a.d_2;
import com.fenlarex.smartdoorbell2.R;

import java.util.Arrays;
import java.util.List;

public class EsptouchTask extends AsyncTask{

    private ProgressDialog dialog;

    private Context context;
    private com.b.a.e esptouch;
    private EsptouchResultListener resultListener;
    private final Object lock = new Object();

    private c_2 noOpListener = new c_2() {
        @Override
        public void a(d_2 taskResult) {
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
                synchronized (lock) {
                    if (esptouch != null) {
                        esptouch.a();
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
        dialog.getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    protected List<d_2> executeEsptouch(String... params) {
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
            esptouch = new b_2(apSsid, apBssid, apPassword, isSsidHidden, context);
            esptouch.a(noOpListener);
        }
        List<d_2> resultList = esptouch.a(taskResultCount);
        return resultList;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return executeEsptouch(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        showResults((List<d_2>) o);
    }

    protected void showResults(List<d_2> result) {
        dialog.getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(true);
        dialog.getButton(ProgressDialog.BUTTON_POSITIVE).setText(R.string.confirm);
        d_2 firstTaskResult = result.get(0);
        if(firstTaskResult.c()) {
        }else if(firstTaskResult.a()){
            StringBuilder sb = new StringBuilder();
            int count = 0;
            final int maxDisplayCount = 5;
            for (d_2 resultInList : result) {
                sb.append("Esptouch success, bssid = "
                        + resultInList.b() + ",InetAddress = "
                        + resultInList.d().getHostAddress() + "\n");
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

            if (resultListener !=null){
                resultListener.onResult(result.get(0));
            }
        }else{
            resultListener.onResult(null);
            dialog.setMessage(context.getString(R.string.set_fail));
        }
    }

    public void cancel() {
        dialog.dismiss();
        esptouch.a();
    }
}

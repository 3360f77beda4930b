/*
 * Shows simple dialogs: an alert with a single confirm button that only closes it, and a blocking
 * "please wait" progress dialog. At most one progress dialog exists at a time, held in a static
 * field shared by all activities.
 */
package com.fenlarex.smartdoorbell2.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.parse.ParseException;
import com.fenlarex.smartdoorbell2.R;

public class AlertHelper {

    /**
     * Shared across every host activity; showing a new one on any screen first closes the old one.
     */
    private static ProgressDialog progressDialog;

    public static AlertDialog showAlert(Activity host, String title, String message) {
        return new AlertDialog.Builder(host).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.confirm, null).show();
    }

    public static void showMessage(Activity host, String title, String message) {
        showAlert(host, title, message);
    }

    public static void showAlert(Activity host, ParseException e) {
        // Uses no title, so only the exception's message appears.
        showAlert(host, null, e.getMessage());
    }

    public static void showError(Activity host, ParseException e) {
        showAlert(host, e);
    }

    public static void showLoading(Activity host, boolean show) {
        setProgressVisible(host, show);
    }

    public static void setProgressVisible(Activity host, boolean show) {
        // Always closes the previous dialog first, so a call with show set to false simply hides
        // it, and a second call with true replaces the dialog instead of stacking another.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        if (show) {
            progressDialog = new ProgressDialog(host);
            progressDialog.setMessage(host.getString(R.string.please_wait));
            // The user cannot close it with back or an outside tap; only a later call with show
            // set to false does.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}

/*
 * Signs a user in with Parse from an email and password form, then sends them on according to the
 * account that comes back. An unverified email address opens a dialog that can resend the
 * confirmation or retry the login. An account that has a deviceID is linked to this Parse
 * installation and then opens MainFragment. Any other account goes to PairFragment. A successful
 * login also sets MainActivity.isReady and stores the email under "username" in the default
 * SharedPreferences. A separate dialog requests a password-reset mail, and the sign-up link pops
 * the back stack.
 */
package com.fenlarex.smartdoorbell2.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.fenlarex.smartdoorbell2.DoorBellApplication;
import com.fenlarex.smartdoorbell2.MainActivity;
import com.fenlarex.smartdoorbell2.R;
import com.fenlarex.smartdoorbell2.util.AlertHelper;

public class LoginFragment extends BaseFragment
{
    private EditText mailField;
    private EditText passwordField;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.keyListenerDisabled = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        this.mailField = view.findViewById(R.id.mail_login);
        this.passwordField = view.findViewById(R.id.password_login);
        // Each button only forwards to a private method, so the whole flow starts from
        // attemptLogin, showForgotPasswordDialog or openSignUp.
        view.findViewById(R.id.to_signup).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                LoginFragment.this.openSignUp();
            }
        });
        view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                LoginFragment.this.attemptLogin();
            }
        });
        view.findViewById(R.id.forget_password).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                LoginFragment.this.showForgotPasswordDialog();
            }
        });
        return view;
    }

    /**
     * Both buttons are created with null listeners, and their real listeners are attached only
     * after show(). An AlertDialog's buttons can be fetched only once it is shown, and a listener
     * set directly on the button replaces the default auto-dismiss. Because of that, the dialog
     * stays open after a resend, and only the login button dismisses it by hand.
     */
    private void showUnverifiedDialog(final String email, final String password){
        AlertDialog.Builder builder = new AlertDialog.Builder(this.host);
        builder.setMessage(R.string.verify_email_needed);
        builder.setNeutralButton(R.string.resend_confirm, null);
        builder.setPositiveButton(R.string.login, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the whole login again, so the server's current emailVerified value is
                // checked anew and the user gets past this dialog only once the address is
                // confirmed.
                LoginFragment.this.logIn(email, password);
                dialog.dismiss();
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertHelper.setProgressVisible(host, true);
                // After logIn succeeds, the current user is the account that was just signed in,
                // and that is the account whose confirmation is resent.
                ParseUser currentUser = ParseUser.getCurrentUser();
                // this actually sends the confirm email again
                currentUser.setEmail(currentUser.getEmail());
                currentUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        String message = LoginFragment.this.getString(R.string.confirm_send);
                        if (e != null) {
                            e.printStackTrace();
                            message = LoginFragment.this.getString(R.string.resend_confirm_fail);
                        }
                        AlertHelper.setProgressVisible(null, false);
                        // The application context is used here because this callback can run after
                        // the dialog is gone.
                        Toast.makeText(DoorBellApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Clears errors left from the last attempt before checking again. Both fields are checked only
     * for being empty; the email format is checked only in the reset dialog. The mail check runs
     * last, so when both fields are empty both get an error but focus lands on the mail field.
     */
    private void attemptLogin() {
        this.mailField.setError(null);
        this.passwordField.setError(null);
        String mail = this.mailField.getText().toString();
        String password = this.passwordField.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // The password must not be empty.
        if (TextUtils.isEmpty(password)) {
            this.passwordField.setError(this.getString(R.string.required));
            focusView = this.passwordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(mail)) {
            this.mailField.setError(this.getString(R.string.wrong_email));
            focusView = this.mailField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            return;
        }

        this.logIn(mail, password);
    }

    /**
     * Pops the back stack instead of creating a fragment, so the screen that shows is whatever was
     * added before this one.
     */
    private void openSignUp()
    {
        this.getFragmentManager().popBackStack();
    }

    private void openMainScreen()
    {
        showFragmentPlain(new MainFragment());
    }

    /**
     * The spinner can't be cancelled and is dismissed only in the login callback, which blocks
     * input while the request runs.
     */
    private void logIn(final String email, final String password)
    {
        Log.v("DoorbellApp", "_Login");
        final ProgressDialog progressDialog = new ProgressDialog(this.host);
        progressDialog.setMessage(this.getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        ParseUser.logInInBackground(email, password, new LogInCallback() {
            @Override
            public void done(final ParseUser user, ParseException e) {
                handleLogin(user, e);
            }

            public void handleLogin(final ParseUser user, ParseException e) {
                progressDialog.dismiss();
                if (user != null) {
                    // MainFragment reads this flag to decide whether to show the QR code and
                    // enable its learn button.
                    MainActivity.isReady = true;
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DoorBellApplication.getAppContext());
                    // The email typed in is stored as the username, so that is the form of the
                    // value kept here.
                    sharedPreferences.edit().putString("username", email).apply();
                    sharedPreferences.edit().remove("password").apply(); // Parse keeps the session instead
                    // Accounts without an emailVerified field skip this check. The Boolean cast
                    // unboxes the stored value, so false opens the dialog and true falls through.
                    if(user.containsKey("emailVerified") && !(Boolean) user.get("emailVerified")){
                        LoginFragment.this.showUnverifiedDialog(email, password);
                    }else if(user.containsKey("deviceID")){
                        // Ties this installation to the user, then copies its installationId onto
                        // the user. MainFragment.onResume compares that stored id with its own
                        // installation to detect a login elsewhere. Errors from both saves are
                        // ignored, and the main screen opens after the second save whatever its
                        // result.
                        final ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
                        currentInstallation.put("user", user);
                        currentInstallation.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                user.put("installationId", currentInstallation.getInstallationId());
                                user.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        LoginFragment.this.openMainScreen();
                                    }
                                });
                            }
                        });
                    } else {                        // no device paired yet
                        LoginFragment.this.showFragmentPlain(new PairFragment());
                    }
                } else {
                    // Reached only when no user came back, so e carries the reason for the
                    // failure.
                    AlertHelper.showError(LoginFragment.this.host, e);
                }
            }
        });
    }

    /**
     * The positive button gets an empty listener so that it is created. After show(), a View
     * listener replaces it, so input that fails the checks leaves the dialog open with an error on
     * the field. For example, "abc" passes the empty check but fails Patterns.EMAIL_ADDRESS and
     * shows wrong_email.
     */
    private void showForgotPasswordDialog() {
        final View emailView = LayoutInflater.from(this.host).inflate(R.layout.email, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.host);
        builder.setMessage(R.string.reuqest_reset_password);
        builder.setView(emailView);
        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        ).setNegativeButton(R.string.cancel, null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText = emailView.findViewById(R.id.edit_mail);
                String mail = editText.getText().toString();
                if (mail.isEmpty()) {
                    editText.setError(LoginFragment.this.getString(R.string.required));
                    return;
                }
                if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                    editText.setError(LoginFragment.this.getString(R.string.wrong_email));
                    return;
                }
                final ProgressDialog waitDialog = new ProgressDialog(LoginFragment.this.host);
                waitDialog.setMessage(LoginFragment.this.host.getString(R.string.please_wait));
                waitDialog.setCancelable(false);
                waitDialog.show();
                // The wait dialog blocks input until the callback dismisses it. It is replaced by
                // a result dialog, while the reset dialog itself stays open underneath.
                ParseUser.requestPasswordResetInBackground(mail, new RequestPasswordResetCallback()
                {
                    @Override
                    public void done(ParseException e) {
                        handleResult(e);
                    }

                    public void handleResult(ParseException e) {
                        waitDialog.dismiss();
                        String message;
                        // A null exception means the server accepted the request. Any error,
                        // whatever its code, shows the same generic failure message.
                        if (e == null)
                            message = LoginFragment.this.getString(R.string.reset_password_submitted);
                        else
                            message = LoginFragment.this.getString(R.string.request_fail);
                        new AlertDialog.Builder(LoginFragment.this.host).setMessage(message).setPositiveButton("OK", null).create().show();
                    }
                });
            }
        });
    }
}

/*
 * Registers a new account for the doorbell app and then leads the user through email confirmation
 * to either pairing or verification again. The signup button validates the four text fields, and
 * only if all checks pass does it create the user in the background behind a blocking spinner. On
 * success the email is stored as the saved username and a dialog opens offering login or another
 * confirmation mail. Login from that dialog opens pairing only when the account counts as
 * verified; otherwise the same dialog reopens with a different message. The other buttons switch
 * to the login screen or to QR scanning.
 */
package com.fenlarex.smartdoorbell2.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.fenlarex.smartdoorbell2.DoorBellApplication;
import com.fenlarex.smartdoorbell2.MainActivity;
import com.fenlarex.smartdoorbell2.R;
import com.fenlarex.smartdoorbell2.util.AlertHelper;

/**
 * Each button's click is routed through the single onClick switch below, so a new button needs
 * both a listener in onCreateView and a case there.
 */
public class SignUpFragment extends BaseFragment implements View.OnClickListener {

    private EditText emailField;
    private EditText emailConfirmField;
    private EditText passwordField;
    private EditText passwordConfirmField;

    @Override
    public void onCreate(Bundle savedState){
        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState){
        View root = inflater.inflate(R.layout.fragment_signup, container, false);
        emailField = root.findViewById(R.id.email);
        emailConfirmField = root.findViewById(R.id.email_confirm);
        passwordField = root.findViewById(R.id.password);
        passwordConfirmField = root.findViewById(R.id.password_confirm);

        root.findViewById(R.id.to_login).setOnClickListener(this);
        root.findViewById(R.id.signup).setOnClickListener(this);
        root.findViewById(R.id.qrcode).setOnClickListener(this);

        return root;
    }

    @Override
    public void onResume () {
        super.onResume();

        // The root view must be focusable and focused, or it never receives key events and the
        // back handler below would not run.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of Back is handled. It closes the whole host activity instead
                // of popping the fragment stack, and returning true stops any further handling of
                // that key.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    host.finish();
                    return true;
                }
                return false;
            }
        });
    }

    private void goToLogin() {
        showFragmentAnimated(new LoginFragment(), 2);
    }

    /**
     * Clears old errors first, then runs each check and keeps going after a failure, so every
     * invalid field shows its error at once.
     */
    private void attemptSignUp() {
        emailField.setError(null);
        emailConfirmField.setError(null);
        passwordField.setError(null);
        passwordConfirmField.setError(null);
        View focusView = null;

        final String email = emailField.getText().toString();
        String emailConfirmStr = emailConfirmField.getText().toString();

        final String password = passwordField.getText().toString();
        String passwordConfirmStr = passwordConfirmField.getText().toString();

        // Focus goes to the last failing check, because each one overwrites focusView. With
        // mismatched passwords and a malformed email, focus ends on emailField because the email
        // check runs last.
        boolean cancel = false;
        if (!email.equals(emailConfirmStr)) {
            emailField.setError(getString(R.string.email_not_match));
            emailConfirmField.setError(getString(R.string.email_not_match));
            focusView = emailField;
            cancel = true;
        }

        if (!password.equals(passwordConfirmStr)) {
            passwordField.setError(getString(R.string.password_not_match));
            passwordConfirmField.setError(getString(R.string.password_not_match));
            focusView = passwordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.required));
            focusView = passwordField;
            cancel = true;
        }

        // An email that is empty or does not match the platform email pattern gets wrong_email,
        // which replaces any email_not_match error set above on this field.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError(getString(R.string.wrong_email));
            focusView = emailField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The email is used as both username and email, so a duplicate account shows up as
            // USERNAME_TAKEN below. The push flag starts as true.
            final ParseUser user = new ParseUser();
            user.setUsername(email);
            user.setEmail(email);
            user.setPassword(password);
            user.put("push", true);

            final ProgressDialog progressDialog = new ProgressDialog(host);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog can't be cancelled, so the user can't start a second signup while this
            // one is pending. It is always dismissed first in the callback.
            progressDialog.setCancelable(false);
            progressDialog.show();
            user.signUpInBackground(new SignUpCallback() {
                @Override
                public void done(ParseException e) {
                    onSignUpResult(e);
                }

                public void onSignUpResult(ParseException e) {
                    progressDialog.dismiss();
                    if (e == null) {
                        // Even on success the current user is checked; if none is set, a generic
                        // signup_fail alert is shown instead of the verify dialog.
                        ParseUser currentUser = ParseUser.getCurrentUser();
                        if (currentUser != null) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DoorBellApplication.getAppContext());
                            preferences.edit().putString("username", email).apply();
                            preferences.edit().remove("password").apply(); // Parse keeps the session instead
                            Toast.makeText(DoorBellApplication.getAppContext(), R.string.signup_success, Toast.LENGTH_SHORT).show();
                            showVerifyDialog(email, password, R.string.confirm_send);
                        } else AlertHelper.showAlert(host, "", getString(R.string.signup_fail));
                    } else if (e.getCode() == ParseException.USERNAME_TAKEN) emailField.setError(getString(R.string.email_exist));
                    else AlertHelper.showError(host, e);
                }
            });
        }
    }

    /**
     * The email and password are kept in the click handlers so login can be attempted without
     * typing them again. The message resource changes with the caller: confirm_send after signup,
     * verify_email_needed after an unverified login.
     */
    private void showVerifyDialog(final String email, final String password, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        builder.setMessage(message);
        // Button listeners are passed as null here and set after show(), because getButton only
        // returns the buttons once the dialog is shown. This way a neutral tap does not close the
        // dialog.
        builder.setNeutralButton(R.string.resend_confirm, null);
        builder.setPositiveButton(R.string.login, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn(email, password);
                dialog.dismiss();
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertHelper.setProgressVisible(host, true);
                // Writing the current email back and saving is how the resend button asks for
                // confirmation again. A failed save logs the stack trace and switches the toast to
                // resend_confirm_fail.
                ParseUser user = ParseUser.getCurrentUser();
                user.setEmail(user.getEmail());
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        String noticeMessage = getString(R.string.confirm_send);
                        if (e != null) {
                            e.printStackTrace();
                            noticeMessage = getString(R.string.resend_confirm_fail);
                        }
                        AlertHelper.setProgressVisible(null, false);
                        Toast.makeText(DoorBellApplication.getAppContext(), noticeMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void logIn(String email, String password) {
        final ProgressDialog progressDialog = new ProgressDialog(host);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        ParseUser.logInInBackground(email, password, new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                onLoginResult(parseUser, e);
            }

            public void onLoginResult(ParseUser user, ParseException e) {
                // A missing emailVerified key counts as verified, so pairing opens in that case
                // too. Only an explicit non-true value reopens the dialog.
                if (user != null) {
                    MainActivity.isReady = true;
                    if (!user.containsKey("emailVerified") || user.get("emailVerified").equals(true)) showFragmentPlain(new PairFragment());
                    else showVerifyDialog(email, password, R.string.verify_email_needed);
                } else Toast.makeText(DoorBellApplication.getAppContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                // The spinner is dismissed last, after every branch, including failures that show
                // the exception message as a toast.
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.to_login:
                goToLogin();
                break;
            case R.id.signup:
                attemptSignUp();
                break;
            case R.id.qrcode:
                scanQrCode();
                break;
        }
    }

    private void scanQrCode() {
        // The scanner opens only if the camera permission is already granted. Otherwise the
        // request goes through the host activity with code 0, and nothing here reacts to the
        // answer, so the user has to tap again.
        if (ActivityCompat.checkSelfPermission(host, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) showFragmentPlain(new QrScanFragment());
        else ActivityCompat.requestPermissions(host, new String[]{Manifest.permission.CAMERA}, 0);
    }
}

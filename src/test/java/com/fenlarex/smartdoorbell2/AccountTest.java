/*
 * Drives the sign-up, e-mail verification, login and password-reset screens through MainActivity
 * against the local server. It checks both what the screens show and what the server stored or
 * mailed. The private helpers fill and submit the sign-up or login form by view id and read an
 * EditText's error text. Each test then waits for the expected screen or dialog with AppTest's
 * polling helpers. It cross-checks the result through REST queries, the preferences file and the
 * mail log. Every test makes its own address with newEmail, so no test depends on users that
 * another test created.
 */
package com.fenlarex.smartdoorbell2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.fenlarex.smartdoorbell2.ui.LoginFragment;
import com.fenlarex.smartdoorbell2.ui.MainFragment;
import com.fenlarex.smartdoorbell2.ui.PairFragment;
import com.fenlarex.smartdoorbell2.ui.SignUpFragment;
import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /**
     * Types all four sign-up fields and taps sign up; every call overwrites the fields, so a test
     * can resubmit on the same screen with new values.
     */
    private void fillSignUp(String email, String emailAgain, String password, String passwordAgain) {
        type(R.id.email, email);
        type(R.id.email_confirm, emailAgain);
        type(R.id.password, password);
        type(R.id.password_confirm, passwordAgain);
        tap(R.id.signup);
    }

    /**
     * Login is reached only through the to_login link on the sign-up screen, which a fresh start
     * shows when no user is saved, so the app must be started and navigated before logIn is used.
     */
    private void openLogin() {
        start();
        awaitScreen(SignUpFragment.class);
        tap(R.id.to_login);
        awaitScreen(LoginFragment.class);
    }

    private void logIn(String email, String password) {
        type(R.id.mail_login, email);
        type(R.id.password_login, password);
        tap(R.id.login);
    }

    /**
     * Gives the field's error as a String, or null when none is set, so it can be compared
     * directly with a resource string.
     */
    private String error(int id) {
        CharSequence error = ((EditText) view(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void signUpChecksFieldsCreatesAccountAndRefusesTakenEmail() throws Exception {
        start();
        awaitScreen(SignUpFragment.class);
        // An invalid address with mismatched passwords marks the email field and the
        // confirm-password field; nothing reaches the server yet.
        fillSignUp("not an email", "not an email", "pw1", "pw2");
        assertEquals(string(R.string.wrong_email), error(R.id.email));
        assertEquals(string(R.string.password_not_match), error(R.id.password_confirm));
        // Valid but differing addresses with empty passwords mark the confirm-email field and flag
        // the password as required.
        fillSignUp("a@example.com", "b@example.com", "", "");
        assertEquals(string(R.string.email_not_match), error(R.id.email_confirm));
        assertEquals(string(R.string.required), error(R.id.password));

        // A fresh address passes every check; once confirm_send shows, the server holds the user
        // with push on, preferences keep the username but no password, and a verify_email link has
        // been mailed.
        String email = newEmail();
        fillSignUp(email, email, "pw1", "pw1");
        awaitDialog(string(R.string.confirm_send));
        JSONObject user = findUser(email);
        assertEquals(email, user.getString("username"));
        assertTrue(user.getBoolean("push"));
        assertEquals(email, preferences().getString("username", null));
        assertFalse(preferences().contains("password"));
        assertNotNull(mailedLink(email, "verify_email"));

        // The same dialog is still up; after dismissing it, signing up again with the same address
        // makes the server refuse, and the error arrives asynchronously, hence await rather than
        // an assert.
        AlertDialog dialog = awaitDialog(string(R.string.confirm_send));
        dialog.dismiss();
        fillSignUp(email, email, "pw2", "pw2");
        await("taken email error", () -> string(R.string.email_exist).equals(error(R.id.email)));
    }

    @Test
    public void mailedLinkVerifiesAccountAndLogInGoesToPairing() throws Exception {
        start();
        awaitScreen(SignUpFragment.class);
        String email = newEmail();
        fillSignUp(email, email, "pw1", "pw1");
        // Confirming the first dialog leads to verify_email_needed, which stays open while its
        // other buttons are tried.
        AlertDialog dialog = awaitDialog(string(R.string.confirm_send));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog = awaitDialog(string(R.string.verify_email_needed));

        // The neutral button resends the mail: a progress dialog shows at once, and a confirm_send
        // toast follows when the server has answered.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        await("resent", () -> string(R.string.confirm_send).equals(ShadowToast.getTextOfLatestToast()));
        // mailedLink returns the last matching link, so this is the resent one; opening it
        // verifies the account on the server.
        String link = mailedLink(email, "verify_email");
        assertEquals(200, open(link));
        assertTrue(findUser(email).getBoolean("emailVerified"));

        // With the account now verified, the positive button carries the user on to pairing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitScreen(PairFragment.class);
    }

    @Test
    public void logInLinksInstallationOfPairedUserAndGoesToMainScreen() throws Exception {
        String email = newEmail();
        // The user is made directly on the server, verified and with a deviceID already set, so
        // after login the app treats it as paired.
        createUser(email, "pw1", true, new JSONObject().put("deviceID", "feedbeef0002"));
        openLogin();
        logIn(email, "pw1");
        awaitScreen(MainFragment.class);
        assertFalse(preferences().contains("password"));
        // Polled, because the app writes this phone's installationId to the user record in the
        // background after login.
        await("installationId on the user", () -> ParseInstallation.getCurrentInstallation().getInstallationId() .equals(findUser(email).optString("installationId")));
    }

    @Test
    public void logInRefusesWrongPasswordAsksUnverifiedAndSendsUnpairedToPairing() throws Exception {
        String verified = newEmail();
        String unverified = newEmail();
        createUser(verified, "pw1", true, new JSONObject());
        createUser(unverified, "pw1", false, new JSONObject());
        openLogin();

        // A wrong password gives a dialog with exactly this message and leaves the login screen
        // usable for the next attempts.
        logIn(verified, "wrong");
        awaitDialog("Invalid username/password.").dismiss();

        logIn(unverified, "pw1");
        // A correct password on an unverified account is held back with verify_email_needed.
        awaitDialog(string(R.string.verify_email_needed)).dismiss();

        // A verified user with no deviceID is sent to pairing rather than to the main screen.
        logIn(verified, "pw1");
        awaitScreen(PairFragment.class);
    }

    @Test
    public void forgotPasswordMailsResetLink() throws Exception {
        String email = newEmail();
        createUser(email, "pw1", true, new JSONObject());
        openLogin();
        tap(R.id.forget_password);
        AlertDialog dialog = awaitDialog(string(R.string.reuqest_reset_password));
        EditText mail = dialog.findViewById(R.id.edit_mail);
        // Submitting with the address empty marks edit_mail as required and keeps the dialog open,
        // so the same dialog is submitted again after the address is filled in.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(string(R.string.required), mail.getError().toString());
        mail.setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation dialog alone is not enough: a request_password_reset link must also
        // appear in the mail log for this address.
        awaitDialog(string(R.string.reset_password_submitted));
        assertNotNull(mailedLink(email, "request_password_reset"));
    }
}

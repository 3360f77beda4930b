/*
 * Checks where the app lands on start for each kind of saved login: none, a verified user with a
 * deviceID, one without, an unverified user, and a login whose password changed on the server
 * afterwards. Each case creates the server user, saves its credentials locally, then starts the
 * app and waits for the expected screen.
 */
package com.fenlarex.smartdoorbell2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenlarex.smartdoorbell2.ui.LoginFragment;
import com.fenlarex.smartdoorbell2.ui.MainFragment;
import com.fenlarex.smartdoorbell2.ui.PairFragment;
import com.fenlarex.smartdoorbell2.ui.SignUpFragment;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

    @Test
    public void withoutSavedUserStartShowsSignUpAndLoginLinksBack() {
        start();
        awaitScreen(SignUpFragment.class);
        tap(R.id.to_login);
        awaitScreen(LoginFragment.class);
        tap(R.id.to_signup);
        awaitScreen(SignUpFragment.class);
    }

    @Test
    public void savedPairedUserGoesToMainScreen() throws Exception {
        String email = newEmail();
        // The third argument is true here and false in the unverified case below; only the
        // deviceID field separates this case from the pairing one.
        createUser(email, "pw1", true, new JSONObject().put("deviceID", "feedbeef0001"));
        savedUser(email, "pw1");
        start();
        awaitScreen(MainFragment.class);
    }

    @Test
    public void savedUnpairedUserGoesToPairing() throws Exception {
        String email = newEmail();
        createUser(email, "pw1", true, new JSONObject());
        savedUser(email, "pw1");
        start();
        awaitScreen(PairFragment.class);
    }

    @Test
    public void savedUnverifiedUserIsLoggedOutToSignUp() throws Exception {
        String email = newEmail();
        createUser(email, "pw1", false, new JSONObject());
        savedUser(email, "pw1");
        start();
        awaitScreen(SignUpFragment.class);
        // An unverified user is logged out as well as sent to sign-up.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void savedLogInThatNoLongerHoldsShowsToastAndSignUp() throws Exception {
        String email = newEmail();
        createUser(email, "pw1", true, new JSONObject());
        savedUser(email, "pw1");
        // The password changes on the server after the credentials are saved, so the saved login
        // fails when the app starts.
        rest("PUT", "users/" + findUser(email).getString("objectId"), new JSONObject().put("password", "changed elsewhere"));
        start();
        awaitScreen(SignUpFragment.class);
        assertEquals(string(R.string.invalid_user), ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());
    }
}

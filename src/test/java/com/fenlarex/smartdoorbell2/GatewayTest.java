/*
 * Covers the screens reached once a user is paired: main, learn, log and settings. It also covers
 * the push receivers. Most tests begin with ownerOnMainScreen, so a saved owner and a Thing for
 * the gateway already exist. Others point a user's deviceID at an id for which the app reports the
 * gateway offline, to reach those paths. A card is offered by writing .run/card, and the card's
 * entries in .run/server.log are counted to know when the server has read it. takeCardAway deletes
 * that file after every test, so no card carries over into the next one.
 */
package com.fenlarex.smartdoorbell2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenlarex.smartdoorbell2.ui.LearnFragment;
import com.fenlarex.smartdoorbell2.ui.LogFragment;
import com.fenlarex.smartdoorbell2.ui.MainFragment;
import com.fenlarex.smartdoorbell2.ui.SetupFragment;
import com.fenlarex.smartdoorbell2.ui.SignUpFragment;
import com.parse.ParseUser;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class GatewayTest extends AppTest {

    @After
    public void takeCardAway() throws Exception {
        // deleteIfExists also succeeds when the test never wrote a card.
        Files.deleteIfExists(Paths.get(".run/card"));
    }

    private ListView list(int id) {
        return (ListView) view(id);
    }

    private String row(ListView list, int position) {
        // Builds the row fresh from the adapter instead of reading a laid-out child, so any
        // position can be read even if the list has not been drawn.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.log_event)).getText().toString();
    }

    @Test
    public void ownerSeesActiveGatewayAndShareCodeMadeOnce() throws Exception {
        String email = ownerOnMainScreen();
        assertTrue(view(R.id.main_learn).isEnabled());
        assertNotNull(((ImageView) view(R.id.main_qrcode)).getDrawable());
        // The app writes the share token to the server in the background, so it is polled rather
        // than asserted.
        await("share token", () -> findUser(email).has("token"));
    }

    @Test
    public void offlineGatewayDisablesButtonsAndOffersReconnect() throws Exception {
        String email = newEmail();
        // With this deviceID the main screen shows gateway_offline and keeps open and learn
        // disabled.
        createUser(email, "pw1", true, new JSONObject().put("deviceID", "0ff1ine00000"));
        savedUser(email, "pw1");
        start();
        awaitScreen(MainFragment.class);
        AlertDialog dialog = awaitDialog(string(R.string.gateway_offline));
        assertFalse(view(R.id.main_open).isEnabled());
        assertFalse(view(R.id.main_learn).isEnabled());
        // The negative button retries; a count above two with a different dialog on top shows that
        // a new dialog appeared after the retry.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await("offline again after reconnect", () -> ShadowDialog.getShownDialogs().size() > 2
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() != dialog);
    }

    @Test
    public void loginElsewhereLogsOut() throws Exception {
        String email = pairedOwner();
        // A different installationId on the server makes the app report another_login at start;
        // confirming logs out and returns to sign-up.
        rest("PUT", "users/" + findUser(email).getString("objectId"), new JSONObject().put("installationId", "another-phone"));
        start();
        awaitDialog(string(R.string.another_login)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitScreen(SignUpFragment.class);
        await("logged out", () -> ParseUser.getCurrentUser() == null);
    }

    @Test
    public void openLogsTheDoorAndGoneAccountIsSentToSignUp() throws Exception {
        String email = ownerOnMainScreen();
        tap(R.id.main_open);
        String event = "Door opened by " + email;
        // Exactly one Log row must carry the owner's address.
        await("log entry", () -> query("Log", new JSONObject().put("event", event)).length() == 1);
        // With the account deleted on the server, the next open attempt shows account_del, whose
        // confirmation sends the user back to sign-up.
        rest("DELETE", "users/" + findUser(email).getString("objectId"), null);
        await("button back", () -> view(R.id.main_open).isEnabled());
        tap(R.id.main_open);
        awaitDialog(string(R.string.account_del)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitScreen(SignUpFragment.class);
    }

    @Test
    public void learnNeedsNameReportsNoCardAndKeepsPresentedCard() throws Exception {
        // The user's REST path is kept so its deviceID can be switched while the learn screen is
        // open.
        String user = "users/" + findUser(ownerOnMainScreen()).getString("objectId");
        tap(R.id.main_learn);
        LearnFragment learn = awaitScreen(LearnFragment.class);
        ListView rings = list(R.id.ring_list);
        // Selects position 2 through performItemClick, so the list's checked state follows as it
        // would on a real tap.
        rings.performItemClick(rings.getAdapter().getView(2, null, rings), 2, 2);
        assertTrue(((android.widget.Checkable) rings.getAdapter().getView(2, null, rings)).isChecked());
        // Without a name, learn is refused and lear_name shows required.
        tap(R.id.start_learn);
        assertEquals(string(R.string.required), ((EditText) view(R.id.lear_name)).getError().toString());

        type(R.id.lear_name, "Front door card");
        tap(R.id.start_learn);
        // With a name but no card file, the app reports no_card_info.
        awaitDialog(string(R.string.no_card_info)).dismiss();

        Files.write(Paths.get(".run/card"), "04A1B2C3D4E5F607".getBytes());
        // The count of card reads so far; a rise tells the test the server has just answered with
        // the card.
        long reads = cardReads();
        assertTrue(view(R.id.start_learn).performClick()); // the app takes the answer when this thread lets it
        // Waits at most 2000 rounds of 20 ms, about 40 seconds, without idling the looper, so the
        // app's handling of that answer stays queued.
        for (int i = 0; i < 2000 && cardReads() == reads; i++) {
            Thread.sleep(20);
        }
        rest("PUT", user, new JSONObject().put("deviceID", "0ff1ine00000")); // the gateway goes away before keeping it
        // Dismissing gateway_offline leaves the learn screen usable for a retry.
        awaitDialog(string(R.string.gateway_offline)).dismiss();
        // With the real deviceID back, a new attempt completes and shows the dialog holding
        // learn_dialog2_continue.
        rest("PUT", user, new JSONObject().put("deviceID", gatewayId()));
        tap(R.id.start_learn);
        await("done dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.learn_dialog2_continue) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.learn_dialog2_continue).performClick();
        // Continuing clears the name, moves the ring choice back to position 0 and stays on the
        // learn screen.
        await("form reset", () -> ((EditText) view(R.id.lear_name)).getText().length() == 0);
        assertTrue(((android.widget.Checkable) rings.getAdapter().getView(0, null, rings)).isChecked());
        assertTrue(learn.isResumed());
    }

    // how often the server has answered get_card_uid with the test's card
    private static long cardReads() throws Exception {
        // A line counts only if it names both get_card_uid and this card; the log file must exist,
        // or readAllLines throws.
        return Files.readAllLines(Paths.get(".run/server.log")).stream()
                .filter(line -> line.contains("get_card_uid") && line.contains("04A1B2C3D4E5F607")).count();
    }

    @Test
    public void logListsEntriesNewestFirstDeletesAllAndReloadsOnPush() throws Exception {
        // Deleting the Thing first means ownerOnMainScreen creates a new one, so Log rows from
        // earlier runs point at a Thing that no longer exists, and only two entries can appear.
        unregister(gatewayId());
        String email = ownerOnMainScreen();
        addLog("Doorbell rang");
        tap(R.id.main_open);
        await("button back", () -> view(R.id.main_open).isEnabled());
        tap(R.id.main_log);
        awaitScreen(LogFragment.class);
        await("two entries", () -> list(R.id.log_list).getAdapter().getCount() == 2);
        // Newest first: the open made after addLog sits at position 0.
        assertEquals("Door opened by " + email, row(list(R.id.log_list), 0));
        assertEquals("Doorbell rang", row(list(R.id.log_list), 1));

        tap(R.id.log_trash);
        awaitDialog(string(R.string.delete_all_log)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming delete_all_log the list empties and log_NoLog is shown.
        await("empty view", () -> view(R.id.log_NoLog).getVisibility() == View.VISIBLE);
        assertEquals(0, list(R.id.log_list).getAdapter().getCount());

        addLog("Doorbell rang again");
        // A bare c2dm RECEIVE broadcast with no payload is enough to make the open log screen
        // reload and pick up the new row.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"));
        await("reloaded", () -> list(R.id.log_list).getAdapter().getCount() == 1);
    }

    private void addLog(String event) throws Exception {
        // Needs a Thing for the gateway; getJSONObject(0) throws when there is none.
        JSONObject thing = things(gatewayId()).getJSONObject(0);
        // The thing field is a Parse Pointer object naming the Thing's objectId, so the row is
        // linked to that gateway.
        rest("POST", "classes/Log", new JSONObject().put("event", event).put("thing", new JSONObject()
                .put("__type", "Pointer").put("className", "Thing").put("objectId", thing.getString("objectId"))));
    }

    /**
     * Opens a settings row that asks for the password, fills edit_password and submits, returning
     * the dialog so the caller can check its error or whether it closed.
     */
    private AlertDialog confirmWithPassword(int row, String password) {
        tap(row);
        AlertDialog dialog = awaitDialog(string(R.string.enter_password));
        ((EditText) dialog.findViewById(R.id.edit_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void settingsKeepVolumeAndPushAndCheckPasswordBeforeDeletingCards() throws Exception {
        String email = ownerOnMainScreen();
        tap(R.id.main_cog);
        awaitScreen(SetupFragment.class);
        assertEquals("1.0", ((TextView) view(R.id.set_version)).getText().toString());
        SeekBar volume = (SeekBar) view(R.id.set_volume);
        // A stop without a move sends the shown value; the bar is re-enabled once the gateway
        // answers, and only then does the preference read 10.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume); // touched, not moved
        await("gateway answered", volume::isEnabled);
        assertEquals(10, preferences().getInt("volume", 0));
        volume.setProgress(7);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        // The default of 10 keeps a missing key from passing; only a stored 7 ends the wait.
        await("volume kept", () -> preferences().getInt("volume", 10) == 7);

        view(R.id.setup_push).performClick();
        // Switching push off is written to the user's push field on the server.
        await("push off", () -> !findUser(email).getBoolean("push"));

        // A wrong password leaves the dialog open and sets wrong_password on the field
        // asynchronously; the same dialog then accepts pw1 and closes.
        AlertDialog dialog = confirmWithPassword(R.id.setup_delete_card, "wrong");
        EditText field = dialog.findViewById(R.id.edit_password);
        await("wrong password", () -> field.getError() != null);
        assertEquals(string(R.string.wrong_password), field.getError().toString());
        field.setText("pw1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("dialog closed", () -> !dialog.isShowing());
    }

    @Test
    public void deleteShareRemovesGuestsAndRenewsToken() throws Exception {
        String email = ownerOnMainScreen();
        await("share token", () -> findUser(email).has("token"));
        String token = findUser(email).getString("token");
        // Creates a user named guest followed by the token, with owner set to this address, as a
        // guest who joined with the share code.
        rest("POST", "users", new JSONObject().put("username", "guest" + token).put("password", "g")
                .put("owner", email).put("deviceID", gatewayId()));
        tap(R.id.main_cog);
        awaitScreen(SetupFragment.class);
        String shown = ParseUser.getCurrentUser().getString("token");
        tap(R.id.setup_delete_share);
        // Cancelling the password dialog must leave the current token as it was.
        awaitDialog(string(R.string.enter_password)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(shown, ParseUser.getCurrentUser().getString("token"));
        // After the correct password, every user owned by this address is deleted and a new token
        // is written.
        confirmWithPassword(R.id.setup_delete_share, "pw1");
        await("guest removed", () -> query("_User", new JSONObject().put("owner", email)).length() == 0);
        await("token renewed", () -> !token.equals(findUser(email).getString("token")));
    }

    @Test
    public void unpairWaitsForGatewayThenResetsItAndLogsOut() throws Exception {
        String email = ownerOnMainScreen();
        String user = "users/" + findUser(email).getString("objectId");
        // With an unanswering deviceID the first unpair stops at gateway_offline and stays in
        // settings.
        rest("PUT", user, new JSONObject().put("deviceID", "0ff1ine00000"));
        tap(R.id.main_cog);
        awaitScreen(SetupFragment.class);
        confirmWithPassword(R.id.setup_delete_pair, "pw1");
        awaitDialog(string(R.string.gateway_offline)).dismiss();
        assertTrue(top() instanceof SetupFragment);
        // With the real id back, unpair deletes the Thing, removes deviceID from the user and logs
        // out to sign-up.
        rest("PUT", user, new JSONObject().put("deviceID", gatewayId()));
        confirmWithPassword(R.id.setup_delete_pair, "pw1");
        awaitScreen(SignUpFragment.class);
        assertEquals(0, things(gatewayId()).length());
        assertFalse(findUser(email).has("deviceID"));
    }

    @Test
    public void logOutAsksThenDetachesInstallation() throws Exception {
        ownerOnMainScreen();
        tap(R.id.main_cog);
        awaitScreen(SetupFragment.class);
        tap(R.id.setup_logout);
        // The logout dialog must be confirmed before the user is sent back to sign-up.
        awaitDialog(string(R.string.logout)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitScreen(SignUpFragment.class);
        await("logged out", () -> ParseUser.getCurrentUser() == null);
    }

    @Test
    public void pushedMessageShowsNotificationThatOpensTheApp() throws Exception {
        start();
        Context app = RuntimeEnvironment.getApplication();
        // A Parse push broadcast for the app's package, with the alert text in com.parse.Data,
        // must yield exactly one notification showing that text.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", new JSONObject().put("alert", "Someone is at the door").toString()));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        assertEquals("Someone is at the door", shadowOf(manager).getAllNotifications().get(0).extras
                .getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        // opening it hands Parse's open intent to the app's receiver, which starts the app
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // The notification's content intent carries Parse's OPEN action, and the first receiver
        // registered for it must be Gcm.
        assertEquals("com.parse.push.intent.OPEN", open.getAction());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(open).get(0) instanceof Gcm);
    }
}

/*
 * Plays an owner's phone and then a guest's phone in one run. The owner reaches the main screen,
 * and the test keeps the QR bitmap shown there. scan() restarts the app logged out, reaches the
 * scan screen and hands a picture straight to the camera view. picture() renders text as such a
 * picture, here an unrelated URL that must be refused. The test then checks what a guest may see
 * and that logging out removes the guest's user on the server. It also checks that a changed owner
 * token voids the old code.
 */
package com.fenlarex.smartdoorbell2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.fenlarex.smartdoorbell2.ui.MainFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.fenlarex.smartdoorbell2.ui.QrScanFragment;
import com.fenlarex.smartdoorbell2.ui.SetupFragment;
import com.fenlarex.smartdoorbell2.ui.SignUpFragment;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShareTest extends AppTest {

    // a guest's phone: the app started anew, showing the camera the given picture
    private void scan(Bitmap picture) {
        // Without a saved user the restarted app must open on sign-up; the old activity goes
        // through pause, stop and destroy before start() builds a new one.
        ParseUser.logOut();
        controller.pause().stop().destroy();
        start();
        awaitScreen(SignUpFragment.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(R.id.qrcode);
        awaitScreen(QrScanFragment.class);
        ((QRCodeReaderView) view(R.id.camera)).onFrame(picture);
    }

    private static Bitmap picture(String text) throws Exception {
        // Matrix and bitmap are both 240 by 240, so each bit maps to exactly one pixel.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.RGB_565);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return picture;
    }

    @Test
    public void guestJoinsFromOwnersCodeAfterAnUnrelatedOneUntilTheShareIsDeleted() throws Exception {
        String owner = ownerOnMainScreen();
        Bitmap code = ((BitmapDrawable) ((ImageView) view(R.id.main_qrcode)).getDrawable()).getBitmap();
        // The guest's scan relies on the owner's record holding a token, so the test waits for it
        // first.
        await("share token", () -> findUser(owner).has("token"));

        scan(picture("https://example.com/"));
        awaitDialog(string(R.string.qrcode_fail)).dismiss();
        // Running the main looper's queued work lets the dismissal finish before the next frame
        // reaches the same camera view, which must still be scanning.
        shadowOf(Looper.getMainLooper()).idle();
        ((QRCodeReaderView) view(R.id.camera)).onFrame(code);
        awaitScreen(MainFragment.class);
        await("gateway online", () -> view(R.id.main_open).isEnabled());
        assertEquals(owner, ParseUser.getCurrentUser().getString("owner"));
        assertFalse(view(R.id.main_learn).isEnabled());
        assertEquals(View.GONE, view(R.id.main_qrcode).getVisibility());
        tap(R.id.main_cog);
        awaitScreen(SetupFragment.class);
        assertEquals(View.GONE, view(R.id.setup_delete_share).getVisibility());
        String guest = ParseUser.getCurrentUser().getObjectId();

        tap(R.id.setup_logout);
        awaitDialog(string(R.string.logout)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitScreen(SignUpFragment.class);
        // An empty result for the guest's id shows that logging out removed the user record
        // itself, not only the local session.
        assertEquals(0, query("_User", new JSONObject().put("objectId", guest)).length());

        // Once the owner's token is overwritten, the bitmap kept earlier no longer matches, so a
        // fresh scan must fail and leave nobody logged in.
        rest("PUT", "users/" + findUser(owner).getString("objectId"), new JSONObject().put("token", "withdrawn"));
        scan(code);
        awaitDialog(string(R.string.qrcode_fail));
        assertNull(ParseUser.getCurrentUser());
    }
}

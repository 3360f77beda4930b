package com.fenlarex.smartdoorbell2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.fenlarex.smartdoorbell2.ui.LoginFragment;
import com.fenlarex.smartdoorbell2.ui.SignUpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutSavedUserStartShowsSignUpAndLoginLinksBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(top instanceof SignUpFragment);
        top.getView().findViewById(R.id.to_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        top = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(top instanceof LoginFragment);
        top.getView().findViewById(R.id.to_signup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SignUpFragment);
    }
}

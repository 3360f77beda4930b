/*
 * Main screen: logs the current Parse installation id, applies the app theme, inflates the layout
 * and adds a LoadingFragment into its container.
 */
package com.fenlarex.smartdoorbell2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.parse.ParseInstallation;
import com.fenlarex.smartdoorbell2.ui.LoadingFragment;

public class MainActivity extends AppCompatActivity {

    public static boolean isActive = true;
    public static boolean isReady = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("DoorBell", "Installation id: " + ParseInstallation.getCurrentInstallation().getInstallationId());
        // setTheme has to run before super.onCreate and setContentView so that the inflated layout
        // uses this theme.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);

        Fragment fragment = new LoadingFragment();
        showFragment(fragment);
    }

    /**
     * Uses add rather than replace, so any fragment already in R.id.container stays in place.
     */
    private void showFragment(Fragment fragment) {
      getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .commit();
    }
}

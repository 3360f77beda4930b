/*
 * Start-up screen that shows a stepped spinner while it checks the stored login, then replaces
 * itself with the next screen. A cached user is validated again with its session token. On success
 * it sets MainActivity.isReady and routes to sign-up, MainFragment or PairFragment based on the
 * user's emailVerified and deviceID fields. Any failure shows a toast and routes to sign-up, and
 * with no cached user it goes straight there.
 */
package com.fenlarex.smartdoorbell2.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.fenlarex.smartdoorbell2.DoorBellApplication;
import com.fenlarex.smartdoorbell2.MainActivity;
import com.fenlarex.smartdoorbell2.R;

public class LoadingFragment extends BaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_first, container, false);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.progress_anim);
        // Each cycle lasts 1000 ms, so with the stepped interpolator below each step lasts 125 ms.
        animation.setDuration(1000);
        animation.setInterpolator(new Interpolator() {
            private final int steps = 8;

            @Override
            public float getInterpolation(float input) {
                // Rounds progress down to eight levels, so the spinner jumps instead of turning
                // smoothly: input 0.3 gives floor(2.4)/8 = 0.25, and input just under 1 gives
                // 0.875.
                return (float)Math.floor(steps*input)/steps;
            }
        });
        view.findViewById(R.id.first_prgress).startAnimation(animation);


        // Runs while the view is being created. If the fragment is no longer attached when the
        // callback fires, showFragmentPlain returns without effect.
        checkLogin();
        return view;
    }

    private void checkLogin(){
        if(ParseUser.getCurrentUser() != null){
            ParseUser.becomeInBackground(ParseUser.getCurrentUser().getSessionToken(), new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    handleLogin(user, e);
                }

                public void handleLogin(ParseUser user, ParseException e){
                    if(user != null){
                        if(user.containsKey("owner")){
                            // A user with an "owner" field gets isReady false, which LogFragment
                            // uses to hide its delete-all button.
                            MainActivity.isReady = false;
                        }else{
                            MainActivity.isReady = true;
                        }
                        // Only an explicit false logs the user out and sends them to sign-up;
                        // users without the field go on to the device check.
                        if(user.containsKey("emailVerified") && !(Boolean) user.get("emailVerified")){
                            ParseUser.logOut();
                            showFragmentPlain(new SignUpFragment());
                        }else{
                            // The deviceID field decides between the main screen and pairing.
                            if(user.containsKey("deviceID")){
                                showFragmentPlain(new MainFragment());
                            }else{
                                showFragmentPlain(new PairFragment());
                            }
                        }
                    }else{
                        try{
                            if(e.getCode() == ParseException.INVALID_SESSION_TOKEN){
                                ParseUser.logOut();
                                Toast.makeText(DoorBellApplication.getAppContext(), getString(R.string.invalid_user), Toast.LENGTH_SHORT).show();
                            }else if(e.getCode() == ParseException.CONNECTION_FAILED){
                                Toast.makeText(DoorBellApplication.getAppContext(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(DoorBellApplication.getAppContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception ex){
                            Toast.makeText(DoorBellApplication.getAppContext(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
                        }
                        // Every failure path ends at sign-up, after the toast.
                        showFragmentPlain(new SignUpFragment());
                    }
                }
            });
        }else{
            showFragmentPlain(new SignUpFragment());
        }
    }
}

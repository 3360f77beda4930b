/*
 * Shared base for the app's screens. It holds the hosting activity between attach and detach, can
 * claim the back-key release on the fragment's root view, and swaps fragments into the container
 * view with optional slide animations. Subclasses set keyListenerDisabled in onCreate, before
 * onResume reads it, to opt out of the key handling. While attached, they use host for assets,
 * adapters and dialogs.
 */
package com.fenlarex.smartdoorbell2.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.fenlarex.smartdoorbell2.R;

@SuppressWarnings("ConstantConditions")
public class BaseFragment extends Fragment{

    /**
     * Read in onResume; true leaves the view's key events untouched.
     */
    protected boolean keyListenerDisabled = false;
    /**
     * Null before attach and after onDetach, so it can be used only while the fragment is
     * attached.
     */
    protected FragmentActivity host;

    @Override
    public void onResume() {
        super.onResume();
        if(!keyListenerDisabled){
            // The root view must be focusable and focused to receive key events through its
            // OnKeyListener.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Returning true reports only the back key's release as handled; the press and
                    // all other keys pass on.
                    return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }
    }

    public void showFragment(Fragment fragment, int animation, Bundle bundle){
        if(getActivity() == null){
            return;
        }
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Values 1 and 2 pick mirrored slide sets for enter, exit, pop-enter and pop-exit. Any
        // other value, such as the 0 passed by the plain helpers, keeps the default transitions.
        switch (animation){
            case 1:
                transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                        R.anim.enter_from_right, R.anim.exit_to_left);
                break;
            case 2:
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right);
                break;
        }
        // Each shown fragment goes on the back stack, so popBackStack returns to the previous
        // screen.
        transaction.replace(R.id.container, fragment).addToBackStack(null);
        if(bundle != null){
            // The arguments are set before commit, while the new fragment is not yet added.
            fragment.setArguments(bundle);
        }
        transaction.commit();
    }

    public void showFragmentAnimated(Fragment fragment, int animation){
        showFragment(fragment, animation, null);
    }

    public void showFragmentPlain(Fragment fragment){
        showFragmentAnimated(fragment, 0);
    }

    public void showFragmentWithArgs(Fragment fragment, Bundle args){
        showFragment(fragment, 0, args);
    }


    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (FragmentActivity) context;
    }


    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach(Context) already assigns host, so this overload sets it only below API 23.
        if (Build.VERSION.SDK_INT < 23) {
            host = (FragmentActivity) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }
}

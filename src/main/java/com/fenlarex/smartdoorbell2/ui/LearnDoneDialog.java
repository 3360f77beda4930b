/*
 * Dialog shown after a card has been learned, offering to leave the learning screen or to learn
 * another card. Exit dismisses it and pops the back stack. Continue calls the target fragment's
 * onActivityResult with the target request code and result code 0, which the caller uses to clear
 * its form. host is held only between attach and detach.
 */
package com.fenlarex.smartdoorbell2.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.fenlarex.smartdoorbell2.R;

public class LearnDoneDialog extends AppCompatDialogFragment {

    private Activity host;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        // Requested before the view is inflated so the dialog has no title bar; the transparent
        // window background lets the layout draw its own shape.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_learn2, null);
        view.findViewById(R.id.learn_dialog2_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                // Pops the screen beneath the dialog, leaving the learning fragment.
                getFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.learn_dialog2_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs setTargetFragment to have been called; the host activity's Intent is
                // passed on as the result data.
                getTargetFragment().onActivityResult(getTargetRequestCode(), 0, host.getIntent());
                getDialog().dismiss();
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reports the back key's release as handled; the press and other keys pass on.
                return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (Activity) context;
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach(Context) already assigns host, so this overload sets it only below API 23.
        if (Build.VERSION.SDK_INT < 23) {
            host = activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }
}

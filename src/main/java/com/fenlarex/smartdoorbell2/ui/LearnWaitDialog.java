/*
 * Blocking dialog shown while the gateway waits for a card. It has no title or window background,
 * ignores outside touches and reports the back key's release as handled. LearnFragment closes it
 * through dismissDialog when the card-UID reply arrives.
 */
package com.fenlarex.smartdoorbell2.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.fenlarex.smartdoorbell2.R;

public class LearnWaitDialog extends AppCompatDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Taps outside the dialog do not close it.
        getDialog().setCanceledOnTouchOutside(false);
        return inflater.inflate(R.layout.dialog_learn1, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the back key's release is consumed; the press and other keys pass on.
                return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    public void dismissDialog(){
        getDialog().dismiss();
    }
}

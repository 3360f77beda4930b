/*
 * LoginFragment shows this screen when the account has no deviceID. The pair button moves on to
 * WifiFragment. The back button logs out of Parse and shows SignUpFragment.
 */
package com.fenlarex.smartdoorbell2.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseUser;
import com.fenlarex.smartdoorbell2.R;

public class PairFragment extends BaseFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_pair2, container, false);
        // The circle and back labels both show glyphs from the bundled icon font.
        Typeface iconFont = Typeface.createFromAsset(this.host.getAssets(), "font/fontawesome-webfont.ttf");
        ((TextView)view.findViewById(R.id.pair_circle)).setTypeface(iconFont);
        ((TextView)view.findViewById(R.id.pair_back)).setTypeface(iconFont);
        view.findViewById(R.id.pair).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                openPairingStep();
            }
        });
        view.findViewById(R.id.pair_back).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Any exception from logOut is ignored, so the switch to SignUpFragment always
                // happens.
                try
                {
                    ParseUser.logOut();
                }
                catch (Exception e){

                }
                showFragmentPlain(new SignUpFragment());
            }
        });
        return view;
    }

    private void openPairingStep()
    {
        showFragmentPlain(new WifiFragment());
    }
}

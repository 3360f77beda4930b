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
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
    {
        View view = paramLayoutInflater.inflate(R.layout.fragment_pair2, paramViewGroup, false);
        Typeface localTypeface = Typeface.createFromAsset(this.host.getAssets(), "font/fontawesome-webfont.ttf");
        TextView icon = (TextView)view.findViewById(R.id.pair_circle);
        icon.setTypeface(localTypeface);
        ((TextView)view.findViewById(R.id.pair_back)).setTypeface(localTypeface);
        view.findViewById(R.id.pair).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View paramAnonymousView)
            {
                openPairingStep();
            }
        });
        view.findViewById(R.id.pair_back).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View paramAnonymousView)
            {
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

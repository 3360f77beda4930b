/*
 * Screen that links a card to a name and a ringtone through the "smartgateway" cloud function.
 * Tapping a list row plays that ringtone on the gateway and records it as the selection. Start
 * checks the name, shows a wait dialog and asks the gateway for a card UID, then sends
 * set_ringtone with that UID, the selected ringtone and the name. A successful set opens
 * LearnDoneDialog with this fragment as target and request code 1; its Continue button comes back
 * through onActivityResult to reset the form. Gateway replies are parsed as JSON with a "result"
 * field.
 */
package com.fenlarex.smartdoorbell2.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.fenlarex.smartdoorbell2.R;
import com.fenlarex.smartdoorbell2.util.AlertHelper;
import com.fenlarex.smartdoorbell2.ui.adapter.RingtoneAdapter;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LearnFragment extends BaseFragment {

    private EditText nameInput;
    private ProgressDialog progressDialog;
    private RingtoneAdapter ringtoneAdapter;
    /**
     * Row index of the chosen ringtone, sent as the ringtone number; it is 0 at start and after a
     * reset.
     */
    private int selectedRingtone = 0;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Set before onResume runs, so BaseFragment leaves back-key events alone on this screen.
        keyListenerDisabled = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_learn, container, false);
        // host is set by onAttach, which runs before onCreateView.
        Typeface iconFont = Typeface.createFromAsset(host.getAssets(), "font/fontawesome-webfont.ttf");
        TextView backBtn = (TextView) view.findViewById(R.id.learn_back);
        backBtn.setTypeface(iconFont);
        nameInput = (EditText) view.findViewById(R.id.lear_name);

        view.findViewById(R.id.learn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        view.findViewById(R.id.start_learn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLearn();
            }
        });

        ListView ringtoneList = (ListView) view.findViewById(R.id.ring_list);
        ringtoneAdapter = new RingtoneAdapter(host);
        ringtoneList.setAdapter(ringtoneAdapter);
        ringtoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap sends a play command, so tapping the same row twice plays it twice.
                playRingtone(position);
                selectedRingtone = position;
                ringtoneAdapter.notifyDataSetChanged();
                ringtoneAdapter.setSelectedPosition(position);
            }
        });


        return view;
    }

    private void playRingtone(int ringtone){
        // Blocks the screen until the play callback dismisses the dialog.
        showProgress();
        HashMap<String, Object> params = new HashMap<>();
        params.put("cmd", "play_ringtone");
        params.put("ringtone", ringtone);
        ParseCloud.callFunctionInBackground("smartgateway", params, new FunctionCallback<String>() {
            @Override
            public void done(String o, ParseException e) {
                handlePlayResult(o, e);
            }

            public void handlePlayResult(String result, com.parse.ParseException e){
                // Dismissed first, so every branch, errors included, clears the spinner.
                progressDialog.dismiss();
                if(e == null){
                    try {
                        JSONObject response = new JSONObject(result);
                        // Any value other than "success" shows the gateway-offline alert. A reply
                        // that is not JSON, or has no result field, is only logged.
                        if(!"success".equals(response.getString("result"))){
                            AlertHelper.showAlert(host, "", getString(R.string.gateway_offline));
                        }
                    }catch (JSONException ex){
                        ex.printStackTrace();
                    }
                }else{
                    AlertHelper.showError(host, e);
                }
            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //reset all
        if(requestCode == 1 && resultCode == 0){
            nameInput.setText("");
            selectedRingtone = 0;
            // Row 0 becomes the highlighted selection again.
            ringtoneAdapter.setSelectedPosition(selectedRingtone);
            ringtoneAdapter.notifyDataSetChanged();
        }
    }

    private void startLearn(){
        nameInput.setError(null);
        boolean cancel = false;

        // An empty name stops here with an error on the field. Only emptiness is tested, so a name
        // of spaces passes.
        if(TextUtils.isEmpty(nameInput.getText().toString())){
            nameInput.setError(getString(R.string.required));
            nameInput.requestFocus();
            cancel = true;
        }

        if(cancel){
            return;
        }

        final LearnWaitDialog learnWaitDialog = new LearnWaitDialog();
        // The wait dialog stays up until the card-UID reply arrives.
        learnWaitDialog.show(getFragmentManager(), "");

        HashMap<String, Object> param = new HashMap<>();
        param.put("cmd", "get_card_uid");
        ParseCloud.callFunctionInBackground("smartgateway", param, new FunctionCallback<String>() {
            @Override
            public void done(String o, ParseException e) {
                handleLearnResult(o, e);
            }

            public void handleLearnResult(String json, com.parse.ParseException e){
                // Dismissed on every outcome, before the reply is examined.
                learnWaitDialog.dismissDialog();
                if(e != null){
                    AlertHelper.showError(host, e);
                }else{
                    try {
                        JSONObject result = new JSONObject(json);
                        // Unlike the play reply, a missing "result" field is allowed here; only an
                        // explicit non-success value stops the flow.
                        if(result.has("result") && !"success".equals(result.getString("result"))){
                            AlertHelper.showAlert(host, "", getString(R.string.gateway_offline));
                            return;
                        }
                        // A reply that echoes some other command is ignored without any message.
                        if("get_card_uid".equals(result.getString("cmd"))){
                            // A card_uid equal to this fixed string shows the no_card_info alert
                            // instead of sending set_ringtone.
                            if(!"0000000000000000".equals(result.getString("card_uid"))){
                                HashMap<String, Object> ringtoneParams = new HashMap<>();
                                ringtoneParams.put("cmd", "set_ringtone");
                                ringtoneParams.put("card_uid", result.getString("card_uid"));
                                // selectedRingtone and the name are read when the UID reply
                                // arrives, not when Start was tapped, so changes made in between
                                // are what gets saved.
                                ringtoneParams.put("ringtone", selectedRingtone);
                                ringtoneParams.put("name", nameInput.getText().toString());

                                ParseCloud.callFunctionInBackground("smartgateway", ringtoneParams, new FunctionCallback<String>() {
                                    @Override
                                    public void done(String o, ParseException e) {
                                        handleSetResult(o, e);
                                    }

                                    public void handleSetResult(String result, ParseException e){
                                        if(e != null){
                                            AlertHelper.showError(host, e);
                                            return;
                                        }
                                        try {
                                            if("success".equals(new JSONObject(result).getString("result"))){
                                                LearnDoneDialog learnDoneDialog = new LearnDoneDialog();
                                                // Request code 1 is the code onActivityResult checks
                                                // before it resets the form.
                                                learnDoneDialog.setTargetFragment(LearnFragment.this, 1);
                                                learnDoneDialog.show(getFragmentManager(), "");
                                            }else{
                                                AlertHelper.showAlert(host, "", getString(R.string.gateway_offline));
                                            }
                                        }catch (JSONException ex){
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }else{
                                AlertHelper.showAlert(host, "", getString(R.string.no_card_info));
                            }
                        }
                    }catch (JSONException ex){
                        ex.printStackTrace();
                    }
                }

            }
        });

    }

    private void showProgress(){
        // Created once and reused; the message, style and cancel setting are applied again on
        // every show.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(host);
        }
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so only the play callback closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

}

/*
 * Home screen for a signed-in user who has a paired device. It starts a "ping" through the
 * "smartgateway" cloud function and keeps the result in MainActivity.isActive. Both that flag and
 * MainActivity.isReady decide whether the open and learn buttons are enabled. On every resume the
 * session is fetched again, and the user is logged out if another installation has stored its id
 * on the account. The open button sends "open" through the same function and tells a dropped
 * connection apart from a deleted account. The screen also draws a QR code of encrypted account
 * data, and one progress dialog is shared by the ping and open calls.
 */
package com.fenlarex.smartdoorbell2.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.fenlarex.smartdoorbell2.DoorBellApplication;
import com.fenlarex.smartdoorbell2.MainActivity;
import com.fenlarex.smartdoorbell2.R;
import com.fenlarex.smartdoorbell2.util.AlertHelper;
import com.fenlarex.smartdoorbell2.util.RandomUtil;
import com.fenlarex.smartdoorbell2.util.TextEncryptor;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment
{
    private ProgressDialog progressDialog;
    private View learnButton;
    private View openButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The ping starts before onCreateView runs. Its callback uses learnButton and openButton,
        // so it depends on the view already existing when the reply arrives.
        this.checkGatewayStatus();
    }

    @Override
    public void onResume()
    {
        // Fetches the user again from the server with the stored session token, so the
        // installationId checked below is current and not the cached copy. It needs a current user
        // to exist.
        ParseUser.becomeInBackground(ParseUser.getCurrentUser().getSessionToken(), new LogInCallback() {
            public void done(ParseUser parseUser, ParseException e) {
                handleLogin(parseUser, e);
            }

            public void handleLogin(final ParseUser user, ParseException e) {
                // Accounts that never went through the deviceID branch of LoginFragment have no
                // installationId, so the check is skipped for them.
                if(e != null || !user.has("installationId")) return;
                final ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
                // LoginFragment writes its own installation id on each login, so a different value
                // means the most recent login came from another installation.
                if (!user.getString("installationId").equals(currentInstallation.getInstallationId())) {
                    AlertDialog dialog = new AlertDialog.Builder(MainFragment.this.host)
                            .setMessage(R.string.another_login)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((AlertDialog) dialog).setOnDismissListener(null); // its dismiss would do this again
                                    MainFragment.this.logOutAndGoToLogin();
                                }
                            }).create();
                    // The dismiss listener also runs when the dialog is closed by back or an
                    // outside tap, so every way out of the dialog ends in logout.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            MainFragment.this.logOutAndGoToLogin();
                        }
                    });
                    dialog.show();
                }
            }
        });
        super.onResume();
    }

    /**
     * The user pointer is removed from the installation first. ParseUser.logOut runs only after
     * that save finishes, whatever its result, while the switch to SignUpFragment happens at once
     * without waiting.
     */
    private void logOutAndGoToLogin(){
        final ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
        currentInstallation.remove("user");
        currentInstallation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                ParseUser.logOut();
            }
        });
        showFragmentPlain(new SignUpFragment());
    }

    @Override
    public void onPause(){
        super.onPause();
        // The shared progress dialog is dismissed on pause so it doesn't stay on screen while the
        // fragment is not in front.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void checkGatewayStatus() {
        this.showProgress();

        HashMap<String, Object> params = new HashMap<>();
        params.put("cmd", "ping");

        ParseCloud.callFunctionInBackground("smartgateway", params, new FunctionCallback<String>() {
            @Override
            public void done(String o, ParseException e)
            {
                handleResponse(o, e);
            }

            // A null reply marks the gateway inactive, and {"cmd":"pong"} marks it active. Any
            // other cmd value also marks it inactive. A reply that isn't valid JSON or has no cmd
            // only logs the error and leaves isActive as it was.
            public void handleResponse(String s, ParseException e) {
                if (s == null){
                    MainActivity.isActive = false;
                }else{
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if (!"pong".equals(jsonObject.getString("cmd"))) {
                            MainActivity.isActive = false;
                        }else{
                            MainActivity.isActive = true;
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                progressDialog.dismiss();
                // Learn needs both a completed login (isReady) and a live gateway, while open
                // needs only the gateway. For example, isReady false with isActive true enables
                // open but not learn.
                if(!MainActivity.isReady){
                    learnButton.setEnabled(false);
                } else {
                    learnButton.setEnabled(MainActivity.isActive);
                }
                openButton.setEnabled(MainActivity.isActive);

                if(!MainActivity.isActive){
                    showGatewayOfflineDialog();
                }
            }
        });
    }

    /**
     * Confirm only closes the dialog. Reconnect runs the whole ping again, including its progress
     * dialog and button updates.
     */
    private void showGatewayOfflineDialog(){
        new AlertDialog.Builder(host).setMessage(R.string.gateway_offline).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNegativeButton(R.string.reconnect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkGatewayStatus();
            }
        }).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        showQrCode((ImageView)view.findViewById(R.id.main_qrcode));
        TextView button = view.findViewById(R.id.main_cog);
        // The cog label is drawn as a glyph from the bundled icon font.
        button.setTypeface(Typeface.createFromAsset(this.host.getAssets(), "font/fontawesome-webfont.ttf"));
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showFragmentPlain(new SetupFragment());
            }
        });
        learnButton = view.findViewById(R.id.main_learn);
        openButton = view.findViewById(R.id.main_open);
        view.findViewById(R.id.main_learn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showFragmentPlain(new LearnFragment());
            }
        });
        view.findViewById(R.id.main_log).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showFragmentPlain(new LogFragment());
            }
        });
        view.findViewById(R.id.main_open).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View v)
            {
                // Disabled until the reply arrives so repeated taps don't send several open
                // commands. The handler enables it again whatever the result.
                v.setEnabled(false);
                MainFragment.this.showProgress();
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "open");
                // The map handed to the call is a copy, so clearing params at the end of the click
                // handler doesn't touch what was sent.
                ParseCloud.callFunctionInBackground("smartgateway", new HashMap<>(params), new FunctionCallback<String>() {
                    public void done(String s, ParseException e) {
                        handleOpenResponse(s, e);
                    }

                    public void handleOpenResponse(String s, ParseException e) {
                        progressDialog.dismiss();
                        v.setEnabled(true);
                        if (e == null) {

                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                // Any result other than "success" is shown as the gateway being
                                // offline. A reply that can't be parsed is only logged.
                                if (!"success".equals(jsonObject.getString("result"))) {
                                    AlertHelper.showMessage(MainFragment.this.host, "", MainFragment.this.getString(R.string.gateway_offline));
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        } else if(e.getCode() != ParseException.CONNECTION_FAILED){
                            ParseUser.becomeInBackground(ParseUser.getCurrentUser().getSessionToken(), new LogInCallback() {
                                @Override
                                public void done(ParseUser user, ParseException e) {
                                    handleLogin(user, e);
                                }

                                public void handleLogin(ParseUser user, ParseException loginError) {
                                    // Getting no user back for a reason other than a lost
                                    // connection is treated as a deleted account. Any close of the
                                    // dialog logs out and shows SignUpFragment. In every other
                                    // case the error is shown, the login error if fetching the
                                    // user failed and otherwise the original error from the open
                                    // call.
                                    if(user == null && loginError.getCode() != ParseException.CONNECTION_FAILED){
                                        AlertDialog dialog = new AlertDialog.Builder(MainFragment.this.host)
                                                .setMessage(R.string.account_del)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ((AlertDialog) dialog).setOnDismissListener(null); // its dismiss would do this again
                                                        ParseUser.logOut();
                                                        showFragmentPlain(new SignUpFragment());
                                                    }
                                                }).create();
                                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                ParseUser.logOut();
                                                showFragmentPlain(new SignUpFragment());
                                            }
                                        });
                                        dialog.show();
                                    }else {
                                        AlertHelper.showError(MainFragment.this.host, user == null ? loginError : e);
                                    }
                                }
                            });
                        } else{
                            // A lost connection gets only a short toast, with no session check.
                            Toast.makeText(DoorBellApplication.getAppContext(), "Server disconnect", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                params.clear();
            }
        });
        // The first state comes from the flags as they stand when the view is built. The ping
        // callback sets the buttons again once its reply arrives.
        this.openButton.setEnabled(MainActivity.isActive);
        if(!MainActivity.isReady){
            this.learnButton.setEnabled(false);
        } else {
            this.learnButton.setEnabled(MainActivity.isActive);
        }

        return view;
    }

    /**
     * Hidden when no login has completed in this process (isReady false). A 16-character random
     * token is created once per account and saved in the background, then reused on later calls.
     * The email, deviceID and token are put in JSON, encrypted with TextEncryptor, and the result
     * is encoded as a 240x240 QR code.
     */
    private void showQrCode(ImageView qrCodeView)
    {
        if(!MainActivity.isReady){
            qrCodeView.setVisibility(View.GONE);
            return ;
        }

        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            return;
        }

        String token;
        if (user.has("token")) {
            token = user.getString("token");
        } else {
            token = RandomUtil.randomString(16);
            user.put("token", token);
            user.saveInBackground();
        }

        String qrText = "";

        try {
            JSONObject json = new JSONObject();
            json.put("email", user.getEmail());
            json.put("deviceID", user.get("deviceID"));
            json.put("token", token);
            qrText = new TextEncryptor("PASSWORD_PLACEHOLDER", 128, "SALT_PLACEHOLDER").encrypt(json.toString());
        } catch (JSONException e2) {
            e2.printStackTrace();
        } catch(RuntimeException e) {

        }

        BitMatrix matrix = null;
        try {
            matrix = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 240, 240);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        if(matrix != null){
            Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.RGB_565);
            // i is the x column and j the y row, so each module of the matrix becomes one pixel.
            // When i reaches 240 every column has been filled, and the bitmap is set on the view
            // before the loop ends.
            for (int i = 0; ; i++) {
                if (i >= 240) {
                    qrCodeView.setImageBitmap(bitmap);
                    break;
                }
                for (int j = 0; j < 240; j++){
                    bitmap.setPixel(i, j, matrix.get(i, j) ? Color.BLACK: Color.WHITE);
                }
            }
        }
    }

    /**
     * One dialog is created lazily and then reused by the ping and open calls, so onPause and both
     * callbacks all dismiss the same instance.
     */
    private void showProgress() {
        if (this.progressDialog == null)
        {
            this.progressDialog = new ProgressDialog(this.host);
        }
        this.progressDialog.setMessage(this.getString(R.string.please_wait));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }
}

/*
 * Settings screen with a volume slider, a push switch, logout, Wi-Fi reset and buttons that send
 * commands to the "smartgateway" Parse Cloud function. Gateway controls are shown only when
 * MainActivity.isReady is true. The volume bar and delete-card button are enabled only when
 * MainActivity.isActive is true. Destructive commands pass through confirmPasswordAndRun, which
 * checks the typed password by logging in again before calling the cloud function. Cloud replies
 * are JSON, and any "result" other than "success" shows the gateway-offline alert. One
 * non-cancelable ProgressDialog, made in onCreate, is shared by all background calls: it is shown
 * before each call and dismissed in its callback.
 */
package com.fenlarex.smartdoorbell2.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private SharedPreferences prefs;
	/**
	 * Current Parse user, captured once in onCreate; the push switch reads and writes its "push"
	 * field.
	 */
	private ParseUser user;
	private Switch pushSwitch;
	/**
	 * Last slider position from onProgressChanged; sent to the gateway when the thumb is released.
	 */
	private int volume;
	private ProgressDialog progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
        keyListenerDisabled = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(DoorBellApplication.getAppContext());
        user = ParseUser.getCurrentUser();
        
        // Created here, before any view exists, so every listener below can show it without a null
        // check.
        ensureProgressDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_setup, container, false);				
		Typeface font_awesome = Typeface.createFromAsset(host.getAssets(), "font/fontawesome-webfont.ttf");
        ((TextView)rootView.findViewById(R.id.setup_back)).setTypeface(font_awesome);        
        
        // When not ready, the volume, delete share/card/pair and Wi-Fi reset controls are hidden;
        // back, push and logout stay visible.
        if(!MainActivity.isReady) {
        	rootView.findViewById(R.id.set_view_volume).setVisibility(View.GONE);
        	rootView.findViewById(R.id.setup_delete_share).setVisibility(View.GONE);
        	rootView.findViewById(R.id.setup_delete_card).setVisibility(View.GONE);
        	rootView.findViewById(R.id.setup_delete_pair).setVisibility(View.GONE);
        	rootView.findViewById(R.id.setup_reset_wifi).setVisibility(View.GONE);
        }else {
        	rootView.findViewById(R.id.set_view_volume).setVisibility(View.VISIBLE);
        	rootView.findViewById(R.id.setup_delete_share).setVisibility(View.VISIBLE);
        	rootView.findViewById(R.id.setup_delete_card).setVisibility(View.VISIBLE);
        	rootView.findViewById(R.id.setup_delete_pair).setVisibility(View.VISIBLE);
        	rootView.findViewById(R.id.setup_reset_wifi).setVisibility(View.VISIBLE);
        }
        // Seeds the slider from the saved volume, defaulting to 10.
        setupVolumeBar((SeekBar)rootView.findViewById(R.id.set_volume));
        pushSwitch = (Switch)rootView.findViewById(R.id.setup_push);
        rootView.findViewById(R.id.setup_back).setOnClickListener(this);
        rootView.findViewById(R.id.setup_delete_share).setOnClickListener(this);
        rootView.findViewById(R.id.setup_delete_card).setOnClickListener(this);
        rootView.findViewById(R.id.setup_delete_pair).setOnClickListener(this);
        rootView.findViewById(R.id.setup_logout).setOnClickListener(this);
        rootView.findViewById(R.id.setup_reset_wifi).setOnClickListener(this);
        bindPushSwitch();
        // isActive gates only the volume bar and delete-card; delete-share and delete-pair stay
        // enabled.
        if(MainActivity.isActive) {
        	rootView.findViewById(R.id.set_volume).setEnabled(true);
        	rootView.findViewById(R.id.setup_delete_card).setEnabled(true);
        }else {
        	rootView.findViewById(R.id.set_volume).setEnabled(false);
        	rootView.findViewById(R.id.setup_delete_card).setEnabled(false);
        }
        try {
        	// If the debuggable flag is set, a suffix is added, so a versionName of "1.2" shows as
        	// "1.2-Debug".
        	boolean isDebug = (0 != (host.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        	String add = isDebug ? "-Debug" : "";
        	
			PackageInfo info = host.getPackageManager().getPackageInfo(host.getPackageName(), 0);
			TextView versionText = (TextView)rootView.findViewById(R.id.set_version);
			versionText.setText(info.versionName + add);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return rootView;
	}
		
	private void bindPushSwitch() {
		// The user's "push" field must hold a Boolean; the QR sign-up path sets it to true.
		pushSwitch.setChecked((Boolean) user.get("push"));
		// Attached after setChecked, so setting the initial state does not trigger a save.
		pushSwitch.setOnCheckedChangeListener(this);
	}
	
	private void setupVolumeBar(SeekBar bar) {
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(final SeekBar bar) {
				// The bar stays disabled until the gateway replies, so one release sends one
				// command.
				progress.show();
				bar.setEnabled(false);
				
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("cmd", "set_volume");
				params.put("volume", volume);
				ParseCloud.callFunctionInBackground("smartgateway", params, new FunctionCallback<String>() {

					@Override
					public void done(String content,
							ParseException e) {
						bar.setEnabled(true);
						progress.dismiss();
						if(e == null) {
							try {
								JSONObject json = new JSONObject(content);
								if("success".equals(json.getString("result"))) {
									// The volume is saved only after the gateway reports success;
									// otherwise the slider keeps its moved position but the stored
									// value stays the old one.
									prefs.edit().putInt("volume", volume).apply();
								}else {
									AlertHelper.showAlert(host, "", getString(R.string.gateway_offline));
								}
								
							} catch (JSONException e1) {
								// A malformed reply is only logged; no alert is shown.
								e1.printStackTrace();
							}							
						}else {
							AlertHelper.showAlert(host, e);
						}
					}					
				});			
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar b, int p, boolean fromUser) {
				volume = p;
			}
		});
		bar.setProgress(prefs.getInt("volume", 10)); // after the listener, which keeps the volume to send
	}

	@Override
	public void onCheckedChanged(CompoundButton button, final boolean push) {
		progress.show();
		pushSwitch.setClickable(false);
		// Detached so the revert setChecked in the failure path cannot start another save.
		pushSwitch.setOnCheckedChangeListener(null);
		user.put("push", push);
		user.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				if(e != null) {
					// On failure the switch and the user field go back to the previous value, and
					// the user is pinned locally with that value.
					pushSwitch.setChecked(!push);
					user.put("push", !push);
					user.pinInBackground();
					AlertHelper.showAlert(host, "", getString(R.string.gateway_offline));
				}
				// Re-attached and re-enabled whatever the outcome.
				pushSwitch.setOnCheckedChangeListener(SetupFragment.this);
				pushSwitch.setClickable(true);
				progress.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {		
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		switch(v.getId()) {
			case R.id.setup_back:
				getFragmentManager().popBackStack();
				break;				
			case R.id.setup_delete_card:
				params.clear();
				params.put("cmd", "del_all_card");
				// deleteAfter false keeps the user logged in; reset_gateway below passes true and
				// logs out after success.
				confirmPasswordAndRun(params, false);
				break;
			case R.id.setup_delete_pair:
				params.clear();
				params.put("cmd", "reset_gateway");
				confirmPasswordAndRun(params, true);
				break;
			case R.id.setup_delete_share:
				params.clear();
				params.put("cmd", "delete_share");
				confirmPasswordAndRun(params, false);
				break;
			case R.id.setup_logout:
				AlertDialog.Builder builder = new AlertDialog.Builder(host);
				builder.setMessage(R.string.logout).setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Logout runs only on confirm; cancel just closes the dialog.
								logOut();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).show();	
				break;
			case R.id.setup_reset_wifi:
				Bundle args = new Bundle();
				args.putString("from", "setup");
				showFragmentWithArgs(new WifiFragment(), args);
				break;
		}
	}

	/**
	 * Takes one of two paths depending on isReady. When not ready, it asks the gateway to delete
	 * this user, then unpins the installation and logs out. When ready, it removes the user from
	 * the installation and logs out once that save returns, whatever its result.
	 */
	private void logOut() {
		if(!MainActivity.isReady) {
			//ask the gateway to delete this user before logging out
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("cmd", "delete_user");
			ParseCloud.callFunctionInBackground("smartgateway", params, new FunctionCallback<String>() {
		
				@Override
				public void done(String content, final ParseException e) {				
					if(e == null) {
						try {
							// A failed unpin is only logged; logout continues.
							ParseInstallation.getCurrentInstallation().unpin();
						} catch (com.parse.ParseException e1) {	
							e1.printStackTrace();
						}
						
						ParseUser.logOutInBackground(new LogOutCallback() {
							
							@Override
							public void done(ParseException e) {
								if(e == null) {									
									showFragmentPlain(new SignUpFragment());
								}
							}
						});
					}else {
						// On a cloud error, the session is re-validated. If no user comes back,
						// the session is treated as gone, and the app logs out locally. Otherwise
						// the toast shows the original cloud error e.
						ParseUser.becomeInBackground(ParseUser.getCurrentUser().getSessionToken(), new LogInCallback() {
							
							@Override
							public void done(ParseUser user, ParseException loginError) {
								if(user == null) {
									ParseUser.logOut();
									showFragmentPlain(new SignUpFragment());
								}else {
									Toast.makeText(DoorBellApplication.getAppContext(),
											e.getMessage(),
			                                Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			});
		}else {
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			installation.remove("user");
			installation.saveInBackground(new SaveCallback() {				
				@Override
				public void done(ParseException arg0) {
					ParseUser.logOut();
				}
			});
			// Navigation happens at once, before the save callback logs the user out.
			showFragmentPlain(new SignUpFragment());
		}
	}
	
	private void ensureProgressDialog() {
		// Guard so repeated calls keep the single shared dialog.
		if(progress == null) {
			progress = new ProgressDialog(host);
			progress.setMessage(getString(R.string.please_wait));
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setCancelable(false);
		}
	}
	
	/**
	 * params must already hold "cmd". When deleteAfter is true, a successful command is followed
	 * by logOut.
	 */
	private void confirmPasswordAndRun(final HashMap<String, Object> params, final boolean deleteAfter) {
		LayoutInflater inflater = LayoutInflater.from(host);
		final View dialogView = inflater.inflate(R.layout.password, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(host);
		builder.setMessage(R.string.enter_password).setView(dialogView);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			
			// Left empty because a View listener is installed on this button after show,
			// overriding the default close-on-click.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog dialog = builder.create();
        dialog.show();
        // replace the positive button handler so a wrong password keeps the dialog open
        Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        
        // AlertDialog.getButton returns null until the dialog is shown, so this must follow
        // dialog.show().
        theButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	progress.show();
				final EditText editText = (EditText) dialogView.findViewById(R.id.edit_password);
                final String password = editText.getText().toString();
                
                // Logging in as the current username checks the typed password; on success the
                // same user's session is renewed.
                ParseUser.logInInBackground(ParseUser.getCurrentUser().getUsername(), password, new LogInCallback() {
					
					@Override
					public void done(ParseUser user, ParseException e) {
						if(e == null) {						
							ParseCloud.callFunctionInBackground("smartgateway", params, new FunctionCallback<String>() {

							@Override
							public void done(String arg,
								ParseException e) {
							progress.dismiss();
							if(e != null) {
								AlertHelper.showAlert(host, e);
								return;
							}
							try {
								// Any result other than "success" stops here, so neither the token
								// change nor the logout runs.
								if(!"success".equals(new JSONObject(arg).getString("result"))) {
									AlertHelper.showAlert(host, "", getString(R.string.gateway_offline));
									return;
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
								return;
							}
							// A new random 16-character token means QR codes carrying the old
							// token no longer match the query in QrScanFragment.
							if("delete_share".equals(params.get("cmd"))) {
								ParseUser currentUser = ParseUser.getCurrentUser();
								currentUser.put("token", RandomUtil.randomString(16));
								currentUser.saveInBackground();
							}
							if(deleteAfter) {
								logOut();
								}
							}
									
							});
							// The dialog closes once the password is accepted, before the cloud
							// reply arrives.
							dialog.dismiss();
						}else {
							progress.dismiss();
							// These two codes count as a wrong password: the dialog stays open
							// with an error on the field. Any other error closes it and shows an
							// alert.
							if(e.getCode() == ParseException.OBJECT_NOT_FOUND ||
									e.getCode() == ParseException.PASSWORD_MISSING) {
				                editText.setError(getString(R.string.wrong_password));
							}else {
								dialog.dismiss();
								AlertHelper.showAlert(host, e);
							}
						}
					}
				});
            }
        });
        
	}
}

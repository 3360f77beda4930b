/*
 * Scans a QR code with the camera, decrypts it into a JSON object holding an email, a token and a
 * device id, and asks Parse whether a user with that email and token exists. On a match it signs
 * up a new Parse user with random credentials, tied to the device id and the owner's email. It
 * then stores the username in the default preferences, logs in, links the current installation to
 * the user and opens MainFragment. The scanned flag lets one read be processed at a time. It is
 * cleared only when a failure alert is dismissed.
 */
package com.fenlarex.smartdoorbell2.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.fenlarex.smartdoorbell2.DoorBellApplication;
import com.fenlarex.smartdoorbell2.MainActivity;
import com.fenlarex.smartdoorbell2.R;
import com.fenlarex.smartdoorbell2.util.AlertHelper;
import com.fenlarex.smartdoorbell2.util.RandomUtil;
import com.fenlarex.smartdoorbell2.util.TextEncryptor;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QrScanFragment extends BaseFragment implements
		QRCodeReaderView.OnQRCodeReadListener {

	/**
	 * Set on the first read so repeated callbacks for the same code are dropped while the lookup
	 * runs; a successful scan leaves it set, so scanning stays stopped.
	 */
	boolean scanned = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		keyListenerDisabled = true;
        View rootView = inflater.inflate(R.layout.fragment_qrscan, container, false);
        Typeface font_awesome = Typeface.createFromAsset(host.getAssets(), "font/fontawesome-webfont.ttf");
        TextView backButton = (TextView) rootView.findViewById(R.id.return_signup);
        backButton.setTypeface(font_awesome);
      
        QRCodeReaderView qrcode = (QRCodeReaderView) rootView.findViewById(R.id.camera);
    	qrcode.setOnQRCodeReadListener(this);
    	// The camera starts as soon as the view is built, and autofocus is retriggered every 2000
    	// ms.
    	qrcode.startCamera();
    	qrcode.setAutofocusInterval(2000L);
    	
    	rootView.findViewById(R.id.return_signup).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Back returns to whatever fragment sits below this one on the back stack.
				getFragmentManager().popBackStack();
			}
		});
		return rootView;
	}

	@Override
	public void onQRCodeRead(String text, PointF[] point) {
		if(scanned) return;
		else scanned = true;
		
		try {
			// the QR code holds encrypted JSON with the owner's email, share token and device id
			TextEncryptor encryptor = new TextEncryptor("PASSWORD_PLACEHOLDER", 128, "SALT_PLACEHOLDER");
			// Text that does not decrypt to a JSON object ends in the catch blocks below, which
			// show the failure alert.
			final JSONObject json = new JSONObject(encryptor.decrypt(text));
			
			ParseQuery<ParseUser> query = ParseUser.getQuery();
			// Both email and token must match; a missing key throws JSONException before the query
			// is sent.
			query.whereEqualTo("email", json.getString("email"));
			query.whereEqualTo("token", json.getString("token"));
			query.findInBackground(new FindCallback<ParseUser>() {

				@Override
				public void done(List<ParseUser> objects,
						ParseException e) {
					if(e == null) {
						// Only the existence of a match matters; the matched users themselves are
						// never read.
						if(objects.size() > 0) {
							try {
								ParseUser user = new ParseUser();
								// Every successful scan creates a separate account with fresh
								// 15-character credentials.
								final String username = RandomUtil.randomString(15);
								final String password = RandomUtil.randomString(15);
								user.setUsername(username);
						        user.setPassword(password);
								user.put("deviceID", json.getString("deviceID"));
								user.put("owner", json.getString("email"));								
								// SetupFragment reads this field as a Boolean to set its push
								// switch.
								user.put("push", true);//default
						        user.signUpInBackground(new SignUpCallback() {

									@Override
									public void done(ParseException e) {
										if(e == null) {
											ParseUser currentUser = ParseUser.getCurrentUser();
											if (currentUser != null) {
								            	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DoorBellApplication.getAppContext());
								            	prefs.edit().putString("username", username).apply();
								            	prefs.edit().remove("password").apply(); // Parse keeps the session instead
								            	
								            	// Logs in with the credentials just created, in the
								            	// sign-up callback so the account already exists.
								            	ParseUser.logInInBackground(username, password, new LogInCallback() {

													@Override
													public void done(
															final ParseUser user, ParseException e) {
														if(e == null) {
															// Links this device's installation to the new user;
															// the callback saves the same value once more
															// whatever the first save's outcome.
															final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
															installation.put("user", user);
															installation.saveInBackground(new SaveCallback() {
																
																@Override
																public void done(ParseException e) {
																	//don't care
																	installation.put("user", user);
																	installation.saveInBackground();
																}
															});
															
															// With isReady false, SetupFragment hides the
															// gateway controls and its logout asks the gateway
															// to delete this user.
															MainActivity.isReady = false;
															showFragmentPlain(new MainFragment());
														}
													}
												});
								            }else {
								            	Toast.makeText(DoorBellApplication.getAppContext(),
								            			R.string.signup_fail,
								                        Toast.LENGTH_SHORT).show();
								            }
										}
										
									}
						        	
						        });
							} catch (JSONException e1) {
								// Reached when deviceID or email is missing from the decrypted
								// JSON.
								e1.printStackTrace();
								showQrCodeFailed();
							}
						}else {
							showQrCodeFailed();
						}
					}else {
						// A failed query is only logged.
						Log.v("SmartDoorbell", "User查詢失敗: " + e.getCode());
					}
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
			showQrCodeFailed();
		}catch (RuntimeException e) {
			showQrCodeFailed(); // not one of our codes
		}
	}

	// scanning goes on once the user has closed the message
	private void showQrCodeFailed() {
		// The alert has no title; its dismiss listener reopens scanning.
		AlertHelper.showAlert(host, null, host.getString(R.string.qrcode_fail)).setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				scanned = false;
			}
		});
	}
}

package com.ralvetia.liveclubs.core.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.beta.LiveClubsTutorialActivity;
import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;
import com.ralvetia.liveclubs.core.services.c2dm.C2DMessaging;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.utils.DevRegister;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.view.CustomProgressDialog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry screen that routes the user. A stored tokenLC is tried first, then an open Facebook
 * session, and otherwise the login screen opens. Each successful login path registers for
 * notifications and then posts toHome after SPLASH_SCREEN_TIME.
 */
public class LiveClubsSplashScreen extends TrackedActivity {

	// The time that the Splash Screen stays in view.
	private static final int SPLASH_SCREEN_TIME = 1000; // 1 second
	// Sender id used to register with C2DM
	private static final String SENDER_ID = "YOUR_C2DM_SENDER_ID";
	// Handler message for the login with the LiveClubs token
	static final int MSG_LOGIN_TOKENLC = 18;
	/**
	 * Set in onResume and cleared in onPause, so it is non-null only while this screen is in the
	 * foreground.
	 */
	public static LiveClubsSplashScreen activity = null;
	private static final String TAG = "LiveClubsSplashScreen";
	SplashScreenHandler handler;
	boolean hasNotifications = true;
	Runnable toHome = new Runnable() {

		@Override
		public void run() {
			/*
			 * Open the tutorial (first time) or the map
			 */	

			Intent i;
			// Read from getIntent(), which onNewIntent replaces, so the latest intent's extra
			// decides between the tutorial and the map.
			if(LiveClubsSplashScreen.this.getIntent().getBooleanExtra("justLoadData", false)) {
				i = new Intent(LiveClubsSplashScreen.this, LiveClubsTutorialActivity.class);
				i.putExtra("firstTime", true);
			}
			else {
				i = new Intent(LiveClubsSplashScreen.this, LiveClubsMapActivity.class);
			}
			startActivity(i);

			// Finishing removes the splash from the back stack.
			finish();
		}
	};

	private CustomProgressDialog dialog;

	protected SharedPreferences mPrefs;

	/** REST client for the server calls **/
	private RestClient rst;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.hold, R.anim.hold);
		setContentView(R.layout.splash_view);

		Settings.publishInstallAsync(this.getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
		
		dialog = new CustomProgressDialog(this);
		// Created before checkNetAndLoadData, because several branches post toHome to it.
		handler = new SplashScreenHandler(this);
		// The "SESSION" file holds tokenLC, facebookIdAsked and the server/version values saved on
		// login.
		this.mPrefs =  this.getSharedPreferences("SESSION",  Context.MODE_PRIVATE);
		this.rst = RestClient.RestClientFactory.getClient(this);

		// If the default city id is 0 then no valid city exists...we set the first city
		if (PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.preference_city_key), "1").equals("0")) {
			SharedPreferences.Editor editor = PreferenceManager
			.getDefaultSharedPreferences(this).edit();
			editor.putString(getString(R.string.preference_city_key), "1");
			editor.commit();
		}

		// Read once per creation. A change to the setting is not seen until the activity is
		// created again.
		hasNotifications = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.preference_notif_key), true);
		
		checkNetAndLoadData();
	} 
	
	/**
	 * The offline alert's Retry calls this method again. The alert is skipped when the activity is
	 * already finishing.
	 */
	private void checkNetAndLoadData() {
		if (isOnline()) {

			Session session = Session.getActiveSession();
			String token = this.mPrefs.getString("tokenLC", null);

			if(token != null) {

				// A token without a loaded user is a partial user. The full user data is fetched
				// from the server with the token.
				if(UserFactory.getUser().exists()) {
					if (hasNotifications) {
						// Register with C2DM (phone and server)
						C2DMessaging.register(this, SENDER_ID);
					}
					else {
						// Only register with server
						DevRegister.registerWithServer(this, null);
					}
					handler.postDelayed(toHome, SPLASH_SCREEN_TIME);
				} else {
					// Partial user
					retrieveUserFromTokenLC(token);
				}

			} else if (session != null && session.isOpened()) {

				// Request the Facebook user to log in with it
				Request.executeMeRequestAsync(session, meRequest);
			}
			else {

				Intent i = new Intent(this, LiveClubsLoginActivity.class);
				startActivity(i);

				finish();
			}

		} else if (!isFinishing()){
			new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(R.string.inet_connect)
			.setCancelable(false)
			.setPositiveButton(R.string.retry,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					checkNetAndLoadData();
				}
			}).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {	
					dialog.cancel();
					finish();
				}
			}).setIcon(R.drawable.lc_app_icon).create().show();
		}
	}
	
	public boolean isOnline() {
		ConnectivityManager cm =
			(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online. A request that then fails goes
		// through the error alerts.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		} 

		return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Replaces the stored intent so toHome reads the newest extras.
		setIntent(intent);
	}

	/**
	 * Send request to server to retrieve User info.
	 * 
	 * @param token Token already generated for the user
	 */
	final void retrieveUserFromTokenLC(String token) {	
		
		// rst is shared, so its JSON body is set here, before the background thread calls execute.
		// The server reply arrives in handler as MSG_LOGIN_TOKENLC.
		JSONObject holder = new JSONObject();
		try {
			holder.put("tokenLC", token);
			holder.put("installation", Installation.id(this));
			rst.setJSON(holder);
			// Handler will handle the server response
			new Thread() {
				public void run() {
					try {
						rst.execute(RestClient.RequestMethod.POST, getString(R.string.ip_logLC), handler, MSG_LOGIN_TOKENLC);
					} catch (Exception e) {
						Log.e(TAG, "Error logging in", e);
						// A failed request is reported on the UI thread because dialogs cannot be
						// shown from this worker thread. Retry reads the token from preferences
						// again rather than reusing the argument.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showAlertLoading(new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										String token = mPrefs.getString("tokenLC", null);
										retrieveUserFromTokenLC(token);
									}
								}, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										finish();
									}
								});
							}
						});
					}
				};

			}.start();	
		} catch (JSONException e) {
			Log.e(TAG, "Excepcion en el JSON de respuesta", e);
		}
	}

	/******************************************************************************** FACEBOOK CODE */

	/* Session status callback used when the user agrees to update his Facebook ID */
	Session.StatusCallback updateCallback = new Session.StatusCallback() {
		// If the session opened, the Facebook ID is fetched with the progress dialog shown. If it
		// is closed or failed, the update is skipped and the user still goes home.
		public void call(Session session, SessionState state, Exception exception) {
			if (session != null && session.isOpened()) {
				dialog.show();
				// Request for Facebook ID to know if user has change ID OR user has become FB
				Request.executeMeRequestAsync(session, meRequestForUpdate);
			} else {
				if (hasNotifications) {
					// Register with C2DM (phone and server)
					C2DMessaging.register(LiveClubsSplashScreen.this, SENDER_ID);
				}
				else {
					// Only register with server
					DevRegister.registerWithServer(LiveClubsSplashScreen.this, null);
				}
				// Go home
				handler.postDelayed(toHome, SPLASH_SCREEN_TIME);
			}
		}
	};

	/* Callback to retrieve the FacebookId of the session */
	Request.GraphUserCallback meRequestForUpdate = new Request.GraphUserCallback() {

		public void onCompleted(GraphUser user, Response response) {
			// Closes the progress dialog that updateCallback shows before this request.
			dialog.dismiss();

			if (user != null) {
				// Update user's Facebook ID on the server
				new UpdateFacebookIdTask().execute(user.getId());
			} else {
				if (hasNotifications) {
					// Register with C2DM (phone and server)
					C2DMessaging.register(LiveClubsSplashScreen.this, SENDER_ID);
				}
				else {
					// Only register with server
					DevRegister.registerWithServer(LiveClubsSplashScreen.this, null);
				}
				// Go home
				handler.postDelayed(toHome, SPLASH_SCREEN_TIME);
			}
		}
	};

	/* Request the Facebook user to login with it */ 
	private Request.GraphUserCallback meRequest = new Request.GraphUserCallback() {
		@Override
		public void onCompleted(GraphUser user, Response response) {
			if (user != null) {
				// With this JSON we can do the call login/facebook (idFB and Email are already there)
				new LoginWithFacebookTask(user.getInnerJSONObject()).execute();
			}
		}
	};

	/** 
	 * AsyncTask to update the user's Facebook ID on the server. 
	 */
	private class UpdateFacebookIdTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String ret = null;
			try {
				String idFB = params[0];
				// The ID is set locally before the server confirms it. Every failure path below
				// sets it back to null.
				UserFactory.getUser().setIdFB(idFB);
				JSONObject holder = new JSONObject();
				holder.put("idUsuario", UserFactory.getUser().getIdLC());
				holder.put("facebookId", idFB);
				holder.put("tokenLC", mPrefs.getString("tokenLC", null));
				holder.put("installation", Installation.id(LiveClubsSplashScreen.this));
				rst.setJSON(holder);
				rst.execute(RestClient.RequestMethod.POST, getString(R.string.ip_update_fbID));
				ret = rst.getResponse();
			} catch (final JSONException e) {
				Log.e(TAG, "Error al parsear el usuario de FB", e);
			} catch (final Exception e) {
				Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
			}
			// Null means the request could not be built or sent. onPostExecute treats it as no
			// response.
			return ret;
		}

		@Override
		protected void onPostExecute(String response) {
			if (response != null) {
				try {
					JSONObject jsonResult = new JSONObject(response);
					String message = jsonResult.getString("mensaje");
					if (!message.equals("OK")) {
						// If not OK we just set it back to null and notify user
						UserFactory.getUser().setIdFB(null);
						Toast.makeText(LiveClubsSplashScreen.this, R.string.error_fbid, Toast.LENGTH_SHORT).show();
					} else {
						// If OK notify user
						Toast.makeText(LiveClubsSplashScreen.this, R.string.success_fbid, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					UserFactory.getUser().setIdFB(null);
					// If response cannot be parsed
					Toast.makeText(LiveClubsSplashScreen.this, R.string.error_fbid, Toast.LENGTH_SHORT).show();
				}

				if (!isFinishing() && dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			} else {
				UserFactory.getUser().setIdFB(null);

				if (!isFinishing() && dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				Toast.makeText(LiveClubsSplashScreen.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
			
			// Runs whatever the update result was, so the user always reaches the home screen from
			// here.
			if (hasNotifications) {
				// Register with C2DM (phone and server)
				C2DMessaging.register(LiveClubsSplashScreen.this, SENDER_ID);
			}
			else {
				// Only register with server
				DevRegister.registerWithServer(LiveClubsSplashScreen.this, null);
			}

			// Go home
			handler.postDelayed(toHome, SPLASH_SCREEN_TIME);
		}
	}


	/**
	 * Logs in with the Graph user's "id" and "email". A Graph user without "email" throws in
	 * doInBackground, returns null, and ends in the error toast and retry alert.
	 */
	private class LoginWithFacebookTask extends AsyncTask<Void, Void, String> {
		private JSONObject jsonUser;

		public LoginWithFacebookTask(JSONObject _jsonUser) {
			this.jsonUser = _jsonUser;
		}

		@Override
		protected String doInBackground(Void... v) {
			String response = null;

			try {

				String idFB = jsonUser.getString("id");
				String email = jsonUser.getString("email");

				JSONObject holder = new JSONObject();
				holder.put("facebookId", idFB);
				holder.put("email", email);
				holder.put("installation", Installation.id(LiveClubsSplashScreen.this));
				rst.setJSON(holder);
				rst.execute(RestClient.RequestMethod.POST, getString(R.string.ip_logFB));
				response = rst.getResponse();

			} catch (JSONException e) {
				Log.e(TAG, "Error al parsear el usuario de FB", e);
			} catch (Exception e) {
				Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
			}

			return response;
		}

		@Override
		protected void onPostExecute(String response) {

			// If response is null we show a toast informing the user that no internet connection is present
			if (response != null) {

				try {
					JSONObject jsonResult = new JSONObject(response);

					LiveClubsJSONParser parser = new LiveClubsJSONParser();
					// Cities are parsed before "mensaje" is checked, so they are stored for every
					// parseable reply, including FBID_NOT_FOUND and EMAIL_ALREADY_EXISTS.
					parser.parseCities(jsonResult);
					
					// We check if the user exists or not
					if (jsonResult.getString("mensaje").equals("OK")) {
						
						// We parse all of user's attributes
						parser.parseUserAttributes(jsonResult);
						
						SharedPreferences.Editor editor = mPrefs.edit();
						// getString and getLong throw if the key is absent, which lands in the
						// JSONException toast. The opt* calls fall back to "", 0 and false
						// instead. parseUserAttributes has already run by then.
						editor.putString("tokenLC", jsonResult.getString("tokenLC"));
						editor.putString("versionNumber", jsonResult.optString("version"));
						editor.putLong("startTimeServer", jsonResult.getLong("timeInMillis"));
						// Committed together with startTimeServer so the pair marks one instant:
						// the server clock and the device's elapsed time since boot, which does
						// not jump when the user changes the wall clock.
						editor.putLong("startTimeDevice", SystemClock.elapsedRealtime());
						editor.putInt("checkinDistance", jsonResult.optInt("distanciaCheckin"));
						editor.putBoolean("newsLC", jsonResult.optBoolean("novedades"));
						editor.commit();
						editor = PreferenceManager
						.getDefaultSharedPreferences(LiveClubsSplashScreen.this).edit();
						// This flag goes into the default preferences rather than "SESSION",
						// alongside the city and notification settings.
						editor.putBoolean(getString(R.string.preference_msg_key), jsonResult.getJSONObject("user").getBoolean("msgDesconocido"));
						editor.commit();
						
						if (hasNotifications) {
							// Register with C2DM (phone and server)
							C2DMessaging.register(LiveClubsSplashScreen.this, SENDER_ID);
						}
						else {
							// Only register with server
							DevRegister.registerWithServer(LiveClubsSplashScreen.this, null);
						}
						// Go home
						handler.postDelayed(toHome, SPLASH_SCREEN_TIME);
					}
					
					// If FacebookID not found
					else if (jsonResult.getString("mensaje").equals("FBID_NOT_FOUND")) {
						
						// Only save the version number and server data
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("versionNumber", jsonResult.optString("version"));
						editor.putLong("startTimeServer", jsonResult.getLong("timeInMillis"));
						editor.putLong("startTimeDevice", SystemClock.elapsedRealtime());
						editor.putInt("checkinDistance", jsonResult.optInt("distanciaCheckin"));
						editor.putBoolean("newsLC", jsonResult.optBoolean("novedades"));
						editor.commit();
						
						// Pass the FacebookUser JSON to RegisterIntent
						Intent i = new Intent(LiveClubsSplashScreen.this, LiveClubsRegisterActivity.class);
						// email_found=false tells the register screen no account matched.
						// showFacebookAlert sends true for the existing-email case.
						i.putExtra("fb_user", jsonUser.toString());
						i.putExtra("email_found", false);

						startActivity(i);
						finish();

					}
					/** We want to notify the user to register with another email or not to register */
					else if (jsonResult.getString("mensaje").equals("EMAIL_ALREADY_EXISTS")) {
						showFacebookAlert(jsonResult);
					}
					else {
						// Unknown response: let the user retry or log out
						showAlertLoading(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								Session session = Session.getActiveSession();
								if (session != null && session.isOpened()) {
									// Retry if error happens
									Request.executeMeRequestAsync(session, meRequest);
								}
								else {
									logoutAndExitLoading();
								}

							}
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								logoutAndExitLoading();
							}
						});
					}

				} catch (JSONException e) {
					// When the reply is not valid JSON, or a required key is missing, the toast is
					// shown and the user goes back to the login screen.
					Toast.makeText(LiveClubsSplashScreen.this, R.string.error, Toast.LENGTH_SHORT).show();
					logoutAndExitLoading();
				}
			}
			// User might not have access to internet when trying to login to LiveClubs for the first time...
			else {
				Toast.makeText(LiveClubsSplashScreen.this, R.string.error, Toast.LENGTH_SHORT).show();

				showAlertLoading(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						Session session = Session.getActiveSession();
						if (session != null && session.isOpened()) {
							// Retry if error happens
							Request.executeMeRequestAsync(session, meRequest);
						}
						else {
							logoutAndExitLoading();
						}

					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						logoutAndExitLoading();
					}
				});

			}
		}

		/**
		 * Asks whether to continue registering when the email already has an account. OK saves the
		 * returned tokenLC and opens registration with email_found=true. Cancel finishes without
		 * saving anything.
		 */
		private void showFacebookAlert(final JSONObject jsonResult) {
			new AlertDialog.Builder(LiveClubsSplashScreen.this)
			.setTitle(R.string.app_name)
			.setMessage(R.string.email_found)
			.setCancelable(false)
			.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					SharedPreferences.Editor editor = mPrefs.edit();
					
					try {
						editor.putString("tokenLC", jsonResult.getString("tokenLC"));
						editor.putString("versionNumber", jsonResult.optString("version"));
						editor.putLong("startTimeServer", jsonResult.getLong("timeInMillis"));
						editor.putLong("startTimeDevice", SystemClock.elapsedRealtime());
						editor.putInt("checkinDistance", jsonResult.optInt("distanciaCheckin"));
						editor.putBoolean("newsLC", jsonResult.optBoolean("novedades"));
						editor.commit();
						
						// Pass the FacebookUser JSON to RegisterIntent
						Intent i = new Intent(LiveClubsSplashScreen.this, LiveClubsRegisterActivity.class);
						i.putExtra("fb_user", jsonUser.toString());
						i.putExtra("email_found", true);
						startActivity(i);
						finish();
					} catch (JSONException e) {
						Toast.makeText(LiveClubsSplashScreen.this, R.string.error, Toast.LENGTH_SHORT).show();
					}

				}
			}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {	
					dialog.cancel();
					finish();
				}
			}).setIcon(R.drawable.lc_app_icon).create().show();

		}	

	}


	@Override
	public void onResume() {
		super.onResume();

		activity = this;
	}

	@Override
	public void onPause() {		
		// Cleared before super.onPause so the field never points at a paused screen.
		activity = null;

		super.onPause();
		overridePendingTransition(R.anim.hold, R.anim.hold);
	}

	/**
	 * Reset token and go back to the login screen (this is used when user presses Exit
	 * after an error in the server)
	 * 
	 */
	private void logoutAndExitLoading() {
		// Storing null for a key removes it, so the next launch finds no token and goes to
		// Facebook or the login screen.
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("tokenLC", null);
		editor.commit();
		Intent i = new Intent(LiveClubsSplashScreen.this, LiveClubsLoginActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Left during the splash delay (back): the map or the tutorial is not opened after it.
		handler.removeCallbacks(toHome);
		super.onDestroy();
	}

	/**
	 * Show alert indicating that loading did NOT work out 
	 */
	private void showAlertLoading(DialogInterface.OnClickListener positiveL, DialogInterface.OnClickListener negativeL) {
		// Showing a dialog on a finishing activity would attach it to a window that is going away.
		if (!isFinishing()){
			new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(R.string.error_downloading)
			.setCancelable(false)
			.setPositiveButton(R.string.retry, positiveL)
			.setNegativeButton(R.string.exit, negativeL).setIcon(R.drawable.lc_app_icon).create().show();
		}
	}

	/**
	 * Static, with a weak reference, so messages still queued do not keep the activity alive.
	 */
	static class SplashScreenHandler extends Handler {
		private WeakReference<LiveClubsSplashScreen> mActivity;

		SplashScreenHandler(LiveClubsSplashScreen act) {
			mActivity = new WeakReference<LiveClubsSplashScreen>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			final LiveClubsSplashScreen act = mActivity.get();

			switch(msg.what) {

			/********************************************************************** LOG IN CALLBACKS */

			case MSG_LOGIN_TOKENLC:
				// Handler will handle callbacks from RestClient returnValues (this is used for partial login data calls)
				try {

					// The response is read from the shared rst after the request finished. Another
					// request that reuses rst before this message is handled would replace what is
					// parsed here.
					JSONObject response = new JSONObject(act.rst.getResponse());
					String message = response.getString("mensaje"); // state

					// If OK, then load user data, save version and go home
					if (message.equals("OK")) {
						LiveClubsJSONParser parser = new LiveClubsJSONParser();
						parser.parseCities(response);
						// We parse all of user's attributes
						parser.parseUserAttributes(response);

						SharedPreferences.Editor editor = act.mPrefs.edit();
						editor.putString("versionNumber", response.optString("version"));
						editor.putLong("startTimeServer", response.getLong("timeInMillis"));
						editor.putLong("startTimeDevice", SystemClock.elapsedRealtime());
						editor.putInt("checkinDistance", response.optInt("distanciaCheckin"));
						editor.putBoolean("newsLC", response.optBoolean("novedades"));
						editor.commit();
						editor = PreferenceManager.getDefaultSharedPreferences(act).edit();
						editor.putBoolean(act.getString(R.string.preference_msg_key), response.getJSONObject("user").getBoolean("msgDesconocido"));
						editor.commit();

						// If the user has no Facebook ID, ask once to update it
					if (UserFactory.getUser().getIdFB() == null || UserFactory.getUser().getIdFB().equals("")) {
							// When the activity is finishing the prompt is skipped, but
							// registration and the home navigation still run.
							if (!act.isFinishing() && !act.mPrefs.getBoolean("facebookIdAsked", false)) {
								showUpdateFacebookId();
							}
							else {
								if (act.hasNotifications) {
									// Register with C2DM (phone and server)
									C2DMessaging.register(act, SENDER_ID);
								}
								else {
									// Only register with server
									DevRegister.registerWithServer(act, null);
								}
								// Go home
								act.handler.postDelayed(act.toHome, SPLASH_SCREEN_TIME);
							}
						}
						else {

							if (act.hasNotifications) {
								// Register with C2DM (phone and server)
								C2DMessaging.register(act, SENDER_ID);
							}
							else {
								// Only register with server
								DevRegister.registerWithServer(act, null);
							}
							// Go home
							act.handler.postDelayed(act.toHome, SPLASH_SCREEN_TIME);
						}
					}
					else if (!act.isFinishing()){
						// If there's something wrong in the response then we notify the user
						showErrorInLogin();
					}
				} catch (JSONException e) {
					Log.e(TAG, "Error al recuperar el usuario con el token LC", e);
					// When the call fails (JSONException) we can still do something
					act.showAlertLoading(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							String token = act.mPrefs.getString("tokenLC", null);
							act.retrieveUserFromTokenLC(token);
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							act.finish();
						}
					});
				}
				break;

			}
		}

		private void showErrorInLogin() {
			final LiveClubsSplashScreen act = mActivity.get();

			new AlertDialog.Builder(act)
			.setTitle(R.string.app_name)
			.setMessage(R.string.login_error)
			.setCancelable(false)
			.setPositiveButton(R.string.retry,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					String token = act.mPrefs.getString("tokenLC", null);
					act.retrieveUserFromTokenLC(token);
				}
			}).setNegativeButton(R.string.goto_login, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {	
					dialog.cancel();
					// We remove token, needed to start LoginActivity
					SharedPreferences.Editor editor = act.mPrefs.edit();
					// Removing the token makes the next start skip the token login.
					editor.putString("tokenLC", null);
					editor.commit();
					Intent i = new Intent(act, LiveClubsLoginActivity.class);
					act.startActivity(i);
					act.finish();
				}
			}).setIcon(R.drawable.lc_app_icon).create().show();
		}

		/**
		 * Shows message asking user to update his FB ID.
		 */
		private void showUpdateFacebookId() {
			final LiveClubsSplashScreen act = mActivity.get();

			new AlertDialog.Builder(act)
			.setTitle(R.string.app_name)
			.setMessage(R.string.update_fbid)
			.setCancelable(false)
			.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					SharedPreferences.Editor editor = act.mPrefs.edit();
					// Saved before the request starts, so the prompt is not repeated even if the
					// update later fails.
					editor.putBoolean("facebookIdAsked", true);
					editor.commit();

					Session session = Session.getActiveSession();
					if (session != null && session.isOpened()) {
						// Request for Facebook ID to know if user has change ID OR user has become FB
						Request.executeMeRequestAsync(session, act.meRequestForUpdate);
					} else {
						// Open a session; updateCallback handles the result
						Session.openActiveSession(act, true, act.updateCallback);
					}

				}
			}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {	
					dialog.cancel();

					SharedPreferences.Editor editor = act.mPrefs.edit();
					editor.putBoolean("facebookIdAsked", true);
					editor.commit();

					if (act.hasNotifications) {
						// Register with C2DM (phone and server)
						C2DMessaging.register(act, SENDER_ID);
					}
					else {
						// Only register with server
						DevRegister.registerWithServer(act, null);
					}
					// We just go home for those people that don't want to give their FacebookID
					act.handler.postDelayed(act.toHome, SPLASH_SCREEN_TIME);
				}
			}).setIcon(R.drawable.lc_app_icon).create().show();

		}

	}


	/**
	 * Builds the views for a ViewSwitcher. CENTER shows each image at its own size without
	 * scaling.
	 */
	public class ImageSwitcherFactory implements ViewSwitcher.ViewFactory {
		@Override
		public View makeView() {
			ImageView myView = new ImageView(LiveClubsSplashScreen.this);
			myView.setScaleType(ImageView.ScaleType.CENTER);

			return myView;
		}
	}

	public class TextSwitcherFactory implements ViewSwitcher.ViewFactory {
		@Override
		public View makeView() {
			TextView myTextView = new TextView(LiveClubsSplashScreen.this);
			myTextView.setTextColor(Color.WHITE);
			// Without a unit, setTextSize uses scaled pixels, so 18 follows the user's font size
			// setting.
			myTextView.setTextSize(18);

			return myTextView;
		}
	}

}

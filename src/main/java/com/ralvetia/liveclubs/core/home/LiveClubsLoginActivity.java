/*
 * Runs the sign-in screen, where a Facebook path and an e-mail/password path both end by saving
 * the server's session values in the "SESSION" preferences and moving on to the splash screen. On
 * the Facebook path, loginCallback opens the session and requests read, then publish permissions,
 * one step at a time. It then fetches the user through meRequestForLogin and hands that JSON to
 * LoginWithFacebookTask. The password path posts from a plain thread and gets its reply through
 * LoginHandler, which may offer to link a Facebook id via updateCallback, meRequestForUpdate and
 * UpdateFacebookIdTask. Every request goes through the one RestClient rst and the one progress
 * dialog.
 */
package com.ralvetia.liveclubs.core.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.utils.HandlerMessages;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.view.CustomProgressDialog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen offering Facebook sign-in and login with e-mail and password.
 */
public class LiveClubsLoginActivity extends TrackedActivity {
	
	/**
	 * Set in onResume and cleared in onPause, so it points to this screen only while it is in the
	 * foreground and is null otherwise.
	 */
	public static LiveClubsLoginActivity activity = null;
	
	/**
	 * Facebook App ID
	 */
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	/**
	 * Read permissions to ask to the user
	 */
	public static final List<String> FB_READ_PERMISSIONS = Arrays.asList("basic_info", "user_birthday", "email");
	
	/**
	 * Publish permissions to ask to the user
	 */
	public static final List<String> FB_PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
	
	private static final String TAG = "LoginActivity";
	/**
	 * Gets the password-login and forgot-password replies on the main thread; it is created in
	 * onCreate before any button can be pressed.
	 */
	private LoginHandler handler;
	/**
	 * One client used by every request here; each request sets its JSON body on it just before
	 * execute, and the reply is read back from it with getResponse.
	 */
	protected RestClient rst;
	/**
	 * The "SESSION" preferences, holding the session token, the server and device start times, the
	 * check-in distance and the facebookIdAsked flag.
	 */
	protected SharedPreferences mPrefs;
	/**
	 * Single progress dialog shown before each network request and closed by whichever code
	 * handles the reply; most closing calls first check isFinishing so a closing screen is left
	 * alone.
	 */
	protected CustomProgressDialog dialog;

	/**
	 * Child 0 holds the sign-in choices and child 1 the e-mail/password form; onBackPressed relies
	 * on that order.
	 */
	protected ViewFlipper vf;
	private EditText mail, pass;
	
	/**
	 * Callback of the action of creating the login session.
	 */
    private final Session.StatusCallback loginCallback = new Session.StatusCallback() {
        // Walks the Facebook session forward step by step; it sets itself as the callback of each
        // open request, so every state change comes back here until the session is open with all
        // permissions.
        @Override
        public void call(final Session session, final SessionState state, final Exception exception) {
        	// Lets through both the no-exception case and any exception other than a cancel, so a
        	// user backing out of the Facebook dialog causes no further action.
        	if(exception == null || !(exception instanceof FacebookOperationCanceledException))
        	{
	            if(state == SessionState.CLOSED_LOGIN_FAILED) {
	            	// A failed login clears the stored token so the next press of the Facebook
	            	// button starts from a fresh session.
	            	session.closeAndClearTokenInformation();
	            }
	            else if(state == SessionState.CREATED || state == SessionState.CREATED_TOKEN_LOADED) {
	                Session.OpenRequest openRequest = new Session.OpenRequest(LiveClubsLoginActivity.this);
	
	                openRequest.setPermissions(FB_READ_PERMISSIONS);
	
	                // Reusing this same callback keeps the whole open-then-ask-permissions
	                // sequence in this one method.
	                openRequest.setCallback(this);
	
	                // SSO_WITH_FALLBACK tries single sign-on through the installed Facebook app
	                // first and falls back to a web login dialog.
	                openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
	                session.openForRead(openRequest);
	            }
	            else if(state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
	            	List<String> permissions =  session.getPermissions();
	            	// Read permissions are checked before publish ones, and each grant re-enters
	            	// here as OPENED_TOKEN_UPDATED; e.g. with only basic_info granted, the first
	            	// pass asks for the read list, the next asks for publish_actions, and the
	            	// third reaches the me request.
	            	if (!isSubsetOf(FB_READ_PERMISSIONS, permissions))
	            	{
	            		Session.NewPermissionsRequest newPermissionsRequest = new Session
	                            .NewPermissionsRequest(LiveClubsLoginActivity.this, FB_READ_PERMISSIONS);
	            		session.requestNewReadPermissions(newPermissionsRequest);
	            	}
	            	else if (!isSubsetOf(FB_PUBLISH_PERMISSIONS, permissions))
	            	{
	            		Session.NewPermissionsRequest newPermissionsRequest = new Session
	                            .NewPermissionsRequest(LiveClubsLoginActivity.this, FB_PUBLISH_PERMISSIONS);
	            		session.requestNewPublishPermissions(newPermissionsRequest);
	            	}
	            	else
	            	{
		                // Closed again in meRequestForLogin once the user data has arrived.
		                dialog.show();
		                Request.executeMeRequestAsync(session, meRequestForLogin);
	            	}
	            }
        	}
        }
    };
    
    /**
     * Callback to execute an update if we don't have the facebook id of the user saved
     */
    Session.StatusCallback updateCallback = new Session.StatusCallback() {
        @Override
        public void call(final Session session, final SessionState state, final Exception exception) {
            // Only an opened session can serve the me request; other states such as created or
            // opening are ignored until a later call reports it opened.
            if(session != null && session.isOpened()) {
                dialog.show();
                Request.executeMeRequestAsync(session, meRequestForUpdate);
            }
        }
    };
	
	/**
	 * Checks whether every element of subset is contained in superset
	 * @param subset permissions that are required
	 * @param superset permissions that have been granted
	 * @return true if the user has granted all permissions
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset)
	{
	    // Returns false at the first permission not found in the granted list; an empty required
	    // list gives true.
	    for(String string : subset)
	    {
	        if(!superset.contains(string))
	        {
	            return false;
	        }
	    }
	    return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in);
		// The handler keeps only a weak reference to this activity, so a pending reply does not
		// keep the screen in memory.
		handler = new LoginHandler(this);
		rst = RestClient.RestClientFactory.getClient(this);
		// Mode 0 is MODE_PRIVATE, so only this app reads these values.
		mPrefs = getSharedPreferences("SESSION", 0);
		vf = (ViewFlipper) findViewById(R.id.context);
		dialog = new CustomProgressDialog(this);
		
		// When started from registration with from_reg set, any open Facebook session is closed
		// and its token cleared, so the Facebook button asks for a fresh login instead of reusing
		// it.
		if(getIntent().getBooleanExtra("from_reg", false))
		{
			Session session = Session.getActiveSession();
			if(session != null && !session.isClosed()) {
		        session.closeAndClearTokenInformation();
		    }
		}

		initLayout();
	}

	@Override
	public void onResume() {
		super.onResume();
		activity = this;
	}

	@Override
	public void onPause() {
		activity = null;
		super.onPause();
	}
	
	/**
	 * Init buttons and their listeners
	 */
	private void initLayout() {
		Button b = (Button) findViewById(R.id.fb_sign_in);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
	            // With allowLoginUI true the SDK may show its login screen; loginCallback then
	            // drives the session through the permission steps.
	            Session.openActiveSession(LiveClubsLoginActivity.this, true, loginCallback);
			}
		});
		
		b = (Button) findViewById(R.id.log_in);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Moves to the e-mail/password form, which is child 1 of the flipper.
				vf.showNext();
			}
		});
		
		b = (Button) findViewById(R.id.init_login);
		
		b.setOnClickListener(loginListener);
		
		mail = (EditText) findViewById(R.id.email_field);
		pass = (EditText) findViewById(R.id.pass_field);
		pass.setTypeface(Typeface.DEFAULT);
		
		b = (Button) findViewById(R.id.cancel_login);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vf.showPrevious();
			}
		});

		TextView getPw = (TextView) findViewById(R.id.forgot);
		getPw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPwDialog();
			}
		});
	}
	
	/**
	 * Request for the response of the facebook login
	 */
	private Request.GraphUserCallback meRequestForLogin = new Request.GraphUserCallback() {
        @Override
        public void onCompleted(GraphUser graphUser, Response response) {
        	// Dismissed before the user is checked so a failed request still clears the dialog;
        	// with a null user nothing else happens and the button can be pressed again.
        	dialog.dismiss();
            if (graphUser != null) {
                // The whole Graph JSON is handed over because the task reads id and email from it
                // and also forwards it to registration.
                new LoginWithFacebookTask(graphUser.getInnerJSONObject()).execute();
            }
        }
    };
    
	/**
	 * Request for the response when updating the facebook id of the user
	 */
    Request.GraphUserCallback meRequestForUpdate = new Request.GraphUserCallback() {
    	
        @Override
        public void onCompleted(GraphUser graphUser, Response response) {
        	dialog.dismiss();
            if (graphUser != null) {
            	// Only the Facebook id is needed to link the account already logged in.
            	new UpdateFacebookIdTask().execute(graphUser.getId());
            } else {
            	// Without the Facebook user nothing is linked, and the login goes on as after a
            	// failed link.
            	Toast.makeText(LiveClubsLoginActivity.this, R.string.error_fbid, Toast.LENGTH_SHORT).show();
            	goToLoading();
            }
        }
    };
    
    /**
     * Listener for the login button
     */
    private View.OnClickListener loginListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final String em = mail.getText().toString();
			final String pw = pass.getText().toString();
			// Length is tested first, so an empty password shows pw_small; fill_all appears only
			// for an empty e-mail paired with a password of eight or more characters, e.g.
			// "pass1234".
			if(pw.length() < 8) {
				Toast.makeText(v.getContext(), getString(R.string.pw_small), Toast.LENGTH_SHORT).show();
			}
			else if(pw.equals("") || em.equals("")) {
				Toast.makeText(v.getContext(), getString(R.string.fill_all), Toast.LENGTH_SHORT).show();
			}
			else {
				// Neither the dialog nor the request starts while the screen is closing.
				if(!isFinishing()) {
					dialog.show();
					JSONObject holder = new JSONObject();
					
					try {
						holder.put("email", em);
						// The body carries the MD5 hash from rst.getMD5, not the typed password.
						holder.put("pass", rst.getMD5(pw));
						// The installation id identifies this app install to the server.
						holder.put("installation", Installation.id(LiveClubsLoginActivity.this));

						// Drops whatever the shared client held from an earlier request before the
						// new body is set.
						rst.clearClient();
						rst.setJSON(holder);
						// The request runs off the main thread and is given handler plus
						// RESPONSE_OK, the code LoginHandler switches on for this reply; a thrown
						// exception is shown through runOnUiThread because toasts and dialogs must
						// be touched on the main thread.
						Thread thread = new Thread() {
							public void run() {
								try {
									rst.execute(RestClient.RequestMethod.POST, getString(R.string.ip_login), handler, HandlerMessages.RESPONSE_OK);
								}
								catch(Exception e) {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											Toast.makeText(LiveClubsLoginActivity.this, R.string.error, Toast.LENGTH_LONG).show();
											if(!isFinishing()) {
												dialog.dismiss();
											}
										}
									});
									Log.e(TAG, "Error logging in", e);
								}
							}
						};
						thread.start();
					} catch (JSONException e) {
						Log.e(TAG, "Excepcion en el JSON al llamar al login", e);
					}
				}
		    }
		}
	};

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	   	super.onActivityResult(requestCode, resultCode, data);
	   	// The Facebook login screen returns its result here; passing it to the active session lets
	   	// the session finish opening and call loginCallback again.
	   	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	/**
	 * Every path that moves on ends here; it starts the splash screen and finishes this one so
	 * Back does not come back to login.
	 */
	final void goToLoading() {
		Intent newAct = new Intent(this, LiveClubsSplashScreen.class);
		startActivity(newAct);
		finish();
	}
	
	/**
	 * Builds a themed, title-less dialog asking for an e-mail; Send posts it to the
	 * forgot-password address with MSG_SENT as the reply code. The local dialog hides the progress
	 * dialog field, which is why the inner code writes LiveClubsLoginActivity.this.dialog.
	 */
	private void showPwDialog() {
 		Dialog dialog = new Dialog(this, R.style.LiveclubsDialogTheme);
 		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
 		dialog.setContentView(R.layout.code_dialog);
 		dialog.setCanceledOnTouchOutside(true);
 		// Final copy so the click listener can close this input dialog.
 		final Dialog aux = dialog;
 		
 		((TextView) dialog.findViewById(R.id.codeTitle)).setText(R.string.remember);
 		((TextView) dialog.findViewById(R.id.codeContent)).setText(R.string.put_email_to);
 		final EditText email = (EditText) dialog.findViewById(R.id.codeEdit);
 		
 		Button send = (Button) dialog.findViewById(R.id.codeButton);
 		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The address is sent as typed; an empty field is not rejected here.
				String mail = email.getText().toString();
 	 			// The input dialog is closed before the progress dialog opens, so only one is on
 	 			// screen.
 	 			aux.dismiss();
 				if(!isFinishing()) {
 	 				LiveClubsLoginActivity.this.dialog.show();
 				}
 	 			JSONObject holder = new JSONObject();
 	 			
 	 			try {
 	 				
 	 				holder.put("email", mail);
 	 				rst.clearClient();
 	 				rst.setJSON(holder);
 	 				Thread thread = new Thread() {
						public void run() {
							try {
								rst.execute(RestClient.RequestMethod.POST, getString(R.string.ip_forgot_pw), handler, HandlerMessages.MSG_SENT);
							}
							catch(Exception e) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(LiveClubsLoginActivity.this, R.string.error, Toast.LENGTH_LONG).show();
										LiveClubsLoginActivity.this.dialog.dismiss();
									}
								});
								Log.e(TAG, "Error executing request", e);
							}
						}
					};
 	 				thread.start();
 	 			}
 	 			catch(JSONException e) {
 	 				Log.e(TAG, "Excepcion en el JSON al pedir cambio de contraseña", e);
 	 			}
 	 		}
 	 	});
 		if(!isFinishing()) {
 			dialog.show();
 		}
	}
	
	@Override
	public void onBackPressed() {
		// On the form (child 1), Back returns to the sign-in choices instead of leaving the
		// screen.
		if(vf.getDisplayedChild() == 1) {
			vf.showPrevious();
		}
		else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Static so it holds no hidden reference to the activity; the weak reference is its only link,
	 * and replies that arrive after the screen is collected are dropped.
	 */
	static class LoginHandler extends Handler {
		private final WeakReference<LiveClubsLoginActivity> mActivity;
		
		LoginHandler(LiveClubsLoginActivity act) {
			mActivity = new WeakReference<LiveClubsLoginActivity>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			LiveClubsLoginActivity actv = mActivity.get();
			// A reply that comes after the screen was destroyed and collected has nowhere to go.
			if (actv == null) {
				return;
			}
			// The progress dialog is closed for every reply before its content is read.
			if(!actv.isFinishing()) {
				actv.dialog.dismiss();
			}
			switch(msg.what) {
			// Forgot-password reply: "mensaje" equal to "OK" means the mail went out, any other
			// value shows request_null, and a body that is not JSON or lacks mensaje shows the
			// exception text.
			case HandlerMessages.MSG_SENT:
				Log.d(TAG, actv.rst.getResponse());
				try {
					JSONObject response = new JSONObject(actv.rst.getResponse());
					if(response.getString("mensaje").equals("OK")) {
						Toast.makeText(actv, R.string.password_sent, Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(actv, R.string.request_null, Toast.LENGTH_LONG).show();
					}
				} 
				catch(JSONException e) {
					Toast.makeText(actv, e.getMessage(), Toast.LENGTH_LONG).show();
					Log.e(TAG, "Error sending password", e);
				}
				break;
			case HandlerMessages.RESPONSE_OK:
				// The login response carries the session token, so its content is not logged
				Log.d(TAG, "Login response received");
					
				try {
					// On an "OK" reply the session values are committed to "SESSION", cities and
					// user attributes are parsed, and the message preference is saved before the
					// next screen is chosen.
					JSONObject response = new JSONObject(actv.rst.getResponse());
					if(response.getString("mensaje").equals("OK")) {
						if(response.getString("tokenLC") != null) {
							SharedPreferences.Editor editor = actv.mPrefs.edit();
							editor.putString("tokenLC", response.getString("tokenLC"));
							editor.putString("versionNumber", response.optString("version"));
							// The server time and the device's elapsedRealtime are recorded at the
							// same moment; elapsedRealtime counts from boot and does not change
							// when the wall clock is changed.
							editor.putLong("startTimeServer", response.getLong("timeInMillis"));
							editor.putLong("startTimeDevice", SystemClock.elapsedRealtime());
							// optInt, optString and optBoolean fall back to 0, "" and false when a
							// field is absent, while getString, getLong and getJSONObject throw
							// and end in the catch that shows the error toast.
							editor.putInt("checkinDistance", response.optInt("distanciaCheckin"));
							editor.putBoolean("newsLC", response.optBoolean("novedades"));
							editor.commit();

							LiveClubsJSONParser parser = new LiveClubsJSONParser();

							// Parsing happens before UserFactory.getUser() is asked for the
							// Facebook id below.
							parser.parseCities(response);

							parser.parseUserAttributes(response);
							
							SharedPreferences.Editor edPref = PreferenceManager.getDefaultSharedPreferences(actv).edit();
							// msgDesconocido is read from the nested "user" object; if it is
							// missing, the session values above are already committed when the
							// catch runs.
							edPref.putBoolean(actv.getString(R.string.preference_msg_key), response.getJSONObject("user").getBoolean("msgDesconocido"));
							edPref.commit();
							
							// A linked account goes straight on; an unlinked one is offered
							// linking once, since both buttons of that dialog set facebookIdAsked,
							// and after that the login simply goes on.
							if (UserFactory.getUser().getIdFB() != null && !UserFactory.getUser().getIdFB().equals("") )
							{
								actv.goToLoading();
							}
							else if ( !actv.isFinishing() && !actv.mPrefs.getBoolean("facebookIdAsked", false))
							{
								showUpdateFacebookId();
							}
							else
							{
								actv.goToLoading();
							}
							
						}
						else {
							Toast.makeText(actv, R.string.error, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(actv, R.string.error, Toast.LENGTH_LONG).show();
					}
					break;
				} 
				catch(JSONException e) {
					Toast.makeText(actv, R.string.error, Toast.LENGTH_LONG).show();
					Log.e(TAG, "Error logging in", e);
				}
				break;
			}
			
		}
		
		/**
		 * Non-cancellable dialog offering to link a Facebook account; both answers set
		 * facebookIdAsked so later logins skip it.
		 */
		private void showUpdateFacebookId() {
			final LiveClubsLoginActivity act = mActivity.get();
			new AlertDialog.Builder(act)
			.setTitle(R.string.app_name)
			.setMessage(R.string.update_fbid)
			.setCancelable(false)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					SharedPreferences.Editor editor = act.mPrefs.edit();
					editor.putBoolean("facebookIdAsked", true);
					editor.commit();
					// An already opened session is used directly; otherwise one is opened and
					// updateCallback runs the me request once it reports the opened state.
					Session session = Session.getActiveSession();
					if(session != null && session.isOpened()) {
		                act.dialog.show();
		                Request.executeMeRequestAsync(session, act.meRequestForUpdate);
					} else {
						Session.openActiveSession(act, true, act.updateCallback);
					}
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					SharedPreferences.Editor editor = act.mPrefs.edit();
					editor.putBoolean("facebookIdAsked", true);
					editor.commit();
					// Declining goes straight to the splash screen with no Facebook id linked.
					act.goToLoading();
				}
			})
			.setIcon(R.drawable.lc_app_icon)
			.create().show();
		}
	}
	
	/**
	 * Sends the Facebook id and e-mail to the Facebook login address in the background, then acts
	 * on the reply's mensaje on the main thread: OK logs in, FBID_NOT_FOUND opens registration,
	 * EMAIL_ALREADY_EXISTS asks first, and anything else shows an error.
	 */
	private class LoginWithFacebookTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * Kept so the Graph user can be forwarded to registration after the reply.
		 */
		private JSONObject jsonUser;
		
		public LoginWithFacebookTask(JSONObject _jsonUser) {
			jsonUser = _jsonUser;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			// Checks if there exists a user with "facebook id" that coincides with the one given by facebook.
			
			try {
				String idFB = jsonUser.getString("id");
				// getString throws when the Graph user has no email field, which ends in the catch
				// and a null result.
				String email = jsonUser.getString("email");
				
				JSONObject holder = new JSONObject();
				holder.put("facebookId", idFB);
				holder.put("email", email);
				holder.put("installation", Installation.id(LiveClubsLoginActivity.this));
				
				rst.setJSON(holder);
				
				rst.execute(RestClient.RequestMethod.POST, getString(R.string.ip_logFB));
				
				// The reply is read from rst once execute has returned.
				return rst.getResponse();
			}
			catch (JSONException e) {
				Log.e(TAG, "Error al parsear el usuario de FB", e);
			} catch (Exception e) {
				Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
			}
			
			// null stands for every failure and makes onPostExecute show the generic error.
			return null;
		}
		
		@Override
		protected void onPostExecute(String response) 
		{
			if (response != null)
			{
				try
				{
					JSONObject result = new JSONObject(response);
					// Parse the city objects.
			        LiveClubsJSONParser parser = new LiveClubsJSONParser();
			        // Cities are parsed before mensaje is checked, so this happens for every reply
			        // type, the registration cases included.
			        parser.parseCities(result);
					
					if (result.getString("mensaje").equals("OK"))
					{
						parser.parseUserAttributes(result);
						
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("tokenLC", result.getString("tokenLC"));
						editor.putString("versionNumber", result.optString("version"));
						editor.putLong("startTimeServer", result.getLong("timeInMillis"));
						editor.putLong("startTimeDevice", SystemClock.elapsedRealtime());
						editor.putInt("checkinDistance", result.optInt("distanciaCheckin"));
						editor.putBoolean("newsLC", result.optBoolean("novedades"));
						editor.commit();
						
						SharedPreferences.Editor edPref = PreferenceManager.getDefaultSharedPreferences(LiveClubsLoginActivity.this).edit();
						edPref.putBoolean(getString(R.string.preference_msg_key), result.getJSONObject("user").getBoolean("msgDesconocido"));
						edPref.commit();
						
						if (!isFinishing())
							dialog.dismiss();
						
						goToLoading();
					}
					else if (result.getString("mensaje").equals("FBID_NOT_FOUND"))
					{
						if (!isFinishing())
							dialog.dismiss();
						
						SharedPreferences.Editor editor = mPrefs.edit();
						// No token is saved for an unknown Facebook id; only the general values
						// are kept before registration.
						editor.putString("versionNumber", result.optString("version"));
						editor.putLong("startTimeServer", result.getLong("timeInMillis"));
						editor.putLong("startTimeDevice", SystemClock.elapsedRealtime());
						editor.putInt("checkinDistance", result.optInt("distanciaCheckin"));
						editor.putBoolean("newsLC", result.optBoolean("novedades"));
						editor.commit();
						
						// Send the user to the registration page.
						
						Intent i = new Intent(LiveClubsLoginActivity.this, LiveClubsRegisterActivity.class);
						// The Graph JSON goes to registration as a string extra, with email_found
						// false meaning no account matched the e-mail.
						i.putExtra("fb_user", jsonUser.toString());
						i.putExtra("email_found", false);
						startActivity(i);
						finish();
					}
					else if (result.getString("mensaje").equals("EMAIL_ALREADY_EXISTS"))
					{
						if (!isFinishing())
							dialog.dismiss();
						
						showFacebookAlert(result);
					}
					else
					{
						if (!isFinishing())
							dialog.dismiss();
						
						Toast.makeText(LiveClubsLoginActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e)
				{
	                if (!isFinishing())
	                    dialog.dismiss();
	                
					Toast.makeText(LiveClubsLoginActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
                if (!isFinishing())
                    dialog.dismiss();
                
				Toast.makeText(LiveClubsLoginActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}
		
		/**
		 * Asked when the e-mail already belongs to an account; OK stores the returned token and
		 * opens registration with email_found true, while Cancel leaves the user on this screen.
		 */
		private void showFacebookAlert(final JSONObject response)
		{
			new AlertDialog.Builder(LiveClubsLoginActivity.this)
			.setTitle(R.string.app_name)
			.setMessage(R.string.email_found)
			.setCancelable(false)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					SharedPreferences.Editor editor = mPrefs.edit();
					try
					{
						editor.putString("tokenLC", response.getString("tokenLC"));
						editor.putString("versionNumber", response.optString("version"));
						editor.putLong("startTimeServer", response.getLong("timeInMillis"));
						editor.putLong("startTimeDevice", SystemClock.elapsedRealtime());
						editor.putInt("checkinDistance", response.optInt("distanciaCheckin"));
						editor.putBoolean("newsLC", response.optBoolean("novedades"));
						editor.commit();
												
						// Send the user to the registration page.
						
						Intent i = new Intent(LiveClubsLoginActivity.this, LiveClubsRegisterActivity.class);
						i.putExtra("fb_user", jsonUser.toString());
						i.putExtra("email_found", true);
			            startActivity(i);
			            finish();
					} catch (JSONException e)
					{
						Toast.makeText(LiveClubsLoginActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setIcon(R.drawable.lc_app_icon)
			.create().show();
		}
	}
	
	/**
	 * Links the Facebook id to the logged-in account. The id is set on the shared user before the
	 * request and reset to null on every failure, so it stays set only after an "OK" reply; every
	 * outcome ends in goToLoading.
	 */
	private class UpdateFacebookIdTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			
			try {
				String idFB = params[0];
				UserFactory.getUser().setIdFB(idFB);
				
				JSONObject holder = new JSONObject();
				holder.put("idUsuario", UserFactory.getUser().getIdLC());
				holder.put("facebookId", idFB);
				// Sends the token that the password login just saved.
				holder.put("tokenLC", mPrefs.getString("tokenLC", null));
				holder.put("installation", Installation.id(LiveClubsLoginActivity.this));
				
				rst.setJSON(holder);
				
				rst.execute(RestClient.RequestMethod.POST, getString(R.string.ip_update_fbID));
				
				return rst.getResponse();
			}
			catch (JSONException e) {
				Log.e(TAG, "Error al parsear el usuario de FB", e);
			} catch (Exception e) {
				Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String response) 
		{
			if (response != null)
			{				
				try
				{
					JSONObject result = new JSONObject(response);
					
					if (result.getString("mensaje").equals("OK"))
					{
						Toast.makeText(LiveClubsLoginActivity.this, R.string.success_fbid, Toast.LENGTH_SHORT).show();
					}
					else
					{
						UserFactory.getUser().setIdFB(null);
						
						Toast.makeText(LiveClubsLoginActivity.this, R.string.error_fbid, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e)
				{
					UserFactory.getUser().setIdFB(null);
					
					Toast.makeText(LiveClubsLoginActivity.this, R.string.error_fbid, Toast.LENGTH_SHORT).show();
				}
				// Closed only if still showing, since another path may already have dismissed it.
				if (!isFinishing() && dialog != null && dialog.isShowing())
                    dialog.dismiss();
			}
			else
			{
				UserFactory.getUser().setIdFB(null);
				
				if (!isFinishing() && dialog != null && dialog.isShowing())
                    dialog.dismiss();
				
				Toast.makeText(LiveClubsLoginActivity.this, R.string.error_fbid, Toast.LENGTH_SHORT).show();
			}
			
			// Login goes on whether or not the linking worked.
			goToLoading();
		}
	}
}

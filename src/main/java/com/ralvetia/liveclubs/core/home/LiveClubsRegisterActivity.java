/*
 * Shows one profile form in three modes, chosen by intent extras: a Facebook sign-up built from
 * the "fb_user" JSON, editing of the stored user when "editUser" is set, or a blank registration.
 * fillData puts starting values into the widgets. On submit, collectData turns the widgets and a
 * Base64 PNG of the profile picture into JSON, which the shared RestClient posts either from
 * RegisterDataTask or from a plain thread whose answer comes back through RegisterHandler as
 * USER_OK. After a successful register or Facebook update, the token and user are stored, Facebook
 * friends are fetched and sent by NotifyFBFriendsTask, and goToLoading opens the splash screen.
 * The fields first_name through mail are written by collectData and read back after the request
 * when the local user is built or updated.
 */
package com.ralvetia.liveclubs.core.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Request.GraphUserListCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.api.EventsCacheFactory;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.PromosCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.utils.HandlerMessages;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.RestClient.RequestMethod;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.RalveTiaFragmentActivity;
import com.ralvetia.liveclubs.utils.view.CustomProgressDialog;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveClubsRegisterActivity extends RalveTiaFragmentActivity {

	/**
	 * The values collectData last sent. They are also filled from the Facebook JSON in onCreate.
	 * RegisterDataTask.onPostExecute and RegisterHandler read them after the server answers, so
	 * they describe the request that was just made.
	 */
	private String first_name;
	private String last_name;
	private String gender;
	private String birthday;
	private String username;
	private String idFB;
	private String mail;
	/**
	 * Shared user from UserFactory. It supplies the city lists, the defaults for edit mode and the
	 * image flag that collectData sends.
	 */
	private LiveClubsUser user;
	/**
	 * Id of the chosen city, sent as "idCiudad". It starts from the user's city, or 1 when the
	 * user has none, and changes when a city is picked from the popup.
	 */
	private int idCiudad;

	private EditText name;
	private EditText surname;
	private EditText email;
	private Button genero;
	private Button ciudad;
	/**
	 * Static so that the static updateBirthdateDisplay, called from the static DatePickerFragment,
	 * can reach it. onCreate points it at the current layout's field each time.
	 */
	private static EditText birth;
	private ImageView chosenImageView;
	/**
	 * The popup opened most recently by showDropDownPopup. Each item listener dismisses it through
	 * this field, so a new popup replaces the old reference.
	 */
	private PopupWindow popupWindow;

	private RalveTiaImageDownloader imageDw;
	private RegisterHandler handler;
	private CustomProgressDialog dialog;
	private RestClient rest;
	private SharedPreferences mPrefs;
	/**
	 * Set to true after a registration and to false after a Facebook update. goToLoading reads it
	 * to decide whether to add the "justLoadData" extra.
	 */
	private boolean showTutorial;

	static final int DATE_DIALOG_ID = 0;
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult; the two must
	 * stay distinct.
	 */
	private static final int CAMERA_REQUEST = 1;
	private static final int GALLERY_REQUEST = 0;

	private static final String EMAIL_PATTERN = 
		"^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	/**
	 * Graph base, Facebook id and this picture path are joined to ask for a 150 by 150 picture,
	 * the same size that onActivityResult scales local pictures to.
	 */
	private static final String FACEBOOK_GRAPH_API = "https://graph.facebook.com/";
	private static final String FACEBOOK_PICTURE_URL = "/picture?width=150&height=150";
	/**
	 * onPostExecute appends the new user id and ".png" to this prefix. For id "42" the image URL
	 * is this prefix followed by "42.png".
	 */
	private static final String USER_PICTURE_URL = "https://storage.example/app/profileIMG";

	/**
	 * Submit action for a blank form and for a Facebook user whose email was not found. It posts a
	 * registration through RegisterDataTask(true).
	 */
	private OnClickListener registry = new OnClickListener() {
		@Override
		public void onClick(View v) {
			new RegisterDataTask(true).execute();			
		}
	};

	/**
	 * Runs when the friends request ends. A null list skips the notification, and a JSON error
	 * inside the loop drops it too; in every case the screen moves on through goToLoading.
	 */
	private Request.GraphUserListCallback friendsCallback = new GraphUserListCallback() {

		@Override
		public void onCompleted(List<GraphUser> users, Response response) {
			dialog.dismiss();
			if (users != null) {
				//Necesitamos los IDs de todos los amigos para que el servidor les notifique
				JSONArray friendsIds = new JSONArray();
				try {
					for(int i=0; i<users.size(); i++) {
						GraphUser user = users.get(i);
						JSONObject friend = new JSONObject();
						friend.put("facebookId", user.getId());
						// Index i runs 0..n-1 in order, so every friend is appended at the end of
						// the array as a {"facebookId": id} object.
						friendsIds.put(i, friend);
					}
					// The task is started just before goToLoading finishes this activity. It keeps
					// running in the background and still uses this activity's preferences and
					// strings.
					new NotifyFBFriendsTask().execute(friendsIds);
				} catch (JSONException e) {}
			}
			//Despues de todo, vamos a la pantalla de carga
			goToLoading();
		}
	};

	/**
	 * Set in onResume and cleared in onPause, so it is non-null only while this screen is in the
	 * foreground.
	 */
	public static LiveClubsRegisterActivity activity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same hold animation is used on entry and exit, and onPause repeats it.
		overridePendingTransition(R.anim.hold, R.anim.hold);
		setContentView(R.layout.register_form);

		//Carga de la imagen
		imageDw = SCImageLoaderFactory.getLoader();

		// Created on the UI thread, so the USER_OK message posted from the update thread is
		// handled on the UI thread, where views may be touched.
		handler = new RegisterHandler(this);
		rest = RestClient.RestClientFactory.getClient(this);

		// The "SESSION" preferences hold "tokenLC". Registration writes it, and collectData and
		// NotifyFBFriendsTask read it.
		mPrefs = getSharedPreferences("SESSION", 0);

		dialog = new CustomProgressDialog(this);

		name = (EditText) findViewById(R.id.first_name);
		surname = (EditText) findViewById(R.id.sur_name);
		email = (EditText) findViewById(R.id.email_text);
		genero = (Button) findViewById(R.id.gen_text);
		TextView title = (TextView) findViewById(R.id.backTopBarTitle);
		title.setVisibility(View.VISIBLE);
		title.setText(R.string.registration);
		Button back = (Button) findViewById(R.id.backTopBtn);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Index 0 is the default gender; fillData maps male to index 1 and female to index 2, so
		// the array needs at least three entries.
		final String[] generos = getResources().getStringArray(R.array.genre_array);
		genero.setText(generos[0]);
		genero.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked position indexes generos directly, so the popup list and the button
				// text come from the same array.
				showDropDownPopup(v, generos, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,	int arg2, long arg3) {
						popupWindow.dismiss();
						genero.setText(generos[arg2]);						
					}
				});				
			}
		});

		// Taken before any reload done in edit mode; the city lists and defaults below come from
		// this object.
		user = UserFactory.getUser();

		// An id of 0 means the user has no city yet, and the form then starts on city 1.
		if(user.getIdCiudad() != 0) {
			idCiudad = user.getIdCiudad();
		} else {
			idCiudad = 1;
		}

		ciudad = (Button) findViewById(R.id.city_spinner);
		// Display names; getCiudadesAsValuesForReg is read as a parallel array of ids. Picking
		// position 2 reads values[2], for example "5", which sets idCiudad to 5 and shows the name
		// that getCiudad(5) gives.
		final String[] ciudades = user.getCiudadesForReg();
		ciudad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDropDownPopup(v, ciudades, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,	int arg2, long arg3) {
						popupWindow.dismiss();
						String[] values = user.getCiudadesAsValuesForReg();
						idCiudad = Integer.valueOf(values[arg2]);
						ciudad.setText(user.getCiudad(idCiudad).getNombre());
					}
				});
			}
		});
		ciudad.setText(user.getCiudad(idCiudad).getNombre());		

		birth = (EditText) findViewById(R.id.birth_text);		
		// The date picker opens on ACTION_UP. Returning false lets the EditText still handle the
		// touch as usual.
		birth.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					DialogFragment newFragment = new DatePickerFragment();
					newFragment.show(getSupportFragmentManager(), "datePicker");
				}
				return false;
			}
		});

		chosenImageView = (ImageView) findViewById(R.id.iconUser);
		
		TextView terms = (TextView) findViewById(R.id.terms);
		terms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTermsDialog();
			}
		});

		final Button send = (Button) findViewById(R.id.submit);

		// The presence of the "fb_user" JSON selects Facebook mode.
		String userString = getIntent().getStringExtra("fb_user");
		if (userString != null) {
			//Datos del usuario de FB. La apariencia cambiara.
			boolean emailFound = getIntent().getBooleanExtra("email_found", false);
			dialog.show();
			// Parsing stops at the first missing key and leaves the later fields null. If
			// "birthday" is absent, for example, both birthday and mail stay null, and fillData
			// leaves those fields empty and editable.
			try {
				JSONObject json = new JSONObject(userString);
				idFB = json.getString("id");
				username = json.getString("name");
				first_name = json.getString("first_name");
				last_name = json.getString("last_name");
				gender = json.getString("gender");
				birthday = json.getString("birthday");
				mail = json.getString("email");				
			} catch (JSONException e1) {}

			imageDw.download(FACEBOOK_GRAPH_API + idFB + FACEBOOK_PICTURE_URL, chosenImageView);			
			// Facebook mode: values become hints and the matching fields are locked.
			fillData(first_name, last_name, gender, birthday, mail, true);

			if (!emailFound) {
				send.setOnClickListener(registry);
			} else {
				send.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new RegisterDataTask(false).execute();
					}
				});
			}

			dialog.dismiss();
		} else if (getIntent().getBooleanExtra("editUser", false)) {

			//HAY QUE RECUPERAR LOS DATOS DE USUARIO
			if(!UserFactory.getUser().exists() || !LiveClubsCacheFactory.getCache().exists()) {
				UserFactory.load(this);
				LiveClubsCacheFactory.load(this);					
				EventsCacheFactory.load(this);
				PromosCacheFactory.load(this);
			}		

			//La info se va a extraer del usuario.
			imageDw.download(user.getImage(), chosenImageView);
			chosenImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					createAndShowUserPictureMenu();
				}
			});
			// Edit mode: name, surname and birthday become editable text, while the email is still
			// shown as a locked hint and cannot change here.
			fillData(user.getName(), user.getSurname(), user.getGenreAsString(), 
					user.getBirthday(), user.getEmail(), false);
			send.setText(R.string.update);
			send.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.show();
					// In editing mode collectData fills blanks from the stored user, and its null
					// return only happens outside editing mode, so this check does not stop an
					// update.
					JSONObject holder = collectData(false, true);
					if (holder != null) {
						rest.clearClient();
						rest.setJSON(holder);						

						// The POST runs on a separate thread. On success RestClient is handed the
						// handler and USER_OK, and RegisterHandler reads the answer. Failures are
						// reported through runOnUiThread, because toasts and the dialog must be
						// touched on the UI thread.
						new Thread() {
							public void run() {
								try {
									rest.execute(RequestMethod.POST, getString(R.string.ip_updateuser), handler, HandlerMessages.USER_OK);
								} catch (Exception e) {
									runOnUiThread(new Runnable() {										
										@Override
										public void run() {
											Toast.makeText(LiveClubsRegisterActivity.this, R.string.error,
													Toast.LENGTH_LONG).show();
											dialog.dismiss();
										}
									});
									Log.e("SIGNING", "Error updating in", e); 
								}
							}
						}.start();
					}
				}
			});
		} else {
			// Blank registration: every field stays editable and submit registers.
			send.setOnClickListener(registry);
		}
	}	

	@Override
	public void onResume() {
		super.onResume();
		activity = this;
	}

	@Override
	public void onPause() {
		// Cleared before super.onPause, so the static reference never outlives the foreground
		// state.
		activity = null;
		super.onPause();
		overridePendingTransition(R.anim.hold, R.anim.hold);
	}

	@Override    
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Bitmap photo = null;
		// Gallery pictures are decoded in two passes. The first reads only the bounds; the second
		// decodes with a sample size based on the shorter side. A cancelled pick or an IOException
		// leaves photo null and the picture unchanged.
		if (requestCode == GALLERY_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				Uri imageFileUri = intent.getData();
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					options.inPurgeable = true;
					options.inInputShareable = true;				
					options.inTempStorage = new byte[32 * 1024];
					InputStream in = getContentResolver().openInputStream(imageFileUri);
					BitmapFactory.decodeStream(in, null, options);
					in.close();
					options.inJustDecodeBounds = false;
					int width = options.outWidth;
					int height = options.outHeight;
					int inSampleSize = 1;
					// Sampling starts only when a side is above 150. For 1200x900 the shorter side
					// gives round(900/150) = 6. For 1000x200 it gives round(200/150) = 1, so no
					// sampling happens. Whatever size the decoder returns is rescaled below.
					if (height > 150 || width > 150) {
						if (width > height) {
							inSampleSize = Math.round(height / 150f);
						} else {
							inSampleSize = Math.round(width / 150f);
						}
					}
					options.inSampleSize = inSampleSize;
					in = getContentResolver().openInputStream(imageFileUri);
					photo = BitmapFactory.decodeStream(in, null, options);
					in.close();
				} catch (IOException e) {
					Log.v("ERROR", e.toString());
				}
			}
		} else if (requestCode == CAMERA_REQUEST) {  
			if (resultCode == Activity.RESULT_OK) {
				// The camera intent is started without an output file, so the picture comes back
				// as a small bitmap in the "data" extra.
				photo = (Bitmap) intent.getExtras().get("data");
			}
		}
		// Scales so that the shorter side becomes 150 px and keeps the aspect ratio. A 300x225
		// bitmap gets scale 150/225 ≈ 0.667 and becomes 200x150; a 100x120 one is enlarged by 1.5
		// to 150x180.
		if(photo != null) {
			int width = photo.getWidth();
			int height = photo.getHeight();
			float scale;
			if (width >= height) {
				scale = 150f / height;
			} else {
				scale =  150f / width;
			}
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			Bitmap resizedBitmap = Bitmap.createBitmap(photo, 0, 0, width, height, matrix, true);           
			chosenImageView.setImageBitmap(resizedBitmap);
			// The flag is set to true after every local picture; in edit mode collectData sends it
			// as "imgFacebook".
			user.setImgFacebook(true);
		}
	}

	/**
	 * Opens the splash screen and finishes this activity so that back does not return to the form.
	 * After a registration, showTutorial adds "justLoadData".
	 */
	private void goToLoading() {
		Intent i = new Intent(LiveClubsRegisterActivity.this, LiveClubsSplashScreen.class);
		if(showTutorial) {
			i.putExtra("justLoadData", true);
		}
		startActivity(i);
		finish();
	}

	/**
	 * Both modes use the same gender mapping: English Facebook values ("male", "female") and the
	 * Spanish stored strings select indexes 1 and 2, and anything else, null included, selects
	 * index 0. Both modes show the email only as a locked hint.
	 */
	private void fillData(String first_name, String last_name, String genre,
			String birthday, String mail, boolean fb) {

		final String[] generos = getResources().getStringArray(R.array.genre_array);

		// In Facebook mode the values go into hints, not text, and the fields are locked.
		// collectData(false, false) reads the hints back from these empty fields.
		if (fb) {
			if (first_name != null) {
				name.setHint(first_name);
				name.setEnabled(false);
			}
			if (last_name != null) {
				surname.setHint(last_name);
				surname.setEnabled(false);
			}
			if (genre != null && (genre.equals("male") || genre.equals("Hombre"))) {
				genero.setText(generos[1]);
			} else if (genre != null && (genre.equals("female") || genre.equals("Mujer"))) {
				genero.setText(generos[2]);
			} else {
				genero.setText(generos[0]);
			}
			if (birthday != null) {
				// The Facebook birthday goes through processFBDate, so the hint is day-first like
				// dates typed through the picker.
				birth.setHint(processFBDate(birthday));
				birth.setEnabled(false);
			}
			if (mail != null) {
				email.setHint(mail);
				email.setEnabled(false);
			}
		} else {
			if(first_name != null) {
				name.setText(first_name);
			}
			if(last_name != null) {
				surname.setText(last_name);
			}
			if (genre != null && (genre.equals("male") || genre.equals("Hombre"))) {
				genero.setText(generos[1]);
			} else if (genre != null && (genre.equals("female") || genre.equals("Mujer"))) {
				genero.setText(generos[2]);
			} else {
				genero.setText(generos[0]);
			}
			if(birthday != null) {
				// In edit mode the stored birthday is shown as is, with no reordering.
				birth.setText(birthday);
			}
			if(mail != null) {
				email.setHint(mail);
				email.setEnabled(false);
			}
		}
	}

	/**
	 * Selector de la fecha de nacimiento.
	 */
	public static class DatePickerFragment extends DialogFragment implements
	OnDateSetListener {
		/**
		 * Opens on today's date. The class is static, so onDateSet reaches the form only through
		 * the static birth field.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			return new android.app.DatePickerDialog(getActivity(), this,
					year, month, day);
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
			// DatePicker months are 0-based; updateBirthdateDisplay adds 1.
			updateBirthdateDisplay(day, month, year);
		}
	}

	/**
	 * Updates the date in the TextView
	 */
	private static void updateBirthdateDisplay(int day, int month, int year) {
		// Writes day/month/year without zero padding: day 5, month 0 becomes "5/1/" followed by
		// the year.
		birth.setText(
				new StringBuilder()
				// Month is 0 based so add 1
				.append(day).append("/").append(month + 1).append("/").append(year));
	}

	/**
	 * FB date format
	 */
	private String processFBDate(String birthday) {
		// Swaps the first two slash-separated parts, so "A/B/C" becomes "B/A/C" and a month-first
		// Facebook date turns day-first. The input needs at least three parts, or indexing throws
		// ArrayIndexOutOfBoundsException.
		String[] sep = birthday.split("/");
		return sep[1].concat("/").concat(sep[0]).concat("/").concat(sep[2]);
	}

	@Override
	public void onBackPressed() {
		// Outside edit mode, back opens the login screen with "from_reg" and finishes this one. In
		// edit mode, the default back behaviour applies.
		if(!getIntent().getBooleanExtra("editUser", false)) {
			Intent i = new Intent(LiveClubsRegisterActivity.this, LiveClubsLoginActivity.class);
			i.putExtra("from_reg", true);
			startActivity(i);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	private void showDropDownPopup(View v, String[] data,
			OnItemClickListener clickListener) {
		LayoutInflater layoutInflater = (LayoutInflater) v.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup_dropdown, null);

		// The popup is as wide as the anchor's measured width and is focusable. With a background
		// drawable set and outside touches allowed, a tap outside dismisses it.
		popupWindow = new PopupWindow(popupView, v.getMeasuredWidth(), LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(v.getContext().getResources().
				getDrawable(R.drawable.dialog_bgnd));
		popupWindow.setOutsideTouchable(true);
		ListView listView = (ListView) popupView.findViewById(R.id.listPopup);
		listView.setAdapter(new ArrayAdapter<String>(v.getContext(),
				R.layout.dropdown_text, data));	

		// The caller's listener receives the row position, which indexes the same data array.
		listView.setOnItemClickListener(clickListener);

		popupWindow.showAsDropDown(v);
	}
	
	/**
	 * Renders termsOfService with Html.fromHtml in a cancelable, untitled dialog; the close button
	 * dismisses it.
	 */
	public void showTermsDialog() {
		final Dialog termsDialog = new Dialog(this, R.style.LiveclubsDialogTheme);
		termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		termsDialog.setContentView(R.layout.terms_dialog);
		termsDialog.setCancelable(true);
		
		TextView termsT = (TextView) termsDialog.findViewById(R.id.terms_text);
		termsT.setText(Html.fromHtml(termsOfService));
		
		Button btClose = (Button) termsDialog.findViewById(R.id.bt_close);
		btClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				termsDialog.dismiss();
			}
		});
		
		termsDialog.show();
	}

	/**
	 * Valida un String con un patron establecido.
	 * @param address Patron a validar.
	 * @return true si el patron es valido, false en caso contrario.
	 */
	public boolean validate(final String address) {
		// The pattern is compiled on every call, and matches() requires the whole string to fit,
		// not just a part of it.
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(address);
		return matcher.matches();

	}

	/**
	 * Recoge los datos de los formularios en un JSONObject
	 * @param updating Indica si se esta actualizando o registrando.
	 * @return Objeto JSON con los datos del usuario.
	 */
	private JSONObject collectData(boolean updating, boolean editing) {
		// The editing flag picks the source: text fields with the stored user as fallback, or text
		// fields with hints as fallback. Afterwards editing or updating chooses the extra keys:
		// editing sends tokenLC and the stored message preference, updating sends only tokenLC,
		// and registration sends msgDesconocido true and saves that preference.
		boolean imgFacebook;
		JSONObject json = new JSONObject();
		if (editing) {
			first_name = name.getText().toString().trim();
			last_name = surname.getText().toString().trim();
			// Blank name, surname or birthday fall back to the stored user. The email and Facebook
			// id always come from the user, never from the form.
			birthday = birth.getText().toString();
			gender = genero.getText().toString();
			if(first_name.equals("")) {
				first_name = user.getName();
			}
			if(last_name.equals("")) {
				last_name = user.getSurname();
			}
			username = first_name + " " + last_name;
			if(birthday.equals("")) {
				birthday = user.getBirthday();
			}
			idFB = user.getIdFB();
			mail = user.getEmail();
			// Reflects the picture menu and onActivityResult, which both set the user's flag.
			imgFacebook = user.isImgFacebook();
		} else {
			// Typed text comes first (a blank registration); a Facebook sign-up leaves it in the
			// hints of the locked fields.
			if (name.length() > 0) {
				// Order: typed text, then the hint, then the anonymous string when both are empty.
				first_name = name.getText().toString().trim();
			} else if (name.getHint() != null) {
				first_name = name.getHint().toString().trim();
			} else {
				first_name = getString(R.string.anonymous);
			}
			// With neither text nor hint, last_name is "" and username is only the first name: "A"
			// gives "A" instead of "A ".
			if (surname.length() > 0 || surname.getHint() != null) {
				last_name = (surname.length() > 0 ? surname.getText() : surname.getHint()).toString().trim();
				username = first_name + " " + last_name;
			} else {
				last_name = "";
				username = first_name;
			}
			// Without an email, typed or hinted, the method returns null. Every caller checks for
			// null and then sends nothing.
			if (email.length() > 0) {
				mail = email.getText().toString().trim();
			} else if (email.getHint() != null) {
				mail = email.getHint().toString();
			} else {
				// Called from RegisterDataTask's background thread, so the toast goes to the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(LiveClubsRegisterActivity.this, R.string.email_required,
								Toast.LENGTH_SHORT).show();
					}
				});
				return null; //El e-mail es requerido para los usuarios basicos
			}
			// Typed text, then the hint, then an empty string; a missing birthday does not stop
			// the request.
			if (birth.length() > 0) {
				birthday = birth.getText().toString();
			} else if (birth.getHint() != null) {
				birthday = birth.getHint().toString();
			} else {
				birthday = "";
			}
			gender = genero.getText().toString();		
			// Always true outside editing mode.
			imgFacebook = true;
		}
		try {
			json.put("nombre", first_name);
			json.put("apellidos", last_name);
			json.put("userName", username);
			json.put("fechaNac", birthday);
			json.put("genero", gender);
			// The current picture is encoded on every call, whatever its source.
			json.put("imagen", retrieveImage());
			// facebookId is added only for a non-empty id, so blank registrations leave the key
			// out.
			if(idFB != null && !idFB.equals("")) {
				json.put("facebookId", idFB);
			}
			json.put("installation", Installation.id(LiveClubsRegisterActivity.this));
			json.put("email", mail);
			json.put("idCiudad", idCiudad);
			json.put("imgFacebook", imgFacebook);
			if (editing) {
				// Edit mode sends the stored token and the user's current message preference,
				// defaulting to true.
				json.put("tokenLC", mPrefs.getString("tokenLC", null));
				json.put("msgDesconocido", PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean(getString(R.string.preference_msg_key), true));
			} else if (updating) {
				json.put("tokenLC", mPrefs.getString("tokenLC", null));
			} else {
				// A new account always starts with msgDesconocido true, and the local preference
				// is set to match so that both sides agree.
				json.put("msgDesconocido", true);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						LiveClubsRegisterActivity.this).edit();
				editor.putBoolean(getString(R.string.preference_msg_key), true);
				editor.commit();
			}
		} catch (JSONException e) {
			// A failed put is only printed, and the partly filled object is still returned.
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Extrae la imagen de perfil del usuario
	 */
	private String retrieveImage() {
		// Renders whatever the ImageView shows through its drawing cache. PNG is lossless, so the
		// quality argument 0 has no effect, and Base64.DEFAULT wraps the output into lines.
		String convertido;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		chosenImageView.buildDrawingCache();
		Bitmap bitmap = chosenImageView.getDrawingCache();
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
		byte[] image = bos.toByteArray();
		convertido = Base64.encodeToString(image, Base64.DEFAULT);
		try {
			bos.close();
		} catch (IOException e) {}
		return convertido;
	}

	/**
	 * Crea y muestra el menu para la seleccion de imagen del usuario.
	 */
	private void createAndShowUserPictureMenu() {
		// The Facebook item is added only when the user has a Facebook id, so the click position 2
		// exists only then.
		final List<Item> items =new ArrayList<Item>();
		items.add(new Item(getString(R.string.user_pic_gallery), R.drawable.gallery_icon_50));
		items.add(new Item(getString(R.string.user_pic_camera), R.drawable.camera_icon_50));
		if(user.getIdFB() != null && !user.getIdFB().equals("")) {
			items.add(new Item(getString(R.string.user_pic_fb), R.drawable.fb_icon_50));
		}
		 
		ListAdapter adapter = new ArrayAdapter<Item>(
		        this,
		        android.R.layout.select_dialog_item,
		        android.R.id.text1,
		        items){
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        //Use super class to create the View
		        View v = super.getView(position, convertView, parent);
		        // Puts each item's icon to the left of its text. The padding is 5 dp rounded to
		        // pixels: density 2.0 gives (int)(10 + 0.5) = 10 px, density 1.5 gives 8 px.
		        TextView tv = (TextView)v.findViewById(android.R.id.text1);
		 
		        //Put the image on the TextView
		        tv.setCompoundDrawablesWithIntrinsicBounds(items.get(position).icon, 0, 0, 0);
		 
		        //Add margin between image and text (support various screen densities)
		        int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
		        tv.setCompoundDrawablePadding(dp5);
		 
		        return v;
		    }
		};
		 
		new AlertDialog.Builder(this)
		      .setTitle(R.string.user_pic_selection)
		      .setAdapter(adapter, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
		                 
		                // Positions follow the insertion order above. Gallery and camera results
		                // arrive in onActivityResult under their request codes. The Facebook
		                // picture is downloaded straight into the view.
		                switch (item) {
		                case 0: 
		                    Intent choosePictureIntent = new Intent(Intent.ACTION_PICK, 
		                    		MediaStore.Images.Media.EXTERNAL_CONTENT_URI);                                 
		                    startActivityForResult(choosePictureIntent, GALLERY_REQUEST);
		                    break;
		                case 1:                                 
		                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		                    startActivityForResult(cameraIntent, CAMERA_REQUEST);               
		                    break;
		                case 2:
		                	imageDw.download(FACEBOOK_GRAPH_API + user.getIdFB() + FACEBOOK_PICTURE_URL,
		            				chosenImageView);
		            		user.setImgFacebook(true);
		                	break;
		                }
		            }
		      }).create().show();
	}

	/**
	 * Elemento del menu de seleccion de imagen (texto e icono).
	 */
	static class Item{
		/**
		 * Menu row: toString returns the text, which ArrayAdapter shows, and icon is a drawable
		 * resource id.
		 */
		public final String text;
		public final int icon;
		public Item(String text, Integer icon) {
			this.text = text;
			this.icon = icon;
		}
		@Override
		public String toString() {
			return text;
		}
	}
	
	/**
	 * HTML markup built from p, b, a, ol and li tags, rendered by showTermsDialog through
	 * Html.fromHtml.
	 */
	public static final String termsOfService = "<p><b>Aviso Legal de la Aplicación móvil EJEMPLO:</b></p>" + 
		"<p>En cumplimiento de la Ley 34/2002, de Servicios de la Sociedad de la Información y Comercio Electrónico, se informa al Usuario de los datos identificativos de la aplicación móvil, en adelante la Aplicación:</p>" + 
		"<p>Denominación Social: EMPRESA EJEMPLO S.L.</p>" + 
		"<p>C.I.F: B00000000</p>" + 
		"<p>Domicilio social: C/ Ejemplo 1, Bajo.</p>" + 
		"<p>Tel.: 900 000 000</p>" + 
		"<p>Correo electrónico: <a href=\"mailto:info@empresa.example\">info@empresa.example</a> </p>" + 
		"<p>El Usuario se compromete a leer detenidamente el contenido del presente Aviso Legal, que incluye las Condiciones de utilización de la Aplicación y la Política de Privacidad y acepta expresamente todos trámites y obligaciones aquí dispuestas, que le sean de aplicación:</p>" + 
		"<ol start=\"1\" type=\"1\"> <li><b>OBJETO Y ÁMBITO DE APLICACIÓN DE LAS CONDICIONES DE UTILIZACIÓN DE LA APLICACIÓN</b></li></ol>" + 
		"<p>Las presentes Condiciones tienen por objeto regular el acceso gratuito a los contenidos titularidad de EMPRESA EJEMPLO por el Usuario a través de la Aplicación.</p>" + 
		"<ol start=\"2\" type=\"1\"> <li><b>ACEPTACIÓN, DISPONIBILIDAD Y MODIFICACIONES DE LAS CONDICIONES DE UTILIZACIÓN DE LA APLICACIÓN</b></li></ol>" + 
		"<p>El Usuario se compromete a leer y acepta expresamente las presentes Condiciones de utilización de la Aplicación, en la versión publicada por EMPRESA EJEMPLO en el momento en que el Usuario acceda a los contenidos publicitados, teniendo las Condiciones a su disposición, siempre y en todo caso, pudiendo ser almacenadas y/o reproducidas.</p>" + 
		"<p>EMPRESA EJEMPLO S.L. podrá modificar las presentes Condiciones siempre que existan causa o motivo suficiente, sin que ello pueda afectar a los contenidos publicitados.</p>" + 
		"<ol start=\"3\" type=\"1\"> <li><b>CONDICIONES DE ACCESO AL SITIO WEB Y USO DE LOS PRODUCTOS Y SERVICIOS</b></li></ol>" + 
		"<p>El acceso a la Aplicación de EMPRESA EJEMPLO es gratuito.</p>" + 
		"<p>El Usuario se compromete a:</p>" + 
		"<p>a. No utilizar ninguno de los contenidos que EMPRESA EJEMPLO pone a su disposición, con fines ilícitos.</p>" + 
		"<p>b. No realizar cualquier actividad que pudiera dañar, sobrecargar, deteriorar o impedir la actividad normal de la Aplicación.</p>" + 
		"<p>c. No obtener los contenidos facilitados en la Aplicación por medios ilícitos, fraudulentos, robo o plagio, de conformidad con lo establecido en el Código Penal y en la normativa de aplicación.</p>" + 
		"<p>En el supuesto de que el Usuario causare daños a terceros, por hacer uso de cualquier contenido facilitado a través de la Aplicación, exonera expresamente a EMPRESA EJEMPLO, de cualquier responsabilidad que le pudiera ser imputada. A tales efectos, el Usuario asumirá la responsabilidad exclusiva que pudiera derivarse. </p>" + 
		"<p>EMPRESA EJEMPLO, al objeto de garantizar los derechos en cumplimiento de las presentes Condiciones y el respeto a la legislación vigente podrá:</p>" + 
		"<p>a. Proceder a la supervisión de la Aplicación por medio de sus administradores, con respeto al secreto de las comunicaciones y la intimidad del Usuario.</p>" + 
		"<p>b. Interrumpir temporalmente el servicio sin preaviso por razones tecnológicas o legales que serán convenientemente motivadas.</p>" + 
		"<p>c. Modificar las Condiciones de uso de los contenidos, cuando exista causa o motivo suficiente, así lo aconsejen razones tecnológicas o legales.</p>" + 
		"<p>d. Modificar los contenidos de la Aplicación sin comunicarlo previamente, cuando por razones de su actividad así lo considere conveniente. </p>" + 
		"<p>e. Prohibir acceso a los contenidos, sin previo aviso, a cualquier Usuario que contravenga lo dispuesto en las presentes Condiciones.</p>" + 
		"<ol start=\"4\" type=\"1\"> <li><b>RESPONSABILIDADES DE LAS PARTES</b></li></ol>" + 
		"<p>1) Responsabilidad de EMPRESA EJEMPLO por el funcionamiento de la Aplicación:</p>" + 
		"<p>a. EMPRESA EJEMPLO únicamente responderá de los daños que el Usuario pueda sufrir como consecuencia del acceso a la Aplicación cuando dichos daños sean imputables a una actuación dolosa de EMPRESA EJEMPLO.</p>" + 
		"<p>b. Asimismo, EMPRESA EJEMPLO no será responsable de ningún daño que se genere al Usuario en caso de imposibilidad de prestar el servicio debido a supuestos de caso fortuito, fuerza mayor u otras causas no imputables a EMPRESA EJEMPLO.</p>" + 
		"<p>c. Asimismo, EMPRESA EJEMPLO tampoco será responsable del inadecuado funcionamiento de la Aplicación si ello obedece a labores de mantenimiento, a incidencias, a un defectuoso funcionamiento del terminal o su insuficiente capacidad para soportar los sistemas indispensables para hacer uso del servicio.</p>" + 
		"<p>d. EMPRESA EJEMPLO adoptará las medidas oportunas para asegurar una respuesta rápida, sin responsabilizarse por los retrasos que sean debidos a los servicios de telecomunicaciones.</p>" + 
		"<p>2) Responsabilidad del Usuario:</p>" + 
		"<p>a. El Usuario será el único responsable de las consecuencias derivadas por la comunicación de datos que no sean verdaderos, así como de datos pertenecientes a personas distintas al propio Usuario.</p>" + 
		"<p>b. En caso de incumplimiento por parte del Usuario de sus obligaciones, EMPRESA EJEMPLO se reserva las acciones legales oportunas, así como el derecho a restringir el acceso a los contenidos publicitados.</p>" + 
		"<ol start=\"5\" type=\"1\"> <li><b>LIMITACIÓN DE RESPONSABILIDAD</b></li></ol>" + 
		"<p>EMPRESA EJEMPLO se esfuerza para que la información que aparece en la Aplicación sea correcta y se encuentre actualizada. No obstante, no pueden descartarse errores u omisiones, por lo que el Usuario no deberá considerar exacta la información sin comprobar antes tal exactitud con EMPRESA EJEMPLO. </p>" + 
		"<p>EMPRESA EJEMPLO no puede controlar el empleo que el Usuario dé a la información o contenidos que se ofrecen desde la Aplicación y por tanto no será responsable por los hechos, actos o daños, directos o indirectos, ocasionados al Usuario o a terceros que puedan derivarse o tener conexión con el empleo de dicha información o contenidos.</p>" + 
		"<p>El Usuario exonera a EMPRESA EJEMPLO de cualquier responsabilidad que pudiera derivarse de las interrupciones de disponibilidad en el acceso a los contenidos, motivados por causas de fuerza mayor o fuera de su control, tales como el dispositivo móvil del Usuario, virus, interconexión de redes telefónicas y eléctricas, RDSI, y/o cualquier otra infraestructura de transporte o telecomunicaciones utilizadas por el Usuario.</p>" + 
		"<p>EMPRESA EJEMPLO no será responsable de los daños o perjuicios que pudiesen causar al Usuario los contenidos propiedad de terceros. Los riesgos derivados del acceso a contenidos propiedad de terceros corresponden exclusivamente al Usuario, que deberá regirse por los términos y Condiciones de los mismos, de los que igualmente EMPRESA EJEMPLO no se hace responsable.</p>" + 
		"<ol start=\"6\" type=\"1\"> <li><b>PROTECCIÓN DE DATOS</b></li></ol>" + 
		"<p>En cumplimiento de la Ley Orgánica 15/1999, de Protección de Datos de Carácter Personal y en su normativa de desarrollo, informamos al Usuario, que sus datos recabados a través de la Aplicación, serán tratados en un fichero responsabilidad de EMPRESA EJEMPLO, cuya finalidad es proporcionarle el servicios solicitado, así como informarle de nuevos productos y servicios propios, que puedan ser de su interés, mediante correo electrónico.</p>" + 
		"<p>El usuario consiente de manera expresa que todos sus datos personales, check-ins y cualquier otro dato o información contenido en su cuenta asociada a la aplicación EJEMPLO podrán publicarse y ponerse a disposición de otros usuarios de forma completa o limitada, dependiendo de la configuración de privacidad establecida por el usuario, sin que EJEMPLO asuma responsabilidad alguna derivada de la configuración seleccionada por el usuario.</p>" + 
		"<p>EMPRESA EJEMPLO podrá remitir al usuario información comercial sobre productos y servicios relacionados con el sector del ocio y entretenimiento, vida nocturna, eventos, bebidas, moda, electrónica, editorial y gran consumo por cualquier medio incluido el medio electrónico. El Usuario tiene derecho a oponerse al tratamiento de cualquiera de sus datos que no sean imprescindibles para la finalidad de recogida, como puedan ser los tratamientos con fines publicitarios. El Usuario podrá dirigirse a EMPRESA EJEMPLO con el fin ejercitar su derecho de oposición a tales tratamientos, a través de los medios indicados para el ejercicio de sus derechos, que se exponen en el siguiente párrafo.</p>" + 
		"<p>Podrá ejercer sus derechos de acceso a los datos, rectificación, cancelación y oposición, mediante carta, dirigida a EMPRESA EJEMPLO, C/ Ejemplo 1, Bajo., 00000 Ciudad Ejemplo o notificándolo enviando un e-mail a la dirección de correo electrónico <a href=\"mailto:info@empresa.example\">info@empresa.example</a> adjuntando fotocopia de su D.N.I. o documento identificativo sustitutorio. </p>" + 
		"<p>Asimismo, y en cumplimiento de la Ley 34/2002 de Servicios de la Sociedad de la Información y Comercio Electrónico, EMPRESA EJEMPLO enviará información de nuevos productos y servicios propios, que puedan ser de su interés, mediante correo electrónico o a través de otro medio de comunicación electrónica equivalente a aquellos usuarios que hayan otorgado expresamente su consentimiento para la recepción de dichas comunicaciones.</p>" + 
		"<ol start=\"7\" type=\"1\"> <li><b>PROPIEDAD INTELECTUAL E INDUSTRIAL</b></li></ol>" + 
		"<p>EMPRESA EJEMPLO es titular de los derechos de Propiedad Intelectual e Industrial de los elementos que integran el diseño de la aplicación, como la marca, nombre comercial o signo distintivo. En particular, están protegidos por los derechos de autor, los logos, combinaciones de colores, la selección y la forma de presentación, el código fuente de la Aplicación, los menús, los botones de navegación, el código nativo, los textos, imágenes, gráficos, así como cualquier otro contenido de la Aplicación publicitado por EMPRESA EJEMPLO.</p>" + 
		"<p>El Usuario podrá visualizar, imprimir y copiar los contenidos de esta Aplicación para su uso privado, quedando prohibido su utilización con fines comerciales o el ejercicio de los derechos de explotación: reproducción, distribución, comunicación pública, puesta de disposición y transformación, reconocidos en la legislación de propiedad intelectual, cuya infracción puede ser objeto de responsabilidades legalmente establecidas.</p>" + 
		"<ol start=\"8\" type=\"1\"> <li><b>LEGISLACIÓN Y JURISDICCIÓN APLICABLE</b></li></ol>" + 
		"<p>Las presentes condiciones se rigen por la normativa española vigente que le es de aplicación.</p>" + 
		"<p>Para la resolución de las controversias que pudieran derivarse como consecuencia de lo dispuesto en las presentes disposiciones, y con renuncia expresa a cualquier otro fuero que pudiera corresponder, el Usuario acuerda someterse a la Jurisdicción de los Juzgados y Tribunales de Madrid.</p>" + 
		"<ol start=\"9\" type=\"1\"> <li><b>NULIDAD E INEFICACIA DE LAS CLÁUSULAS</b></li></ol>" + 
		"<p>Si cualquier cláusula incluida en estas Condiciones fuese declarada total o parcialmente nula o ineficaz, tal nulidad afectará tan sólo a dicha disposición o la parte de la misma que resulte nula o ineficaz, subsistiendo en todo lo demás las Condiciones.</p>";
	
	/**
	 * AsyncTask que se encarga del envio de datos de registro.
	 */
	private class RegisterDataTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * True posts to the register endpoint and builds the local user from the sent fields.
		 * False posts to the Facebook update endpoint and parses the user that the server returns.
		 */
		private boolean isRegister;
		
		public RegisterDataTask(boolean register) {
			isRegister = register;
		}
		
		@Override
		protected void onPreExecute() {
			// Every failure branch in onPostExecute dismisses this dialog. The success paths leave
			// it shown until friendsCallback or the activity finishes.
			dialog.show();
		}
		
		/**
		 * Returns the raw response, or null when collectData gives null or any exception occurs;
		 * both cases end in the error toast.
		 */
		protected String doInBackground(Void... v) {
			try {
				// The first argument equals !isRegister: the Facebook update path sends tokenLC,
				// the register path writes msgDesconocido. Editing is always false here, so data
				// comes from the typed text or the field hints.
				JSONObject holder = collectData(!isRegister ? true : false, false);
				if (holder != null) {
					rest.clearClient();
					rest.setJSON(holder);
					
					if (isRegister) {
						Log.d(getClassLoader().getClass().getSimpleName(), "POR REGISTRO");
						rest.execute(RequestMethod.POST, getString(R.string.ip_register));
					} else {
						Log.d(getClassLoader().getClass().getSimpleName(), "POR UPDATE");
						rest.execute(RequestMethod.POST, getString(R.string.ip_updateuser_FB));
					}
					
					// The response is read from the same shared client right after the blocking
					// execute in this thread.
					return rest.getResponse();
				}
			} catch (JSONException e) {
				Log.e(getClass().getSimpleName(), "Error al parsear el usuario de FB", e);
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error", e);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String s) {
			// A register reply needs "mensaje", "tokenLC" and "idUsuario", and an update reply
			// needs "mensaje" and a "user" object with "msgDesconocido". A missing key throws
			// JSONException and ends in the error toast.
			if (s != null) {
				JSONObject json;
				try {
					json = new JSONObject(s);
					if (json.getString("mensaje").equals("OK") && isRegister) {
						//Registro terminado con exito
						showTutorial = true;
						String tokenLC = json.getString("tokenLC");
						String idLC = json.getString("idUsuario");
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("tokenLC", tokenLC);
						editor.commit();
						
						String imgUrl = USER_PICTURE_URL + idLC + ".png";
						// Builds the local user from the fields collectData set before the
						// request, plus the new id and image URL.
						UserFactory.getUser().generateUser(username, first_name, last_name,
								idLC, idFB, mail, gender, birthday, imgUrl, 
								null, 0l, -1, null, true,  idCiudad, null, true);
						
						//A notificar a los amigos si puede ser.
						Session session = Session.getActiveSession();
						if (session != null && session.isOpened()) {
							Request.executeMyFriendsRequestAsync(session, friendsCallback);
						} else {
							goToLoading();
						}
					} else if (json.getString("mensaje").equals("OK") && !isRegister){
						// Con la respuesta, el usuario queda creado
						showTutorial = false;
						// The update reply carries the full user, which the parser stores, and its
						// message preference overwrites the local one.
						LiveClubsJSONParser parser = new LiveClubsJSONParser();
						parser.parseUserAttributes(json);
						SharedPreferences.Editor editor = PreferenceManager.
								getDefaultSharedPreferences(LiveClubsRegisterActivity.this).edit();
						editor.putBoolean(getString(R.string.preference_msg_key), json.getJSONObject("user").
								getBoolean("msgDesconocido"));
						editor.commit();
						Session session = Session.getActiveSession();
						if (session != null && session.isOpened()) {
							Request.executeMyFriendsRequestAsync(session, friendsCallback);
						} else {
							goToLoading();
						}
					} else {
						// The dialog is dismissed only while the activity is not finishing.
						if(!isFinishing()) {
							dialog.dismiss();
						}
						Toast.makeText(LiveClubsRegisterActivity.this, R.string.error,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					if(!isFinishing()) {
						dialog.dismiss();
					}
					Toast.makeText(LiveClubsRegisterActivity.this, R.string.error,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				if(!isFinishing()) {
					dialog.dismiss();
				}
				Toast.makeText(LiveClubsRegisterActivity.this, R.string.error,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * AsyncTask que se encarga de transmitir al servidor la lista de amigos de FB para
	 * que se les notifique.
	 */
	private class NotifyFBFriendsTask extends RalveTiaAsyncTask<JSONArray, Void, Void> {

		/**
		 * Sends one JSON POST with the user id, token, installation id and friend ids, and ignores
		 * the response. Any exception ends the task silently, and every path returns null.
		 */
		@Override
		protected Void doInBackground(JSONArray... params) {
			JSONArray friendsIds = params[0];
			OutputStream os = null;
			HttpURLConnection httpConnection = null;
			try {
				URL url = new URL(getString(R.string.ip_notify_fbfriends));
				httpConnection = (HttpURLConnection) url.openConnection();
			    // Read timeout of 100 milliseconds.
			    httpConnection.setReadTimeout(100);		
				
				JSONObject json = new JSONObject();
				json.put("idUsuario", UserFactory.getUser().getIdLC());
				json.put("tokenLC", mPrefs.getString("tokenLC", null));
				json.put("installation", Installation.id(LiveClubsRegisterActivity.this));
				json.put("facebookIds", friendsIds);
				
				// Content-Length and the fixed streaming length come from the byte array, not the
				// string length, because they must equal the number of bytes written.
				byte[] message = json.toString().getBytes();			    
			    
			    //Configuracion de la conexion
			    httpConnection.setRequestMethod("POST");
			    httpConnection.setRequestProperty("Accept", "application/json");
			    httpConnection.setRequestProperty("Content-Type", "application/json");
			    
			    //Modo Streaming, para que no se copie a memoria todo el mensaje
			    httpConnection.setRequestProperty("Content-Length", Integer.toString(message.length));
			    httpConnection.setDoInput(true);
			    httpConnection.setDoOutput(true);
			    // Request properties and streaming mode must be set before connect().
			    httpConnection.setFixedLengthStreamingMode(message.length);
			    
			    //Conectamos
			    httpConnection.connect();
			    
			    //Enviamos los datos (no hace falta leer la respuesta)
			    os = httpConnection.getOutputStream();
			    os.write(message);
	    
			} catch (Exception e) {
				return null;
			} finally {
				if(os != null) {
					try {
						os.flush();
						os.close();
					} catch (IOException e) {}
				}
				// Runs on every path and releases the connection.
				httpConnection.disconnect();
			}
			return null;
		}
	}
	
	/**
	 * Handler que se encarga de las respuestas de las operaciones de edición.
	 */
	static class RegisterHandler extends Handler {
		
		/**
		 * A weak reference, so a pending message does not keep a finished activity alive.
		 */
		private WeakReference<LiveClubsRegisterActivity> mActivity;
		
		RegisterHandler(LiveClubsRegisterActivity act) {
			mActivity = new WeakReference<LiveClubsRegisterActivity>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			LiveClubsRegisterActivity act = mActivity.get();
			String mensaje;
			// Only USER_OK is handled; other message codes are ignored.
			switch (msg.what) {
			case HandlerMessages.USER_OK:
				//MODIFICACION DE PERFIL DE USUARIO
				try {
					// The response is read from the shared RestClient that the update thread
					// filled in before posting USER_OK.
					JSONObject json = new JSONObject(act.rest.getResponse());

					mensaje = json.getString("mensaje");
					act.dialog.dismiss();
					// On OK the local user takes the values collectData(false, true) just sent,
					// and the screen closes. Any other message shows an error and keeps the form
					// open for another try.
					if(mensaje.equals("OK")) {
						act.user.updateUser(act.username, act.first_name, act.last_name, 
								act.gender, act.birthday, act.idCiudad);
						Toast.makeText(act, R.string.user_updated_ok, Toast.LENGTH_SHORT).show();
						act.finish();
					} else {
						Toast.makeText(act, R.string.error, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// An unreadable reply dismisses the dialog and shows the update error toast;
					// the form stays open.
					act.dialog.dismiss();
					Toast.makeText(act, R.string.user_update_error, Toast.LENGTH_SHORT).show();
					Log.e("ACTUALIZACION", "Error en la actualizacion", e);
				}
				break;
			}
		}
	}
}

package com.ralvetia.liveclubs.model.lists.friends;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedListActivity;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.home.LiveClubsProfileActivity;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.LiveClubsUser.FriendshipState;
import com.ralvetia.liveclubs.model.api.EventsCacheFactory;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.PromosCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.utils.HandlerMessages;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity Búsqueda de amigos de la red social.
 */
public class SearchForFriendsListActivity extends TrackedListActivity {

	/**
	 * Referencia a la actividad mientras está en primer plano.
	 */
	public static SearchForFriendsListActivity activity = null;

	/** Lista de usuarios encontrados en la búsqueda. */
	private List<LiveClubsUser> friends;

	/** Adaptador de la lista de búsqueda de amigos. */
	protected SearchFriendsListAdapter adapter;

	/** Cliente REST para realizar llamadas HTTP al servidor. */
	private RestClient rest;

	/** Progress dialog mostrado cuando esperamos una respuesta del servidor. */
	private ProgressDialog progressDialog;

	/** Handler encargado de procesar las respuestas del servidor. */
	private SearchFriendsHandler handler;

	/** Preferencias de la sesión. */
	private SharedPreferences mPrefs;

	/** Tarea de búsqueda en curso. */
	private SearchForFriendsTask searchTask;

	/** Descargador de imágenes. */
	private RalveTiaImageDownloader downloader;
	
	/** Posición en la lista del usuario al que se solicita amistad. */
	private int friendReq;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Changing transition animations
		overridePendingTransition(R.anim.hold, R.anim.hold);

		setContentView(R.layout.searchable_friends_list);

		downloader = SCImageLoaderFactory.getLoader();

		handler = new SearchFriendsHandler(this);
		rest = RestClient.RestClientFactory.getClient(this);
		friends = new ArrayList<LiveClubsUser>();
		// The "tokenLC" session token sent with every request is read from these preferences.
		mPrefs = getSharedPreferences("SESSION", 0);

		adapter = new SearchFriendsListAdapter(this);

		setListAdapter(adapter);

		EditText searchFriends = (EditText) findViewById(R.id.friendsSearch);
		searchFriends.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// If there are 0 chars searched, clear the list
				if (s.length() < 1) {
					// A search still running would fill the list again.
					if (searchTask != null)
						searchTask.cancel(true);
					friends.clear();
					adapter.notifyDataSetChanged();
					// We can start the search when we have more than 2 chars
					// written
				} else if (s.length() > 2) {
					// cancelamos la tarea si está arrancada
					if (searchTask != null)
						searchTask.cancel(true);
					// y la arrancamos de nuevo
					searchTask = new SearchForFriendsTask();
					// Only a query of three or more characters starts a search; lengths one and
					// two leave the current list untouched. Any search still running is cancelled
					// first, so each keystroke past the second replaces the previous search.
					searchTask.execute(s.toString());
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		// Go back
		Button back = (Button) findViewById(R.id.backTopBtn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// scroll
		getListView().setFastScrollEnabled(true);
	}

	protected void updateSearchedList(LiveClubsUser friend) {
		// Find the friend in the list to replace it
		for (LiveClubsUser f : friends) {
			if (f.getIdLC().equals(friend.getIdLC())) {
				// The index is taken before the removal so the updated user goes back into the
				// same row. The break after the change is required: removing from the list inside
				// the for-each would throw ConcurrentModificationException on the next iteration.
				int index = friends.indexOf(f);
				// Remove the old one
				friends.remove(f);
				// Set in the same position the new one
				friends.add(index, friend);
				// Update the list
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	// Al hacer clic sobre un elemento de la lista.
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(this, LiveClubsProfileActivity.class);
		// The position is used directly as an index into friends, which is the list the adapter
		// shows.
		i.putExtra("userFriend", friends.get(position));
		startActivity(i);
	}

	/**
	 * Hacer una petición al servidor para solicitar amistad a otro usuario.
	 * 
	 * @param idAmigo
	 *            El identificador del amigo.
	 */
	protected void requestFriendship(String idAmigo) {

		// Instaciar dialogo de carga
		progressDialog = ProgressDialog.show(this, "", getString(R.string.load_wait));

		// Sends the current user's id, the session token, the installation id and the id of the
		// requested user.
		final JSONObject holder = new JSONObject();
		try {
			holder.put("idUsuario", UserFactory.getUser().getIdLC());
			holder.put("tokenLC", mPrefs.getString("tokenLC", null));
			holder.put("installation", Installation.id(this));
			holder.put("idUsuarioAmigo", idAmigo);

			rest.setJSON(holder);

			// Send request on a new thread
			Thread worker = new Thread() {
				public void run() {
					try {
						// The last argument is the message code that the handler switches on: 10
						// for a friendship request, 12 for accept and 13 for reject.
						rest.execute(RestClient.RequestMethod.POST,
								SearchForFriendsListActivity.this
										.getString(R.string.ip_req_friendsh),
								handler, HandlerMessages.FRIENDSHIP_REQ_OK);
					} catch (Exception e) {
						// A worker thread cannot touch views, so the dialog is dismissed and the
						// error toast is shown on the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.dismiss();
								Toast.makeText(
										SearchForFriendsListActivity.this,
										R.string.error, Toast.LENGTH_SHORT)
										.show();
							}
						});
						Log.e("", "Excepcion al llamar al servidor para solicitar amistad",
								e);
					}
				}
			};
			// Lanza el hilo
			worker.start();

		} catch (JSONException e1) {
			// On a JSON error the dialog is closed and no request is sent.
			progressDialog.dismiss();
			Log.e("", "Excepcion al construir el JSON",
					e1);
		}
	}

	/**
	 * Accept the friendship request of another user.
	 * 
	 * @param pos
	 *            The element in the list from which this user is taken.
	 */
	private void acceptFriend(int pos) {
		// Instaciar dialogo de carga
		progressDialog = ProgressDialog.show(this, "", getString(R.string.load_wait));

		final JSONObject holder = new JSONObject();
		try {
			holder.put("idUsuario", UserFactory.getUser().getIdLC());
			// add the friend we want to accept
			holder.put("idUsuarioAmigo", friends.get(pos).getIdLC());
			holder.put("tokenLC", mPrefs.getString("tokenLC", null));
			holder.put("installation", Installation.id(this));
		} catch (JSONException e1) {
			progressDialog.dismiss();
			Log.e("", "Excepcion al construir el JSON",
					e1);
		}

		rest.setJSON(holder);

		// Send request on a new thread
		Thread worker = new Thread() {
			public void run() {
				try {
					rest.execute(RestClient.RequestMethod.POST,
							SearchForFriendsListActivity.this
									.getString(R.string.ip_add_friend),
							handler, HandlerMessages.ADD_FRIEND_OK);
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							Toast.makeText(SearchForFriendsListActivity.this,
									R.string.error, Toast.LENGTH_SHORT).show();
						}
					});
					Log.e("", "Excepcion al llamar al servidor para aceptar amigo",
							e);
				}
			}
		};
		// Lanza el hilo
		worker.start();
	}

	/**
	 * Reject the friendship request of another user.
	 * 
	 * @param pos
	 *            The element in the list from which this user is taken.
	 */
	private void rejectFriend(int pos) {
		// Instaciar dialogo de carga
		progressDialog = ProgressDialog.show(this, "", getString(R.string.load_wait));

		final JSONObject holder = new JSONObject();
		try {
			holder.put("idUsuario", UserFactory.getUser().getIdLC());
			// add the friend we want to reject
			holder.put("idUsuarioAmigo", friends.get(pos).getIdLC());
			holder.put("tokenLC", mPrefs.getString("tokenLC", null));
			holder.put("installation", Installation.id(this));

		} catch (JSONException e1) {
			progressDialog.dismiss();
			Log.e("", "Excepcion al construir el JSON", e1);
		}

		rest.setJSON(holder);

		// Send request on a new thread
		Thread worker = new Thread() {
			public void run() {

				try {
					rest.execute(RestClient.RequestMethod.POST,
							SearchForFriendsListActivity.this
									.getString(R.string.ip_reject_friend),
							handler, HandlerMessages.REJ_FRIEND_OK);

				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							Toast.makeText(SearchForFriendsListActivity.this,
									R.string.error, Toast.LENGTH_SHORT).show();
						}
					});
					Log.e("", "Excepcion al llamar al servidor para rechazar amigo",
							e);
				}
			}
		};
		// Lanza el hilo
		worker.start();
	}

	/**
	 * Mostrar diálogo de confirmación para solicitar amistad.
	 * 
	 * @param id
	 *            El identificador del usuario.
	 */
	private void showAddDialog(final String id) {

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.add_sure))
				.setPositiveButton(getString(R.string.button_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								requestFriendship(id);
							}
						})
				.setNegativeButton(getString(R.string.button_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						}).setIcon(R.drawable.lc_app_icon).create().show();
	}

	/**
	 * Tarea que busca usuarios por nombre en el servidor.
	 */
	private class SearchForFriendsTask extends
			RalveTiaAsyncTask<String, Void, List<LiveClubsUser>> {

		@Override
		protected List<LiveClubsUser> doInBackground(String... params) {
			// Only the first parameter is used, as the search text.
			String query = params[0];

			List<LiveClubsUser> listaUsuario = null;

			try {

				// Ruta del servidor
				String serverURL = getString(R.string.ip_search_friends) + "/";

				// Necesario para saber qué búsqueda realizar
				serverURL += "username="
						+ URLEncoder.encode(query, "UTF-8").replaceAll("\\+",
								"%20");

				// "i" - el identificador de la instalación.
				serverURL += "&i="
						+ URLEncoder.encode(
								Installation.id(SearchForFriendsListActivity.this),
								"UTF-8").replaceAll("\\+", "%20");

				// "t" - el token de sesión del usuario.
				serverURL += "&t="
						+ URLEncoder.encode(
								mPrefs.getString("tokenLC", null),
								"UTF-8").replaceAll("\\+", "%20");

				// Realizar la llamada al servidor
				String output = RestClient.getHttpConnection(serverURL,
						RestClient.RequestMethod.GET, null);
				// The null check guards only the log call. A null output makes the JSONObject
				// constructor throw, and the catch below then leaves the result null.
				if (output != null)
					Log.d(getClass().getSimpleName(), output);

				LiveClubsJSONParser parser = new LiveClubsJSONParser();

				// parsear el resultado
				JSONObject holder = new JSONObject(output);

				listaUsuario = parser.parseGenUsersList(holder);

			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error al buscar usuarios", e);
			}
			// Returns null on any failure, including an encoding, network or parse error.
			return listaUsuario;
		}

		@Override
		protected void onPostExecute(List<LiveClubsUser> listaUsuario) {
			// A null or empty result leaves the previous results on screen, and nothing is changed
			// once the activity is finishing.
			if (!isFinishing() && listaUsuario != null && !listaUsuario.isEmpty()) {
				// Sort by name
				Collections.sort(listaUsuario,
						new Comparator<LiveClubsUser>() {
							public int compare(LiveClubsUser f1,
									LiveClubsUser f2) {
								// The sort ignores case, so "ana" comes before "Bruno".
								return f1.getUsername().compareToIgnoreCase(
										f2.getUsername());
							}
						});
				// ...and show in the list
				friends.clear();
				friends.addAll(listaUsuario);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Manejador de mensajes entrantes desde el servidor. Guarda una
	 * referencia débil a la actividad.
	 */
	static class SearchFriendsHandler extends Handler {

		/**
		 * The activity is held weakly so that queued messages do not keep it alive after it is
		 * destroyed.
		 */
		private WeakReference<SearchForFriendsListActivity> mActivity;

		SearchFriendsHandler(SearchForFriendsListActivity act) {
			mActivity = new WeakReference<SearchForFriendsListActivity>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			JSONObject holder;

			final SearchForFriendsListActivity act = mActivity.get();
			// A reply after the screen was destroyed and collected has nowhere to go.
			if (act == null) {
				return;
			}

			// msg.what is the code that was passed to rest.execute, and the response text is read
			// back from the shared RestClient.
			switch (msg.what) {
			case HandlerMessages.FRIENDSHIP_REQ_OK: // friendship request
				Log.d("REQUEST FRIEND", act.rest.getResponse());
				try {
					holder = new JSONObject(act.rest.getResponse());

					// optString returns an empty string when "mensaje" is missing, so a missing
					// field counts as a failure.
					if (holder.optString("mensaje").equals("OK")) {
						UserFactory.getUser().requestFriend(act.friends.get(act.friendReq));
						act.adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(act, R.string.error,
								Toast.LENGTH_SHORT).show();
					}

					act.progressDialog.dismiss();
				} catch (JSONException e) {
					act.progressDialog.dismiss();
					e.printStackTrace();
				}
				break;
			case HandlerMessages.FRIENDS_OK: // friends list
				Log.d("AMIGOS", act.rest.getResponse());
				if (!act.rest.getResponse().equals(null)) {
					try {
						holder = new JSONObject(act.rest.getResponse());
						LiveClubsJSONParser parser = new LiveClubsJSONParser();
						act.friends = parser.parseGenUsersList(holder);
						if (act.friends.isEmpty())
							Toast.makeText(act, R.string.no_friends_found,
									Toast.LENGTH_SHORT).show();
						act.adapter.notifyDataSetChanged();
						act.progressDialog.dismiss();
					} catch (JSONException e) {
						act.progressDialog.dismiss();
						Toast.makeText(act, R.string.no_friends_found,
								Toast.LENGTH_SHORT).show();
						Log.e("AMIGOS", "Error al recuperar la lista de amigos",
								e);
					}
				} else {
					Toast.makeText(act, R.string.no_friends_found,
							Toast.LENGTH_SHORT).show();
					act.progressDialog.dismiss();
				}
				break;
			case HandlerMessages.ADD_FRIEND_OK: // accept friend
				Log.d("ACCEPT FRIEND", act.rest.getResponse());
				try {
					JSONObject json = new JSONObject(act.rest.getResponse());
					// getString throws when "mensaje" is missing; the catch below still dismisses
					// the dialog.
					if (json.getString("mensaje").equals("OK")) {
						LiveClubsJSONParser parser = new LiveClubsJSONParser();
						// The server returns the updated user under "item". It replaces the row
						// whose id matches, so the state and buttons change without a new search.
						LiveClubsUser friend = parser.parseFriendAttributes(json.getJSONObject("item"));
						UserFactory.getUser().acceptFriend(friend);
						act.updateSearchedList(friend);
					} else {
						Toast.makeText(act, R.string.error,
								Toast.LENGTH_SHORT).show();
					}
					act.progressDialog.dismiss();
				} catch (JSONException e) {
					act.progressDialog.dismiss();
					Log.e("", "Error al aceptar amigo", e);
				}
				break;
			case HandlerMessages.REJ_FRIEND_OK: // reject friend
				Log.d("REJECT FRIEND", act.rest.getResponse());
				try {
					JSONObject json = new JSONObject(act.rest.getResponse());
					if (json.getString("mensaje").equals("OK")) {
						LiveClubsJSONParser parser = new LiveClubsJSONParser();
						LiveClubsUser friend = parser.parseFriendAttributes(json.getJSONObject("item"));
						UserFactory.getUser().rejectFriend(friend);
						act.updateSearchedList(friend);
					} else {
						Toast.makeText(act, R.string.error,
								Toast.LENGTH_SHORT).show();
					}
					act.progressDialog.dismiss();
				} catch (JSONException e) {
					act.progressDialog.dismiss();
					Log.e("", "Error al rechazar amigo", e);
				}
				break;
			}
		}
	};

	/**
	 * Adaptador para representar los usuarios encontrados.
	 */
	public class SearchFriendsListAdapter extends BaseAdapter {
		/** Context del adaptador */
		private Context context;
		/** LayoutInflater que pintará los elementos. */
		private LayoutInflater inflater;

		public SearchFriendsListAdapter(Context c) {
			context = c;
			inflater = (LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return friends.size();
		}

		@Override
		public Object getItem(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position is used as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its child views looked up only when there is no view to
			// recycle. The holder is stored in the view's tag so that later calls skip
			// findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fbfriend_item, parent, false);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.friendIcon);
				holder.name = (TextView) convertView.findViewById(R.id.friendName);
				holder.state = (TextView) convertView.findViewById(R.id.friendState);
				holder.add = (Button) convertView.findViewById(R.id.addFriendBtn);
				holder.vg = (ViewGroup) convertView.findViewById(R.id.relativeFBFriendBtt);
				holder.accept = (Button) convertView.findViewById(R.id.fbFriendAccept);
				holder.reject = (Button) convertView.findViewById(R.id.fbFriendReject);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			LiveClubsUser friend = friends.get(position);
			
			// Download the user's image
			downloader.download(friend.getImage(), holder.iv, R.drawable.loading_img, true);
			// Add the name of the user
			holder.name.setText(friend.getUsername());
			// Add the state of the friendship to the text field
			switch (friend.getFriendshipState()) {
			case FriendshipState.NOT_FRIENDS: // not a friend
				holder.state.setText("");
				break;
			case FriendshipState.ALREADY_FRIENDS: // friend
				holder.state.setText(R.string.friend_state_added);
				break;
			case FriendshipState.PENDING_FRIEND_RESPONSE: // friendship requested
				holder.state.setText(R.string.friend_state_requested);
				break;
			case FriendshipState.PENDING_USER_RESPONSE: // friendship pending
				holder.state.setText(R.string.friend_state_pending);
				break;
			case FriendshipState.REJECT_BY_FRIEND:
				holder.state.setText(R.string.friend_state_requested);
				break;
			case FriendshipState.REJECT_BY_USER: // rejected
				holder.state.setText(R.string.friend_state_rej);
				break;
			}
			
			// Add the "Add" button to add friend
			if (friend.getFriendshipState() != FriendshipState.NOT_FRIENDS) {
				holder.add.setVisibility(View.GONE);
			} else {
				holder.add.setVisibility(View.VISIBLE);
				holder.add.setTag(position);
				// Add the button to add friends
				holder.add.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row position is read from the tag because row views are recycled. It
						// is kept in friendReq so that the handler, on code 10, can mark that same
						// user as requested; the list must not be reordered while that request is
						// pending.
						friendReq = (Integer) v.getTag();
						showAddDialog(friends.get(friendReq).getIdLC());
					}
				});
			}
			// Show accept/rejct buttons if the user requested us
			if (friend.getFriendshipState() == FriendshipState.PENDING_USER_RESPONSE) {
				holder.vg.setVisibility(View.VISIBLE);
				holder.accept.setTag(position);
				holder.accept.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						acceptFriend((Integer) v.getTag());
					}
				});
				holder.reject.setTag(position);
				holder.reject.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						rejectFriend((Integer) v.getTag());
					}
				});
			} else {
				holder.vg.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}
	
	/** Vistas de una fila de la lista. */
	private static class ViewHolder {
		public ImageView iv;
		public TextView name;
		public TextView state;
		public Button add;
		public ViewGroup vg;
		public Button accept;
		public Button reject;
	}

	@Override
	public void onResume() {
		super.onResume();
		// This static reference is set only between onResume and onPause.
		activity = this;
		
		// If the user or the club cache is missing, all four stores are loaded again, including
		// the event and promo caches.
		if (!UserFactory.getUser().exists() || !LiveClubsCacheFactory.getCache().exists()) {
			UserFactory.load(this);
			LiveClubsCacheFactory.load(this);
			EventsCacheFactory.load(this);
			PromosCacheFactory.load(this);
		}
	}

	@Override
	public void onPause() {
		// Data is saved only when the activity is paused but not finishing.
		if (!isFinishing()) {
			UserFactory.save(this);
			LiveClubsCacheFactory.save(this);
			EventsCacheFactory.save(this);
			PromosCacheFactory.save(this);
		}
		
		// The static reference is cleared before super.onPause runs.
		activity = null;
		super.onPause();
		// Changing transition animations
		overridePendingTransition(R.anim.hold, R.anim.hold);
	}

}

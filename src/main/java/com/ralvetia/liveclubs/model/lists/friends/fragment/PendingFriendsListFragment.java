/*
 * Shows the current user's pending friend requests as an alphabetical list with letter headers,
 * fast scroll and pull to refresh. Rows whose friendship state is PENDING_USER_RESPONSE get accept
 * and reject buttons. Each press shows a progress dialog, puts a JSON body on the shared
 * RestClient and posts it from a background thread. The reply reaches PendingFriendsHandler, which
 * dismisses the dialog and reads the response back from that same RestClient. On an OK reply the
 * handler updates the current user and rebuilds the list through onResume. When the hosting tab
 * activity supplies a user id, the rebuild that finds that user scrolls to it.
 */
package com.ralvetia.liveclubs.model.lists.friends.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.home.LiveClubsProfileActivity;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.LiveClubsUser.FriendshipState;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.model.lists.friends.LiveClubsFriendsTabActivity;
import com.ralvetia.liveclubs.model.lists.friends.ReloadFriendsTask;
import com.ralvetia.liveclubs.utils.AccentUtils;
import com.ralvetia.liveclubs.utils.HandlerMessages;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.view.CustomProgressDialog;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;
import com.ralvetia.liveclubs.utils.view.external.PullToRefreshListView;
import com.ralvetia.liveclubs.utils.view.external.RefreshableListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingFriendsListFragment extends ListFragment implements RefreshableListView.OnRefreshListener {
	
	private static final String TAG = "PendingFriendsListFragment";
	
	// ID del Usuario a buscar en la lista
	private String id = null;


	protected PendingFriendsListAdapter mAdapter;
	
    /**
     * Lista con los items a mostrar
     */
    protected List<LiveClubsUser> list;

    /**
     * Descargador de imagenes
     */
    private RalveTiaImageDownloader downloader;

    /**
     * True only between a pull gesture and the reload finishing.
     */
    private boolean mRefreshOnPull = false;
	
    /**
     * The letter-to-header-row map and the sorted letters for fast scroll, rebuilt together by
     * prepareList and read by the adapter.
     */
    protected HashMap<String, Integer> alphaIndexer;
    protected String[] sections;
    /**
     * Created in onActivityCreated; accept and reject read the tokenLC value from it, so they work
     * only after that point.
     */
    protected SharedPreferences mPrefs;
    private CustomProgressDialog dialog;
    /**
     * Created in onCreate on the main thread, so its messages are handled on that thread even
     * though the requests run on background threads.
     */
    private PendingFriendsHandler handler;
    /**
     * Shared by every accept and reject: it holds the request body set before each call and the
     * response the handler reads afterwards.
     */
    private RestClient rest;

    	@Override
	    public void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	
	    	downloader = SCImageLoaderFactory.getLoader();
	    	// The handler keeps only a weak reference to this fragment.
	    	handler = new PendingFriendsHandler(this);
	    	alphaIndexer = new HashMap<String, Integer>();
	    }

	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	    	super.onActivityCreated(savedInstanceState);
	    	mPrefs = getActivity().getSharedPreferences("SESSION", 0);
	    	rest = RestClient.RestClientFactory.getClient(getActivity());
	    	dialog = new CustomProgressDialog(getActivity());
	        getListView().setFastScrollEnabled(true);
	        ((PullToRefreshListView) getListView()).setOnRefreshListener(this);    
	        
	    }

	    @Override
	    public void onResume() {
	    	super.onResume();
	    	if(getActivity() != null){
	    		reloadFriends();
	    	}
	    }

	    
	    @Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			
			try{
				// A host of any other type throws ClassCastException, which is ignored, so id
				// stays null and no scroll happens.
				id = ((LiveClubsFriendsTabActivity)activity).id;
			} catch(ClassCastException e){
				
			}
		}
	    
	 private static final int TYPE_FRIEND = 0;
	 private static final int TYPE_HEADER = 1;

	/* (non-Javadoc)
	 * @see com.ralvetia.liveclubs.utils.view.external.RefreshableListView.OnRefreshListener#onRefresh()
	 */
	@Override
	public void onRefresh(
			) {
		mRefreshOnPull = true;
		// This call only starts the task; the finish listener stops the indicator and rebuilds the
		// list.
		new ReloadFriendsTask(getActivity(), null, listener).execute();
		
	}
	
	
	/**
     * Listener para buscar informacion de los amigos del usuario
     */
    private ReloadFriendsTask.OnReloadFriendsFinishListener listener = new ReloadFriendsTask.OnReloadFriendsFinishListener() {
		
		@Override
		public void onReloadFriendsFinished() {
			// Nothing is left to stop or read again once the screen is gone.
			if(mRefreshOnPull && getView() != null){	
				((PullToRefreshListView)getListView()).setRefreshing(false);	
				mRefreshOnPull = false;
				reloadFriends();
			}
			
		}
	};

    /**
     * Obtiene la informacion de los amigos del usuario
     * y configura el listview
     */
    public void reloadFriends() {
    	// prepareList sorts this list and inserts header rows into it in place, so the indices
    	// used below include the headers.
    	list = UserFactory.getUser().getPendingFriends();
    	prepareList();
    	mAdapter = new PendingFriendsListAdapter(getActivity(), list);
        setListAdapter(mAdapter);
        // Scrolls once to the user passed in by the tab activity; the list's header row comes
        // first, so entry i is row i + 1. Clearing id keeps later reloads from jumping back there.
        if(id != null){
	        for(int i = 0; i < list.size();i++){
	        	if(list.get(i).getIdLC().equals(id)){
	        		getListView().setSelection(i + 1);
	        		id = null;
	        	}
	        }
        }

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.friends_list, container, false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// List view rows are one ahead of list indices, so position - 1 selects the tapped entry.
		LiveClubsUser user = list.get(position-1);
		// A letter header opens nothing.
		if (user.getIdLC().equals("HEADER")) {
			return;
		}
	 	Intent i = new Intent(getActivity(), LiveClubsProfileActivity.class);
    	i.putExtra("userFriend", user);
    	startActivity(i);
	}	 
	

	/**
	 * Comparador para los items de la lista
	 */
	protected Comparator<LiveClubsUser> comp = new Comparator<LiveClubsUser>() {
		@Override
		public int compare(LiveClubsUser lhs, LiveClubsUser rhs) {
			// Compares accent-stripped names with case ignored; prepareList takes the header
			// letter from the same stripped name, so the letter groups stay together.
			return AccentUtils.removeFirstAccent(lhs.getUsername()).compareToIgnoreCase(AccentUtils.removeFirstAccent(rhs.getUsername()));
		}
	};
	
	private void prepareList() {
		
		// Must run before the header pass, which adds a header only at the first entry of each new
		// letter.
		Collections.sort(list, comp);
		
		alphaIndexer.clear();
		// For sorted names Bea, bruno, Carla: Bea gets B mapped to 0 with a header inserted at 0,
		// and i advances to Bea at 1. Next, bruno at 2 shares B. Then Carla at 3 opens C, mapped
		// to 3. The result is B, Bea, bruno, C, Carla. Each username needs at least one character.
		for (int i=0;i < list.size(); i++) {
			LiveClubsUser user = list.get(i);
			String ch = AccentUtils.removeFirstAccent(user.getUsername()).substring(0, 1);
			ch = ch.toUpperCase(Locale.getDefault());

			if (!alphaIndexer.containsKey(ch)) {
				alphaIndexer.put(ch, i);
				LiveClubsUser header = new LiveClubsUser(true);
				header.setIdLC("HEADER");
				header.setUsername(ch);
				list.add(i, header);
				// Steps over the entry that the inserted header just shifted down one place.
				i++;		
			}
		}

		ArrayList<String> sectionList = new ArrayList<String>(alphaIndexer.keySet());
		// Sections follow natural String order, so an array index here is the section number that
		// fast scroll passes to getPositionForSection.
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}
	
	private class PendingFriendsListAdapter extends ArrayAdapter<LiveClubsUser> implements SectionIndexer {
	    private Context context;
	    private LayoutInflater inflater;

		public PendingFriendsListAdapter(Context cont, List<LiveClubsUser> list) {
			// Se le indica el layout que debe usar y la lista de valores a mostrar
			super(cont, R.layout.friends_list_item, list);
			context = cont;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
		}
		
		public int getItemViewType(int position) {
			// Headers are the entries with id HEADER; a null entry counts as a friend row.
			return list.get(position) != null && list.get(position).getIdLC().equals("HEADER")? TYPE_HEADER : TYPE_FRIEND;
		}
		
		public int getViewTypeCount() {
			return 2;
		}

		@Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			switch (type) {
			case TYPE_FRIEND:
				ViewHolder holder;
		    	// View a usar
		    	if(convertView == null || (holder = (ViewHolder)convertView.getTag()) == null){
		    		holder = new ViewHolder();
		    		convertView = inflater.inflate(R.layout.friends_list_item, parent, false);	    
		    		holder.iv = (ImageView)convertView.findViewById(R.id.myFriendIcon);
		    		holder.name = (TextView)convertView.findViewById(R.id.myFriendName);
		    		holder.state = (TextView)convertView.findViewById(R.id.myFriendState);
		    		holder.vg = (ViewGroup)convertView.findViewById(R.id.relativeMyFriendBtt);
		    		holder.accept = (Button)convertView.findViewById(R.id.myFriendAccept);
		    		holder.reject = (Button)convertView.findViewById(R.id.myFriendReject);
		    		convertView.setTag(holder);
		    	}
		    	
		        // Recuperar el item a mostrar
		    	LiveClubsUser friend = list.get(position);
		    	// Cargar datos en layout
		    	if(friend != null){
		    		downloader.download(friend.getImage(), holder.iv, android.R.color.transparent, true);
		    		holder.name.setText(friend.getUsername());
		        	holder.state.setText("\"" + friend.getUserState() + "\"");
			    	
			        // Ocultar o mostrar vistas según estado de la amistad
			    	if(friend.getFriendshipState() == FriendshipState.PENDING_USER_RESPONSE){
			    		holder.vg.setVisibility(View.VISIBLE);
			    		// Listeners are set again on each bind, because a recycled row would
			    		// otherwise keep the previous row's position.
			    		holder.accept.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Log.d("POSITION", position+"");
								acceptFriend(position);
							}
						});
			    		holder.reject.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Log.d("POSITION", position+"");
								rejectFriend(position);
							}
						});
			    	}else{
			    		holder.vg.setVisibility(View.GONE);
			    	}
		    	}
		    	
		        
		    	break;
		    	
			case TYPE_HEADER:
				convertView = inflater.inflate(R.layout.friends_list_header, parent, false);
				TextView text = (TextView)convertView.findViewById(R.id.separator);
				text.setText(list.get(position).getUsername());
				// The null tag lets the friend branch tell header views apart from its own.
				convertView.setTag(null);
				break;
			}
	    	return convertView;
		}
		
		private void acceptFriend(int pos){
			// The dialog stays up until the handler receives a message, or until a failure below
			// dismisses it.
			dialog.show();
			
			JSONObject holder = new JSONObject();
			try {
				holder.put("idUsuario", UserFactory.getUser().getIdLC());
				// pos is a list index that includes headers; buttons exist only on friend rows, so
				// it points at a friend.
				holder.put("idUsuarioAmigo",list.get(pos).getIdLC());
				// The token comes from the SESSION preferences and is null when none is stored.
				holder.put("tokenLC",mPrefs.getString("tokenLC", null));
				holder.put("installation",Installation.id(context));
			} catch (JSONException e1) {
				dialog.dismiss();
				Log.e(TAG,"Excepcion al construir el JSON",e1);
			}
			// The body is stored on the shared client before the thread starts, and the thread's
			// execute call sends it.
			rest.setJSON(holder);

			Thread background = new Thread() {
		        public void run() {
		        
			        try{
			        	// Runs off the main thread. ADD_FRIEND_OK is how the handler recognises this as
			        	// an accept.
			        	rest.execute(RestClient.RequestMethod.POST,getString(R.string.ip_add_friend),handler,HandlerMessages.ADD_FRIEND_OK);
			        }
			        catch (Exception e) {
			        	dialog.dismiss();
			        	Log.e(TAG,"Excepcion al llamar al servidor para aceptar amigo",e);
			        }
		        
		        }
			};
			background.start();
		       
		}

		/**
		 * Follows the same steps as acceptFriend but posts to the reject address; the handler
		 * tells the two apart by message code.
		 */
		private void rejectFriend(int pos){
			dialog.show();

			JSONObject holder = new JSONObject();
			try {
				holder.put("idUsuario", UserFactory.getUser().getIdLC());
				holder.put("idUsuarioAmigo",list.get(pos).getIdLC());
				holder.put("tokenLC",mPrefs.getString("tokenLC", null));
				holder.put("installation",Installation.id(context));
			} catch (JSONException e1) {
				dialog.dismiss();
				Log.e(TAG,"Excepcion al construir el JSON",e1);
			}
			rest.setJSON(holder);

			Thread background = new Thread() {
		        public void run() {
		        
			        try{
			        	// REJ_FRIEND_OK is how the handler recognises this as a reject.
			        	rest.execute(RestClient.RequestMethod.POST,getString(R.string.ip_reject_friend),handler,HandlerMessages.REJ_FRIEND_OK);
			        }
			        catch (Exception e) {
			        	dialog.dismiss();
			        	Log.e(TAG,"Excepcion al llamar al servidor para rechazar amigo",e);
			        }
		        
		        }
			};
			background.start();
		       
		}

		@Override
		public int getPositionForSection(int section) {
			// Returns the adapter index of the header for the letter at this section number.
			return alphaIndexer.get(sections[section]);
		}


		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}


		@Override
		public Object[] getSections() {
			return sections;
		}
		
	}


	/**
	 * Cached child views of a friend row, stored as the row's tag; vg holds the accept and reject
	 * buttons.
	 */
	static class ViewHolder {
		public ImageView iv;
		public TextView name;
		public TextView state;
		public ViewGroup vg;
		public Button accept;
		public Button reject;
	}

	static class PendingFriendsHandler extends Handler {
        
		/**
		 * The weak reference lets the fragment be collected while a request is still in flight;
		 * later messages then find null and are dropped.
		 */
		private WeakReference<PendingFriendsListFragment> mFragment;

		
		PendingFriendsHandler(PendingFriendsListFragment frag) {
            mFragment = new WeakReference<PendingFriendsListFragment>(frag);
        }
		
		@Override
		 public void handleMessage(Message msg) {
			
			PendingFriendsListFragment fragment = mFragment.get();
			// El fragment ya no existe
			if(fragment == null){
				return;
			}
			// The dialog is dismissed for any message code, including codes with no case below.
			fragment.dialog.dismiss();
		 	switch(msg.what){
		 	
		 	case HandlerMessages.ADD_FRIEND_OK:
		 		
		 		Log.d(TAG,fragment.rest.getResponse());
		 		try {
					// The response is read from the fragment's shared client, which the background
					// request filled in.
					JSONObject json = new JSONObject(fragment.rest.getResponse());
					//obtenemos el mensaje
					String mensaje = json.getString("mensaje");
					// Only a mensaje of OK changes any data; any other value leaves the list as it
					// is, and the catch logs a malformed body.
					if(mensaje.equals("OK")){
	
						LiveClubsJSONParser parser = new LiveClubsJSONParser();
						LiveClubsUser friend = parser.parseFriendAttributes(json.getJSONObject("item"));
						// Marcar como aceptado y reconstruir los adapter
						UserFactory.getUser().acceptFriend(friend);
						// Calling onResume directly reruns reloadFriends, so the list is rebuilt
						// from the updated user data.
						fragment.onResume();

					}
				} catch (JSONException e) {
					Log.e(TAG,"Error al aceptar amigo",e);
				}
		 		
		 		
		 		break;
		 	
		 	case HandlerMessages.REJ_FRIEND_OK:
		 		Log.d("",fragment.rest.getResponse());
		 		try {
					JSONObject json = new JSONObject(fragment.rest.getResponse());
					//obtenemos el mensaje
					String mensaje = json.getString("mensaje");
					if(mensaje.equals("OK")){
	
						LiveClubsJSONParser parser = new LiveClubsJSONParser();
						LiveClubsUser friend = parser.parseFriendAttributes(json.getJSONObject("item"));
						// The parsed friend goes to the current user's rejectFriend, and the list
						// is then rebuilt in the same way as for an accept.
						UserFactory.getUser().rejectFriend(friend);
						fragment.onResume();

					}
				} catch (JSONException e) {
					Log.e(TAG,"Error al rechazar amigo",e);
				}
		 		break;
		 	}
		 }
	}
}

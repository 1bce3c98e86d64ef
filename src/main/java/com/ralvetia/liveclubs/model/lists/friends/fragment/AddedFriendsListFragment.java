/*
 * Shows the current user's added friends as an alphabetical list with a letter header before each
 * group, fast scroll by letter and pull to refresh. Every rebuild starts from a fresh list taken
 * from the current user, whether it comes from resuming, a finished pull refresh or a search.
 * prepareList sorts that list and inserts the header rows, and a new adapter then wraps it. The
 * list, the letter-to-row map and the section array are shared fields that the adapter reads, so
 * all three are rebuilt together before the adapter is set. Tapping a friend row opens that user's
 * profile, and tapping a header does nothing.
 */
package com.ralvetia.liveclubs.model.lists.friends.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.home.LiveClubsProfileActivity;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.model.lists.friends.ReloadFriendsTask;
import com.ralvetia.liveclubs.utils.AccentUtils;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;
import com.ralvetia.liveclubs.utils.view.external.PullToRefreshListView;
import com.ralvetia.liveclubs.utils.view.external.RefreshableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AddedFriendsListFragment extends ListFragment implements RefreshableListView.OnRefreshListener {

	
	/**
	 * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
	 * 1, that is 0 and 1.
	 */
	private static final int TYPE_FRIEND = 0;
	private static final int TYPE_HEADER = 1;


	protected AddedFriendsListAdapter mAdapter;
	
    /**
     * Lista con los items a mostrar
     */
    protected List<LiveClubsUser> list;

    /**
     * Descargador de imagenes
     */
    private RalveTiaImageDownloader downloader;

    /**
     * Maps each upper-case first letter to the adapter index of its header row, for example A to 0
     * and B to 3; prepareList rebuilds it.
     */
    protected HashMap<String, Integer> alphaIndexer;
    /**
     * The letters from alphaIndexer's keys in sorted order, handed to fast scroll; an index into
     * this array is the section number that getPositionForSection receives.
     */
    protected String[] sections;
    /**
     * True only between a pull gesture and the reload finishing, so the finish listener knows to
     * stop the indicator and rebuild.
     */
    private boolean mRefreshOnPull = false;
    

    	@Override
	    public void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	
	    	downloader = SCImageLoaderFactory.getLoader();
	    	alphaIndexer = new HashMap<String, Integer>();
	    }

	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	    	super.onActivityCreated(savedInstanceState);
	    	
	        getListView().setFastScrollEnabled(true);
	        ((PullToRefreshListView) getListView()).setOnRefreshListener(this);
	        
	    }

	    @Override
	    public void onResume() {
	    	super.onResume();
	    	if(getActivity() != null){
	    		// The list is rebuilt on every resume, so it shows the current user's data each
	    		// time the screen returns.
	    		reloadFriends();
	    	}
	    }

	    /* (non-Javadoc)
		 * @see com.ralvetia.liveclubs.utils.view.external.RefreshableListView.OnRefreshListener#onRefresh()
		 */
		@Override
		public void onRefresh(
				) {
			mRefreshOnPull = true;
			// This call only starts the task; the finish listener rebuilds the list once the task
			// reports back.
			new ReloadFriendsTask(getActivity(), null, listener).execute();
			
		}
		
		
		/**
	     * Listener para buscar informacion de los amigos del usuario
	     */
	    private ReloadFriendsTask.OnReloadFriendsFinishListener listener = new ReloadFriendsTask.OnReloadFriendsFinishListener() {
			
			@Override
			public void onReloadFriendsFinished() {
				// Finishes of a reload that was not started by a pull, or that come after the
				// screen is gone, are ignored here.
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
	    	// prepareList sorts this list and inserts header rows into it in place, so later
	    	// indices count the headers.
	    	list = UserFactory.getUser().getAddedFriends();
	    	prepareList();
	    	mAdapter = new AddedFriendsListAdapter(getActivity(), list);
	        setListAdapter(mAdapter);
	    }

	    

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.friends_list, container, false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// List view rows sit one ahead of list indices, so position - 1 picks the tapped entry,
		// header rows included.
		LiveClubsUser user = list.get(position-1);
		// A letter header opens nothing.
		if (user.getIdLC().equals("HEADER")) {
			return;
		}
	 	Intent i = new Intent(getActivity(), LiveClubsProfileActivity.class);
    	i.putExtra("userFriend", user);
    	startActivity(i);
	}	 
	
	
	public void searchForFriends(String s) {
    	// An empty query restores the full list, and any other text uses the user's search
    	// results; either way prepareList regroups the rows, so headers show only the letters
    	// present in the result.
    	if(s.length() < 1){
    		list = UserFactory.getUser().getAddedFriends();
    	} else {
    		list = UserFactory.getUser().searchAddedFriends(s);
    	}
    	
    	prepareList();
		
    	mAdapter = new AddedFriendsListAdapter(getActivity(), list);
        setListAdapter(mAdapter);
	}
	

	/**
	 * Comparador para los items de la lista
	 */
	protected Comparator<LiveClubsUser> comp = new Comparator<LiveClubsUser>() {
		@Override
		public int compare(LiveClubsUser lhs, LiveClubsUser rhs) {
			// Usernames are compared with their first accent removed and case ignored, the same
			// key prepareList uses for the header letter, so the names under each letter end up
			// together.
			return AccentUtils.removeFirstAccent(lhs.getUsername()).compareToIgnoreCase(AccentUtils.removeFirstAccent(rhs.getUsername()));
		}
	};
	
	private void prepareList() {
		
		// Sorting must come first, because a header is inserted only at the first entry of a new
		// letter, and that groups correctly only when equal letters are adjacent.
		Collections.sort(list, comp);
		
		alphaIndexer.clear();
		// With sorted names Alba, ana, bea: at i = 0 the letter A is new, so A maps to 0, a header
		// goes in at 0 and i moves to Alba at 1. Next, ana at 2 shares A. Then bea at 3 starts B,
		// which maps to 3 with its header inserted there. The result is A, Alba, ana, B, bea. Each
		// username needs at least one character for substring(0, 1).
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
				// Steps over the user that the inserted header just pushed down one place, so it
				// is not visited twice; the loop's own increment then moves on.
				i++;		
			}
		}

		ArrayList<String> sectionList = new ArrayList<String>(alphaIndexer.keySet());
		// Sections follow plain String order, separate from the list's case-insensitive order.
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}

	private class AddedFriendsListAdapter extends ArrayAdapter<LiveClubsUser> implements SectionIndexer {
	    private Context context;
	    private LayoutInflater inflater;

		public AddedFriendsListAdapter(Context cont, List<LiveClubsUser> list) {
			// Se le indica el layout que debe usar y la lista de valores a mostrar
			super(cont, R.layout.friends_list_item, list);
			context = cont;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
		}
		
		public int getItemViewType(int position) {
			// Header rows are the entries whose id is HEADER, as prepareList sets it.
			return getItem(position).getIdLC().equals("HEADER")? TYPE_HEADER : TYPE_FRIEND;
		}
		
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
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
		    		convertView.setTag(holder);
		    	}
		    	
		        // Recuperar el item a mostrar
		    	LiveClubsUser friend = getItem(position);
		    	// Cargar datos en layout
		    	if(friend != null){
		    		downloader.download(friend.getImage(), holder.iv, android.R.color.transparent, true);
		    		holder.name.setText(friend.getUsername());
		        	holder.state.setText("\"" + friend.getUserState() + "\"");
		    	}
		    	
		    	break;
				
			case TYPE_HEADER:
				convertView = inflater.inflate(R.layout.friends_list_header, parent, false);
				TextView text = (TextView)convertView.findViewById(R.id.separator);
				text.setText(getItem(position).getUsername());
				// A null tag marks this view as a header, so the friend branch never reads it as a
				// holder.
				convertView.setTag(null);
				break;
			}
			
	    	return convertView;
		}


		@Override
		public int getPositionForSection(int section) {
			// Returns the adapter index of the header row for the letter at this section number;
			// the section must lie within sections.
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

	private static class ViewHolder {
		public ImageView iv;
		public TextView name;
		public TextView state;
	}
	
}

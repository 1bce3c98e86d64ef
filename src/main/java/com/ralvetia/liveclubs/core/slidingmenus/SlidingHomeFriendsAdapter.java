package com.ralvetia.liveclubs.core.slidingmenus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.RestClient.RequestMethod;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The Home screen has a sliding menu with a lateral item list to show
 * all the friends of the active user. This list is used as the adapter
 * to show those items.
 *
 */
public class SlidingHomeFriendsAdapter extends BaseAdapter
                                       implements OnItemClickListener {

    public static final int SLIDE_MENU_VELOCITY = 350;

    //Modes of operation of this adapter
    private static final int MODE_KNOW    = 0;
    private static final int MODE_CLOSE_TO = 1;

    //Items View types
    private static final int TYPE_FRIEND = 0;
    private static final int TYPE_HEADER = 1;

    /**
     * At most this many personal friends are listed under the friends header.
     */
    private static final int FRIENDS_LIMIT = 4;

    private Activity activity;
    private LayoutInflater inflater;
    private RalveTiaImageDownloader downloader;
    private SharedPreferences mPrefs;

    private List<LiveClubsUser> friends;
    private List<LiveClubsUser> friendsKnow;
    private List<LiveClubsUser> friendsClose;

    private OnFriendMenuClickListener mListener;
    /**
     * Header positions inside the flat friends list. The order is always headerMayKnow <
     * headerCloseTo < headerFriends, with at least one row between each pair.
     */
    private int headerMayKnow;
    private int headerCloseTo;
    private int headerFriends;

    /**
     * Constructor
     * @param act The Activity to show this menu
     */
    public SlidingHomeFriendsAdapter (Activity act, OnFriendMenuClickListener listener) {
        activity = act;
        inflater = (LayoutInflater) activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        downloader = SCImageLoaderFactory.getLoader();
        mPrefs = act.getSharedPreferences("SESSION", Context.MODE_PRIVATE);
        mListener = listener;
        //Init all the Friend Lists
        friends = new ArrayList<LiveClubsUser>();
        friendsKnow = new ArrayList<LiveClubsUser>();
        friendsClose = new ArrayList<LiveClubsUser>();
        initFriendsList();
    }

    private void initFriendsList() {
        friends.clear();
        friendsKnow.clear();
        friendsClose.clear();

        //First, the Friends that the active user may know
        LiveClubsUser knowHeader = new LiveClubsUser (true);
        // The initial layout is 0 header, 1 placeholder, 2 header, 3 placeholder, 4 header, then
        // friends from 5. headerCloseTo = 2 and headerFriends = 4 are hard-coded to match these
        // adds.
        headerMayKnow = 0;
        knowHeader.setName(activity.getString(R.string.sliding_friend_know));
        friends.add(knowHeader);
        LiveClubsUser dummy = new LiveClubsUser(true);
        friends.add(dummy);

        //Friends that are in the active user's area
        headerCloseTo = 2;
        LiveClubsUser closeHeader = new LiveClubsUser (true);
        closeHeader.setName(activity.getString(R.string.sliding_friend_close));
        friends.add(closeHeader);
        LiveClubsUser dummy2 = new LiveClubsUser(true);
        friends.add(dummy2);

        //Finally, the personal friends of the active user
        headerFriends = 4;
        LiveClubsUser friendsHeader = new LiveClubsUser (true);
        friendsHeader.setName(activity.getString(R.string.sliding_friend));
        friends.add(friendsHeader);
        List<LiveClubsUser> activos = UserFactory.
                getUser().cropFirstFriends(FRIENDS_LIMIT);
        if(!activos.isEmpty()) {
            friends.addAll(activos);
        }else {
            LiveClubsUser dummy3 = new LiveClubsUser(true);
            friends.add(dummy3);
        }
        notifyDataSetChanged();
    }


    //IMPLEMENTATION OF METHODS FROM BASE ADAPTER
    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public LiveClubsUser getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    
    @Override
	public boolean areAllItemsEnabled() {
		// Header rows are disabled, so not every item is enabled.
		return false;
	}

    @Override
    public boolean isEnabled(int position) {
        // Placeholder rows (a user with no id) open nothing either.
        if (position == headerMayKnow || position == headerFriends
                || position == headerCloseTo || friends.get(position).getIdLC().equals("")) 
			return false;
		else
			return true;
    };

    @Override
    public int getItemViewType (int position) {
        if (position == headerMayKnow || position == headerFriends
            || position == headerCloseTo) {
            return TYPE_HEADER;
        }else {
            return TYPE_FRIEND;
        }
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType must only return values in the range 0..1.
        return 2;
    }

    /**
     * Inflates the View of each item in the list
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View result = null;
        SlidingFriendHolder holder = null;
        int type = getItemViewType(position);

        switch (type) {

            case TYPE_HEADER:
                //Header to separate different lists of friends
                TextView friendsHeadView = (TextView) inflater.inflate (
                        R.layout.sliding_menu_header, parent, false);
                friendsHeadView.setText(getItem(position).getName());
                // Header views carry no tag, so the friend branch below never takes them as a
                // holder.
                friendsHeadView.setTag(null); //A TextView can't be a view holder
                result = friendsHeadView;
                break;

            case TYPE_FRIEND:
                //Sliding element with information about a Friend
                LiveClubsUser friend = friends.get(position);
                // A recycled view may be a header, which has a null tag. In that case a new friend
                // row is inflated.
                if(convertView != null && convertView.getTag() != null) {
                    holder = (SlidingFriendHolder) convertView.getTag();
                }else {
                    holder = new SlidingFriendHolder();
                    convertView = inflater.inflate (R.layout.slide_friends_item, parent, false);
                    holder.friendIcon = (ImageView) convertView.findViewById (R.id.slideFriendIcon);
                    holder.friendName = (TextView) convertView.findViewById(R.id.slideFriendName);
                    holder.friendAdd = (Button) convertView.findViewById(R.id.slideFriendAddBtn);
                    convertView.setTag(holder);
                }
                //Init with an empty user
                holder.friendIcon.setVisibility(View.INVISIBLE);
                holder.friendName.setText(R.string.loading);
                holder.friendAdd.setVisibility(View.GONE);
                if (friend != null && !friend.getIdLC().equals("")) {
                    holder.friendIcon.setVisibility(View.VISIBLE);
                    downloader.download (friend.getImage(), holder.friendIcon,
                            android.R.color.transparent, false);
                    holder.friendName.setText(friend.getUsername());
                    //Only show the "Add Friend" button for users that are not in the friends section
                    if (position < headerFriends) {
                        holder.friendAdd.setVisibility(View.VISIBLE);
                        if (friend.getFriendshipState() != 0) {
                            holder.friendAdd.setEnabled(false);
                            holder.friendAdd.setText(R.string.invited_friends_prof);
                        }else {
                            holder.friendAdd.setText(R.string.add_friends_prof);
                            holder.friendAdd.setEnabled(true);
                            // The row position travels in the tag and addListener reads it back.
                            // It is only valid while the list layout stays unchanged.
                            holder.friendAdd.setTag(position);
                            holder.friendAdd.setOnClickListener(addListener);
                        }
                    }
                }
                result = convertView;
                break;

        }
        return result;
    }

    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        //Change the selection
        parent.setSelection (position);
        //Notify the Activity that the active user has selected to view a friend profile
        String idUser = friends.get(position).getIdLC();
        mListener.onFriendMenuClicked(idUser);
    }


    private OnClickListener addListener = new OnClickListener() {

        @Override
        public void onClick (View v) {
            int index = (Integer) v.getTag();
            addAsFriend(index);
        }
    };

    /**
     * Each time the Friends Menu is visible, we should
     * reload the information shown in the Menu
     */
    public void onAdapterShowing() {
        // This starts a chain: the KNOW load runs processKnowList, which then starts the CLOSE_TO
        // load and processCloseList. The close list is only fetched after the known list is in
        // place, which the de-duplication needs.
        initFriendsList();
        loadMenuFriends(MODE_KNOW);
    }

    /**
     * Method invoked when
     * the corresponding server calls for this information
     * are back.
     */
    protected void processKnowList() {
        // Rows are removed from high to low so that the indexes still to be removed do not shift.
        // Example: at first headerMayKnow 0 and headerCloseTo 2 give popElements 1, so index 1
        // goes. With 3 known users, headerCloseTo becomes 1+3 = 4 and headerFriends becomes 3+3 =
        // 6.
        int popElements = headerCloseTo-1-headerMayKnow;
        for (int i = headerCloseTo-1; i > headerMayKnow; i--) {
            friends.remove(i);
        }
        headerFriends -= popElements;
        headerCloseTo -= popElements;
        int numElements = friendsKnow.size();
        if (numElements == 0) {
            // An empty result still leaves one placeholder row, so the headers stay apart.
            friends.add(headerMayKnow+1, new LiveClubsUser(true));
            headerFriends++;
            headerCloseTo++;
        }else {
            friends.addAll(headerMayKnow+1, friendsKnow);
            headerFriends += numElements;
            headerCloseTo += numElements;
        }
        notifyDataSetChanged();
        loadMenuFriends(MODE_CLOSE_TO);
    }

    protected void processCloseList() {
        //First, avoid duplicates between the CLOSE_TO list and the
        //KNOW list
        for (LiveClubsUser kUser : friendsKnow) {
            for (LiveClubsUser cUser : friendsClose) {
                if (kUser.getIdLC().equals(cUser.getIdLC())) {
                    friendsClose.remove(cUser);
                    break;
                }
            }
        }
        //Now process the list
        int popElements = headerFriends-1-headerCloseTo;
        for (int i = headerFriends-1; i > headerCloseTo; i--) {
            friends.remove(i);
        }
        headerFriends -= popElements;
        int numElements = friendsClose.size();
        if (numElements == 0) {
            friends.add(headerCloseTo+1, new LiveClubsUser(true));
            headerFriends++;
        }else {
            friends.addAll(headerCloseTo+1, friendsClose);
            headerFriends += numElements;
        }
        notifyDataSetChanged();
    }

    /**
     * Load the information contained in this adapter
     * from the corresponding server. This method discriminates
     * between the different ways of loading the server information.
     * @param mode KNOW, for loading the Know lists or CLOSETO to
     * load the close places
     */
    public void loadMenuFriends(final int mode) {
        // Network calls run off the main thread. The list rows are only touched on the UI thread
        // through runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                try {
                    String server_url;
                    String result;
                    //If we're looking for Known friends, do a GET
                    if (mode == MODE_KNOW) {
                        server_url = activity.getString(
                                R.string.ip_get_know_friends) + "/";
                        server_url += "idUsuario=" + URLEncoder.
                        encode(UserFactory.getUser().getIdLC(), "UTF-8")
                        .replaceAll("\\+", "%20");
                        server_url += "&i=" + URLEncoder.
                                encode(Installation.id(activity), "UTF-8")
                                .replaceAll("\\+", "%20");
                        server_url += "&t=" + URLEncoder.
                            encode(mPrefs.getString("tokenLC", null), "UTF-8")
                            .replaceAll("\\+", "%20");
                        result = RestClient.getHttpConnection(server_url, RequestMethod.GET, null);
                    }else {
                        //Otherwise, do a POST
                        server_url = activity.getString(
                                R.string.ip_get_close_friends);
                        //Encode the information into a JSON Object
                        JSONObject jClose = new JSONObject();
                        jClose.put ("posLatitud", UserFactory.getUser().getLatitude());
                        jClose.put ("posLongitud", UserFactory.getUser().getLongitude());
                        // The stored city must be numeric, with "1" as the default. A non-numeric
                        // value throws and ends in the catch below.
                        int cityId = Integer.valueOf(PreferenceManager.
                                getDefaultSharedPreferences(activity).getString
                                (activity.getString (R.string.preference_city_key), "1"));
                        jClose.put ("idCiudad", cityId);
                        jClose.put("tokenLC", mPrefs.getString("tokenLC", null));
                        jClose.put("installation", Installation.id(activity));
                        result = RestClient.getHttpConnection(server_url, RequestMethod.POST, jClose);
                    }
                    //Response was correctly generated by the server, now parse
                    LiveClubsJSONParser parser = new LiveClubsJSONParser();
                    JSONObject friendObject = new JSONObject(result);
                    final List<LiveClubsUser> populateList = parser.parseGenUsersList(friendObject);
                    //Now determine the thread to refresh the UI; the lists are filled there too
                    if (populateList != null) {
                        if (mode == MODE_KNOW) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    friendsKnow.clear();
                                    friendsKnow.addAll(populateList);
                                    processKnowList();
                                }
                            });
                        }else {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    friendsClose.clear();
                                    friendsClose.addAll(populateList);
                                    processCloseList();
                                }
                            });
                        }
                    }
                }catch (Exception e) {
                    // Any failure is only logged, and the section keeps its placeholder rows. A
                    // failed KNOW load also never starts the CLOSE_TO load, because that chaining
                    // happens in processKnowList.
                    Log.e("ERROR", "Cagada en algo", e);
                }
            }
        }.start();
    }//end loadMenuFriends


    /**
     * Add as Friend the specified user. First, do a server call,
     * notify the request to add as Friend and if that request is
     * satisfactory hide the "Add button and show the message that
     * the the user is invited to be friends.
     * @param index The index of the view to add as Friends
     */
    protected void addAsFriend(final int index) {
        // The user is taken at click time, before the list can change.
        final LiveClubsUser friend = friends.get(index);
        new Thread() {

            @Override
            public void run() {
                try {
                    //First build the JSON providing the information of the
                    //active user and the user in this position
                    JSONObject jFriends = new JSONObject();
                    jFriends.put("idUsuario", UserFactory.getUser().getIdLC());
                    jFriends.put("tokenLC", mPrefs.getString("tokenLC", null));
                    jFriends.put("installation", Installation.id(activity));
                    jFriends.put ("idUsuarioAmigo", friend.getIdLC());
                    String result = RestClient.getHttpConnection(activity.getString(R.string.ip_req_friendsh),
                            RequestMethod.POST, jFriends);
                    JSONObject jResult = new JSONObject(result);
                    String message = jResult.optString("mensaje");
                    // Success means "mensaje" equals "OK". optString gives "" when the key is
                    // absent, so a missing key counts as an error.
                    if (message.equals("OK")) {
                        UserFactory.getUser().requestFriend(friend);
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Redrawing makes getView read the user's friendship state again
                                // to choose the button text.
                                notifyDataSetChanged();
                            }
                        });
                    }else {
                        //Error
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }catch(Exception e) {
                    Log.e("", "Excepcion al construir el JSON", e);
                    // A network or reply failure shows the same error toast.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        }.start();
    }


    /**
     * Listener that catches an event of a Friend Sliding Menu
     * being clicked
     */
    public interface OnFriendMenuClickListener {
        /**
         * friendId is the getIdLC() value of the clicked row.
         */
        public void onFriendMenuClicked(String friendId);
    }

    /**
     * ViewHolder to maintain information about the icons and names of the
     * screen items in the Sliding Element
     *
     */
    static class SlidingFriendHolder {
        ImageView friendIcon;
        TextView  friendName;
        Button    friendAdd;
    }



}//end SlidingFriendsAdapter

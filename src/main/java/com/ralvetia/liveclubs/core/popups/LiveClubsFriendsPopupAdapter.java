/*
 * Lists friend-request notifications in a popup and opens the matching screen when one is tapped.
 * A background task loads the stored notifications, copies their requests into the adapter's list
 * and keeps the loaded PendingNotifications, so the rows and the stored requests line up by
 * position. Tapping a row removes it from both, saves the notifications and starts either the
 * friends tab or a profile. reloadList repeats the load and can be called while the popup is open.
 */
package com.ralvetia.liveclubs.core.popups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.home.LiveClubsProfileActivity;
import com.ralvetia.liveclubs.core.slidingmenus.SlidingHomeMenuAdapter;
import com.ralvetia.liveclubs.model.LiveClubsNotification;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.model.lists.friends.LiveClubsFriendsTabActivity;
import com.ralvetia.liveclubs.model.lists.notifications.PendingNotifications;
import com.ralvetia.liveclubs.utils.LaunchUtils;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class LiveClubsFriendsPopupAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private Context context;
    private LayoutInflater inflater;
    private List<LiveClubsNotification> list;
    private RalveTiaImageDownloader downloader;
    /**
     * Notifications from the last load; onItemClick removes the tapped request from them by
     * position and saves them. It stays null until the first load finishes.
     */
    private PendingNotifications pending;

    public LiveClubsFriendsPopupAdapter(final Context c) {
        context = c;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        downloader = SCImageLoaderFactory.getLoader();

        list = new ArrayList<LiveClubsNotification>();
        // Loading starts at once, and the list stays empty, showing no rows, until the task ends.
        new GetRequestsTask().execute();
    }

    public void reloadList() {
        new GetRequestsTask().execute();
    }

    private class GetRequestsTask extends RalveTiaAsyncTask<Void, Void, List<LiveClubsNotification>> {
        // Becomes the adapter's pending together with the rows, so that taps match what is shown.
        private PendingNotifications loaded;

        @Override
        protected List<LiveClubsNotification> doInBackground(final Void... params) {
            loaded = LaunchUtils.loadNotifications(context);
            List<LiveClubsNotification> lista = loaded.getRequests();

            loaded.readRequests(context);

            return lista;
        }

        @Override
        protected void onPostExecute(final List<LiveClubsNotification> lista) {
            // A null result leaves the earlier rows and pending unchanged.
            if (lista != null) {
                pending = loaded;
                list.clear();
                list.addAll(lista);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public LiveClubsNotification getItem(final int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are just positions, as rows carry no stable id of their own.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        // A recycled row keeps its holder in its tag, so findViewById runs only when a row is
        // first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.top_popup_item, null);

            holder = new ViewHolder();

            holder.iv = (ImageView) convertView.findViewById(R.id.topPopupIcon);
            holder.name = (TextView) convertView.findViewById(R.id.topPopupName);
            holder.msg = (TextView) convertView.findViewById(R.id.topPopupText);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LiveClubsNotification nt = list.get(position);

        if (nt != null) {
            if (nt.getUrl() == null) {
                holder.iv.setImageResource(android.R.color.transparent);
            } else {
                downloader.download(nt.getUrl(), holder.iv, android.R.color.transparent, false);
            }

            holder.name.setText(nt.getNombre());

            // Unread entries show their text in bold; the typeface is set in both branches because
            // a recycled row keeps whichever one it had last.
            if (!nt.isRead()) {
                holder.msg.setTypeface(null, Typeface.BOLD);
            } else {
                holder.msg.setTypeface(null, Typeface.NORMAL);
            }

            // Type "amigo" shows the pending-request text, and every other type shows the added
            // text.
            if (nt.getTipo().equals("amigo")) {
                holder.msg.setText(context.getString(R.string.friend_state_pending));
            } else {
                holder.msg.setText(context.getString(R.string.friend_state_added));
            }
        } else {
            // A null entry gives a row with no icon and empty texts.
            holder.iv.setImageResource(android.R.color.transparent);
            holder.name.setText("");
            holder.msg.setText("");
        }

        return convertView;
    }

    private static class ViewHolder {
        public ImageView iv;
        public TextView name, msg;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {

        LiveClubsNotification notif = list.get(position);

        Intent intent = null;

        // "amigo" notifications open the friends tab with its requests shown for that user id;
        // other types open the profile, passing the whole friend object when the current user
        // already has that friend and only the id otherwise.
        if (notif.getTipo().equals("amigo")) {
            intent = new Intent(context, LiveClubsFriendsTabActivity.class);

            intent.putExtra("idOption", SlidingHomeMenuAdapter.FRIENDS_ID);
            intent.putExtra("showRequests", true);
            intent.putExtra("idUser", notif.getId());
        } else {
            intent = new Intent(context, LiveClubsProfileActivity.class);

            intent.putExtra("idOption", SlidingHomeMenuAdapter.PROF_ID);

            LiveClubsUser friend = UserFactory.getUser().getFriend(notif.getId());
            if (friend != null) {
                intent.putExtra("userFriend", friend);
            } else {
                intent.putExtra("idUser", notif.getId());
            }
        }

        // Removes the same position from the rows and from the stored requests, which relies on
        // both keeping the same order, then saves so the request is gone on the next load.
        list.remove(position);
        notifyDataSetChanged();
        pending.removeRequest(position);
        LaunchUtils.saveNotifications(context, pending);

        // Required because context may not be an Activity, and starting an activity from any other
        // kind of context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }
}

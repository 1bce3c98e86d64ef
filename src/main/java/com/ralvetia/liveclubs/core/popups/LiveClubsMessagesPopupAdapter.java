/*
 * Shows up to ten of the most recent message conversations in a popup and opens a conversation
 * when one is tapped. A background task loads the stored notifications, takes their conversations
 * and sorts them newest first with comp. onPostExecute keeps the first ten, adding a blank
 * trailing row when ten are shown. Rows use the same holder pattern as the other popup adapters,
 * with bold text for unread entries, and reloadList reruns the task so an open popup can refresh.
 */
package com.ralvetia.liveclubs.core.popups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.LiveClubsNotification;
import com.ralvetia.liveclubs.model.lists.notifications.LiveClubsConversationActivity;
import com.ralvetia.liveclubs.model.lists.notifications.PendingNotifications;
import com.ralvetia.liveclubs.utils.LaunchUtils;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LiveClubsMessagesPopupAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    /**
     * Most conversations shown at once; reaching this count also adds one blank row after them.
     */
    private static final int MESSAGES_LENGTH = 10;
    private Context context;
    private LayoutInflater inflater;
    private List<LiveClubsNotification> list;
    private RalveTiaImageDownloader downloader;

    public LiveClubsMessagesPopupAdapter(final Context c) {
        context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        downloader = SCImageLoaderFactory.getLoader();
        list = new ArrayList<LiveClubsNotification>();

        // Instance field initializers, including comp below, run before this constructor body, so
        // comp is already set when the task sorts.
        new GetConversationsTask().execute();
    }

    public void reloadList() {
        new GetConversationsTask().execute();
    }

    /**
     * Orders entries newest first: a later date comes first, then on an equal date a later time
     * comes first (e.g. "21:30" before "09:15"), then names are compared ignoring case. If either
     * entry or either date is null, the pair counts as equal and no later key is tried.
     */
    private final Comparator<LiveClubsNotification> comp = new Comparator<LiveClubsNotification>() {
        @Override
        public int compare(final LiveClubsNotification lhs, final LiveClubsNotification rhs) {
            int comp = 0;

            if ((lhs != null) && (rhs != null)) {
                if ((lhs.getDia() != null) && (rhs.getDia() != null)) {
                    SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy", Locale
                            .getDefault());

                    try {
                        Date dateLhs = curFormater.parse(lhs.getDia());
                        Date dateRhs = curFormater.parse(rhs.getDia());

                        // Ordenación de mayor a menor
                        comp = dateRhs.compareTo(dateLhs);
                    } catch (ParseException e) {
                        // A date that fails to parse is logged and leaves comp at 0, so the order
                        // falls through to time and then to name.
                        Log.e("MESSAGES", "Error parsing date", e);
                    }

                    if (comp == 0) {
                        // When either time is missing, only the names decide between entries with
                        // equal dates.
                        if ((lhs.getHora() != null) && (rhs.getHora() != null)) {
                            SimpleDateFormat curFormater1 = new SimpleDateFormat("HH:mm", Locale
                                    .getDefault());

                            try {
                                Date dateLhs = curFormater1.parse(lhs.getHora());
                                Date dateRhs = curFormater1.parse(rhs.getHora());

                                // Ordenación de más reciente a más antigua
                                comp = dateRhs.compareTo(dateLhs);
                            } catch (ParseException e) {
                                Log.e("MESSAGES", "Error parsing date", e);
                            }
                        }

                        if (comp == 0) {
                            comp = lhs.getNombre().compareToIgnoreCase(rhs.getNombre());
                        }
                    }
                }
            }

            return comp;
        }
    };

    private class GetConversationsTask extends
            RalveTiaAsyncTask<Void, Void, List<LiveClubsNotification>> {
        @Override
        protected List<LiveClubsNotification> doInBackground(final Void... params) {
            PendingNotifications pending = LaunchUtils.loadNotifications(context);
            List<LiveClubsNotification> lista = pending.getConversAsList();

            // The sort runs on the background thread, before readMsgs is called on the loaded
            // notifications.
            Collections.sort(lista, comp);

            pending.readMsgs(context);

            return lista;
        }

        @Override
        protected void onPostExecute(final List<LiveClubsNotification> lista) {
            // A null result leaves the earlier rows in place.
            if (lista != null) {
                list.clear();

                // The local list shadows the field, hence the qualified this.list below. For
                // example, 14 conversations give the first 10 plus a null row (11 rows), while 7
                // give 7 rows.
                List<LiveClubsNotification> list = (lista.size() >= MESSAGES_LENGTH) ? lista
                        .subList(0, MESSAGES_LENGTH)
                        : lista;
                LiveClubsMessagesPopupAdapter.this.list.addAll(list);

                // The size equals ten only when the load returned ten or more conversations.
                if (LiveClubsMessagesPopupAdapter.this.list.size() == MESSAGES_LENGTH) {
                    LiveClubsMessagesPopupAdapter.this.list.add(null);
                }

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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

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

        // The null trailing row shows no icon and empty texts.
        LiveClubsNotification nt = list.get(position);

        if (nt != null) {
            if (nt.getUrl() == null) {
                holder.iv.setImageResource(android.R.color.transparent);
            } else {
                downloader.download(nt.getUrl(), holder.iv, android.R.color.transparent, false);
            }

            holder.name.setText(nt.getNombre());

            // The typeface is set in both branches because a recycled row keeps whichever one it
            // had last.
            if (!nt.isRead()) {
                holder.msg.setTypeface(null, Typeface.BOLD);
            } else {
                holder.msg.setTypeface(null, Typeface.NORMAL);
            }

            // The row's text is the conversation title.
            holder.msg.setText(nt.getTitle());
        } else {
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
        // The blank row after ten conversations opens nothing.
        if (notif == null) {
            return;
        }

        Intent intent = new Intent(context, LiveClubsConversationActivity.class);

        // Passes the friend's id, name and picture URL to the conversation screen; the new-task
        // flag is needed because context may not be an Activity.
        intent.putExtra("idFriend", notif.getIdFriend());
        intent.putExtra("nameFriend", notif.getNombre());
        intent.putExtra("urlFriend", notif.getUrl());

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }
}

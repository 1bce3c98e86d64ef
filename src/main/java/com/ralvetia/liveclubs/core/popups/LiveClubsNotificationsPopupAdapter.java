/*
 * Shows the user's pending promo notifications as rows of a popup list. The constructor and
 * reloadList each start a GetNotificationsTask, which loads the notifications on a worker thread
 * and marks the promos as read. Its onPostExecute then replaces the contents of the shared list
 * and asks the attached view to redraw. getView builds each row from that list, reusing inflated
 * rows through a ViewHolder kept in the view's tag.
 */
package com.ralvetia.liveclubs.core.popups;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.LiveClubsNotification;
import com.ralvetia.liveclubs.model.lists.notifications.PendingNotifications;
import com.ralvetia.liveclubs.utils.LaunchUtils;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class LiveClubsNotificationsPopupAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    
    /**
     * The context is kept for inflating rows and for loading and marking notifications in the
     * background task.
     */
    private Context context;
    private LayoutInflater inflater;
    private RalveTiaImageDownloader downloader;
    /**
     * Filled only by GetNotificationsTask.onPostExecute, so it stays empty until the first load
     * finishes.
     */
    private List<LiveClubsNotification> list;
    
    /**
     * Caches the three child views of a row so that a recycled row skips findViewById.
     */
    private static class ViewHolder {
        public ImageView iv;
        public TextView name;
        public TextView msg;
        
    }

    public LiveClubsNotificationsPopupAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        downloader = SCImageLoaderFactory.getLoader();
        list = new ArrayList<LiveClubsNotification>();
        // The first load starts here, so a new adapter reports zero rows until the task delivers
        // its result.
        new GetNotificationsTask().execute();
    }

    /**
     * Starts another full load, which replaces the rows once it finishes.
     */
    public void reloadList(){
        new GetNotificationsTask().execute();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public LiveClubsNotification getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids are not stable across reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.top_popup_item, null);
            holder = new ViewHolder();
            holder.iv = (ImageView)convertView.findViewById(R.id.topPopupIcon);
            holder.name = (TextView)convertView.findViewById(R.id.topPopupName);
            holder.msg = (TextView)convertView.findViewById(R.id.topPopupText);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        
        LiveClubsNotification nt = list.get(position);
        // Null entries are shown as a blank row; every field is reset so a recycled row shows
        // nothing left over from its last use.
        if(nt == null){
            holder.iv.setImageResource(android.R.color.transparent);
            holder.name.setText("");
            holder.msg.setText("");
        } else {
            // Without a URL the icon is cleared, so a recycled row does not keep another row's
            // picture.
            if(nt.getUrl() == null) holder.iv.setImageResource(android.R.color.transparent);
            else downloader.download(nt.getUrl(), holder.iv, android.R.color.transparent, false);
            holder.name.setText(nt.getNombre());
            // Unread items are bold; both branches set the typeface because recycled rows may
            // carry the other style.
            if(!nt.isRead()) holder.msg.setTypeface(null, Typeface.BOLD);
            else holder.msg.setTypeface(null, Typeface.NORMAL);
            // For example, a title "Promo" from 22 to 2 reads "Promo 22h - 2h".
            holder.msg.setText(nt.getTitle() + " " + nt.getHoraDesde() + "h - " + nt.getHoraHasta() + "h");
        }
        
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
    }
    
    private class GetNotificationsTask extends RalveTiaAsyncTask<Void, Void, List<LiveClubsNotification>> {
        
        @Override
        protected List<LiveClubsNotification> doInBackground(Void... params) {
            // Runs off the UI thread: loads the stored pending notifications and takes only the
            // promo ones.
            PendingNotifications pending = LaunchUtils.loadNotifications(context);
            List<LiveClubsNotification> lista = pending.getPromoNotifications();
            // Marks the promos as read as soon as they are fetched, before any row is drawn.
            pending.readPromos(context);
            return lista;
        }
        
        @Override
        protected void onPostExecute(List<LiveClubsNotification> result) {
            // A null result leaves the current rows unchanged; otherwise the list is replaced in
            // place and the view redraws.
            if(result != null){
                list.clear();
                list.addAll(result);
                notifyDataSetChanged();
            }
        }
    }
}

/*
 * Opens a full-screen popup list under one of three top buttons (notifications, messages or friend
 * requests) and forwards taps in that list to its adapter. Each click builds a new popup and a new
 * adapter chosen by the button's id, so the content is loaded fresh every time the popup opens.
 * The popup and adapter are kept in fields so that notifyAdapter can later ask the open popup to
 * reload, and so that onItemClick can close it.
 */
package com.ralvetia.liveclubs.core.popups;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvetia.liveclubs.R;

public class LiveClubsMenuBtnListener implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Context context;
    private LayoutInflater inflater;
    private PopupWindow popupWindow;
    /**
     * Adapter of the popup opened last; it is null when the clicked id matched no case.
     */
    private BaseAdapter adapter;

    public LiveClubsMenuBtnListener(final Context c) {
        context = c;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onClick(final View v) {
        // The clicked view's tag must hold a Point whose x is the screen position used to place
        // the title tip.
        Point p = (Point) v.getTag();

        View popupView = inflater.inflate(R.layout.popup_map_layout, null);
        // The popup fills the screen and takes focus; setting a background together with outside
        // touch lets a tap outside the content close it.
        popupWindow = new PopupWindow(popupView, RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT, true);

        Drawable transp = context.getResources().getDrawable(
                R.drawable.popup_transparent);

        popupWindow.setBackgroundDrawable(transp);
        popupWindow.setOutsideTouchable(true);

        String title = null;
        adapter = null;

        // Chooses the title, the button image and the adapter by button id; an unknown id leaves
        // title and adapter null, which gives an untitled, empty list.
        switch (v.getId()) {
        case R.id.notifBtnImg:
            title = context.getString(R.string.notifications);
            ((ImageView) v).setImageResource(R.drawable.notif_btn_selector);

            adapter = new LiveClubsNotificationsPopupAdapter(context);
            break;

        case R.id.msgBtnImg:
            title = context.getString(R.string.messages);
            ((ImageView) v).setImageResource(R.drawable.msg_btn_selector);

            adapter = new LiveClubsMessagesPopupAdapter(context);
            break;

        case R.id.freqBtnImg:
            title = context.getString(R.string.friend_requests);
            ((ImageView) v).setImageResource(R.drawable.freq_btn_selector);

            adapter = new LiveClubsFriendsPopupAdapter(context);
            break;

        default:
            break;
        }

        // Set position of the tip for the title
        ImageView popupTip = (ImageView) popupView.findViewById(R.id.popupMapTip);
        TextView popupTitle = (TextView) popupView.findViewById(R.id.popupMapTitle);
        popupTitle.setText(title);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Shifts the tip left by half the button's width; e.g. x 300 and a width of 60 give a left
        // margin of 270.
        lp.leftMargin = p.x - (v.getMeasuredWidth() / 2);

        // Dip
        int pixels = (int) (3 * context.getResources().getDisplayMetrics().density + 0.5f);
        lp.bottomMargin = -pixels;
        popupTip.setLayoutParams(lp);

        // Set popup content
        TextView emptyText = (TextView) popupView.findViewById(R.id.popupMapEmpty);
        ListView listView = (ListView) popupView.findViewById(R.id.popupMapList);

        // The empty text shows whenever the adapter has no rows, including before its first load
        // finishes.
        listView.setEmptyView(emptyText);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        popupWindow.showAsDropDown(v);
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position,
            final long id) {

        // Closes the popup before forwarding the tap, and the cast needs the adapter to implement
        // OnItemClickListener; the three adapters created here all do.
        popupWindow.dismiss();

        ((AdapterView.OnItemClickListener) adapterView.getAdapter()).onItemClick(adapterView, view,
                position, id);
    }

    /**
     * Reloads the open popup when id names its kind: 0 for notifications, 1 for friend requests, 2
     * for messages. Returns true only if a reload started, and false when no popup is showing or a
     * different kind is open.
     */
    public boolean notifyAdapter(final int id) {
        if ((popupWindow != null) && popupWindow.isShowing()) {
            switch (id) {
            case 0:
                if (adapter instanceof LiveClubsNotificationsPopupAdapter) {
                    ((LiveClubsNotificationsPopupAdapter) adapter).reloadList();
                    return true;
                }
                break;

            case 1:
                if (adapter instanceof LiveClubsFriendsPopupAdapter) {
                    ((LiveClubsFriendsPopupAdapter) adapter).reloadList();
                    return true;
                }
                break;

            case 2:
                if (adapter instanceof LiveClubsMessagesPopupAdapter) {
                    ((LiveClubsMessagesPopupAdapter) adapter).reloadList();
                    return true;
                }
                break;

            default:
                break;
            }
        }

        return false;
    }
}

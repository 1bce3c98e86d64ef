package com.ralvetia.liveclubs.core.slidingmenus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetia.liveclubs.R;

import java.util.ArrayList;
import java.util.List;

/*
 * 
 * The Sliding Home Menu Adapter, used by the lateral menu in the
 * Home screen.
 *
 */
public class SlidingHomeMenuAdapter extends BaseAdapter
                               implements OnItemClickListener {

    public static final int SLIDE_MENU_VELOCITY = 350;

    //Ids of each option in the sliding menu
    public static final int CLUBS_ID = 0;
    public static final int EVENTS_ID = 1;
    public static final int PROMOS_ID = 2;
    public static final int CAM_ID = 3;
    public static final int MAP_ID = 4;
    public static final int FEED_ID = 5;
    public static final int PROF_ID = 6;
    public static final int FRIENDS_ID = 7;
    public static final int MESSAGES_ID = 8;
    public static final int SETT_ID = 9;

    //Modes of this Adapter with different views
    public static final int MODE_NO_CAM = 0;
    /**
     * Camera mode inserts a cameras row before the "Activity" header, which shifts every later row
     * down by one.
     */
    public static final int MODE_CAM    = 1;

    private static final int TYPE_OPTION = 0;
    private static final int TYPE_HEADER = 1;

    private Context context;
    private LayoutInflater inflater;
    private List<SlideMenuOption> menuOptions;
    private OnSlideMenuOptionClickListener mListener;
    private int currentMode = MODE_NO_CAM;
    /**
     * Constructor
     * Initializes the Sliding Menu Adapter, based on the given mode
     * @param mode The mode of the menu, with or without the cameras option
     */
    public SlidingHomeMenuAdapter (Context ctx, OnSlideMenuOptionClickListener listener,
                              int mode) {
        context = ctx;
        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;
        currentMode = mode;
        menuOptions = new ArrayList<SlideMenuOption>();
        createOptionsAndIcons();

    }

    /**
     * Add this Menu Adapter all the Menu options that it should display together
     * with their Icons
     */
    private void createOptionsAndIcons() {
        menuOptions.clear();
        //The options differ depending on the current mode: the cameras
        //option is only added in the camera mode
        menuOptions.add (new SlideMenuOption (R.string.slidingmenu_home,
                 R.drawable.sliding_icon_home, MAP_ID));
        // Header rows use -1 for both the icon and the option id. getView never reads the icon of
        // a header.
        menuOptions.add (new SlideMenuOption (R.string.slidingmenu_guide, -1, -1));
        menuOptions.add (new SlideMenuOption (R.string.slidingmenu_clubs,
                R.drawable.sliding_icon_clubs, CLUBS_ID));
        menuOptions.add (new SlideMenuOption (R.string.slidingmenu_events,
                R.drawable.sliding_icon_events, EVENTS_ID));
        menuOptions.add (new SlideMenuOption (R.string.slidingmenu_promos,
                R.drawable.sliding_icon_promos, PROMOS_ID));
        // Without cameras, position 1 is the Guide header and position 5 is the Activity header.
        // With cameras, the Activity header moves to 6. isEnabled and getItemViewType hard-code
        // these positions, so they must change together with this order.
        if (currentMode == MODE_NO_CAM) {
            menuOptions.add (new SlideMenuOption(R.string.slidingmenu_activity, -1, -1));
        }else {
            menuOptions.add (new SlideMenuOption(R.string.slidingmenu_cameras,
                R.drawable.sliding_icon_camera, CAM_ID));
            menuOptions.add (new SlideMenuOption(R.string.slidingmenu_activity, -1, -1));
        }
        menuOptions.add (new SlideMenuOption(R.string.slidingmenu_feed,
                R.drawable.sliding_icon_feeds, FEED_ID));
        menuOptions.add (new SlideMenuOption(R.string.slidingmenu_profile,
                R.drawable.sliding_icon_profile, PROF_ID));
        menuOptions.add (new SlideMenuOption(R.string.slidingmenu_friends,
                R.drawable.sliding_icon_friends, FRIENDS_ID));
        menuOptions.add (new SlideMenuOption(R.string.slidingmenu_chat,
                R.drawable.msg_btn_pressed, MESSAGES_ID));
        menuOptions.add (new SlideMenuOption(R.string.slidingmenu_prefs,
                R.drawable.sliding_icon_settings, SETT_ID));

    }


    //BaseAdapter Implementation
    @Override
    public int getCount() {
        return menuOptions.size();
    }

    @Override
    public SlideMenuOption getItem(int position) {
        return menuOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean result = true;
        // These positions must match the header rows built in createOptionsAndIcons.
        if (position == 1) {
            //Second element is the "Guide" header
            result = false;
        }else {
            if (currentMode == MODE_NO_CAM) {
                //Without cameras the "Activity" header is the 6th element
                if (position == 5) {
                    result = false;
                }
            }else {
                if (position == 6) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public int getItemViewType (int position) {
        int result = TYPE_OPTION;
        if (position == 1) {
            //Second element is the "Guide" header
            result = TYPE_HEADER;
        }else {
            if (currentMode == MODE_NO_CAM) {
                //Without cameras the "Activity" header is the 6th element
                if (position == 5) {
                    result = TYPE_HEADER;
                }
            }else {
                if (position == 6) {
                    result = TYPE_HEADER;
                }
            }
        }
        return result;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType only returns TYPE_OPTION or TYPE_HEADER.
        return 2;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View result;
        int type = getItemViewType(position);
        SlideMenuOption option = null;
        SlidingMenuHolder holder = null;
        switch (type) {
        case TYPE_OPTION:
               //This element should show an icon and a name
               if(convertView != null && convertView.getTag() != null) {
                   holder = (SlidingMenuHolder) convertView.getTag();
               }else {
                   holder = new SlidingMenuHolder();
                   convertView = inflater.inflate (R.layout.sliding_menu_item, parent, false);
                   holder.option = convertView;
                   holder.optionIcon = (ImageView) convertView.findViewById (R.id.slideMenuIcon);
                   holder.optionName = (TextView) convertView.findViewById(R.id.slideMenuOption);
                   holder.badge = (TextView) convertView.findViewById (R.id.slideElementBadge);
                   convertView.setTag(holder);
               }
               option = menuOptions.get (position);
               holder.optionIcon.setImageResource (option.iconRes);
               holder.optionName.setText (context.getString(option.nameRes));
               // Visibility is set in both branches because recycled rows keep the badge state of
               // an earlier option.
               if (option.optionId == FEED_ID) {
                   holder.badge.setVisibility(View.VISIBLE);
               }else {
                   holder.badge.setVisibility(View.GONE);
               }
               result = convertView;
               break;

           case TYPE_HEADER:
               //This element should have a string label only
               TextView tView = (TextView) inflater.inflate (
                       R.layout.sliding_menu_header, parent, false);
               // setText with an int resolves a string resource id.
               tView.setText (menuOptions.get(position).nameRes);
               tView.setTag(null);
               result = tView;
               break;
           default:
               // getItemViewType only returns the two types handled above.
               result = convertView;
               break;
           }
           return result;
    }


    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        // Headers are disabled, so only option rows with a real id reach this point.
        mListener.onSlideMenuOptionClicked (getItem(position).optionId);
    }

    /**
    * This object models each of the options that are shown in the
    * Menu
    *
    */
    private class SlideMenuOption {
        /**
         * Constructor
         * @param _name
         * @param _icon
         * @param _optionId
         */
        public SlideMenuOption (int _name, int _icon, int _optionId) {
            nameRes = _name;
            iconRes = _icon;
            optionId = _optionId;

        }
        int nameRes;
        int iconRes;
        int optionId;
    }

    static class SlidingMenuHolder {
     View option;
     ImageView optionIcon;
     TextView  optionName;
     TextView  badge;
    }

    /**
     * Method to change the current mode of this adapter and switch to a
     * different mode
     * @param mode The new mode to switch to
     */
    public void changeModeTo(int mode) {
        // The list is rebuilt only when the mode really changes.
        if (currentMode != mode) {
            currentMode = mode;
            createOptionsAndIcons();
            notifyDataSetChanged();
        }
    }

    /**
     * Interface to communicate a selection in the sliding menu
     * by the user.
     *
     */
    public interface OnSlideMenuOptionClickListener {
        /**
         * Notification that a Menu option was clicked
         * @param optionId The Id of the item from this menu that was
         * clicked.
         */
        public void onSlideMenuOptionClicked(int optionId);
    }
}//end SlidingMenuAdapter

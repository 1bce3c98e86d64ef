/*
 * Feeds a horizontal strip of favourite clubs, which may hold a special entry for adding a new
 * favourite. The list is taken once from the user when the adapter is built. Entries whose id is
 * "ADD FAV" use the add layout, and every other entry shows the club icon, its name and three
 * status icons for friends, events and promotions.
 */
package com.ralvetia.liveclubs.model.lists.favourites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.api.PromosCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;

import java.util.List;

public class FavsListImageAdapter extends BaseAdapter{

	private Context context;
	private RalveTiaImageDownloader downloader;
	private LayoutInflater inflater;
	private List<LiveClub> favs;

	private static final int TYPE_FAV = 0;
	private static final int TYPE_ADD = 1;

	public FavsListImageAdapter(Context c){
		context = c;
		downloader = SCImageLoaderFactory.getLoader();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Read once here, so later changes to the user's favourites do not show in this adapter.
		favs = UserFactory.getUser().getFavsInSlide(context);
		
	}
	
	@Override
	public int getCount() {
		return favs.size();
	}

	@Override
	public Object getItem(int position) {
		return favs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public int getItemViewType (int position) {
		// The add entry is recognised only by its id, so a club with the id "ADD FAV" would also
		// show as the add item.
		return favs.get(position).getId().equals("ADD FAV") ? TYPE_ADD : TYPE_FAV;
	}
	
	public int getViewTypeCount (){
		// Two row layouts, matching TYPE_FAV and TYPE_ADD.
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int type = getItemViewType(position);
		switch(type){
		case TYPE_FAV:
			
			// A view with a null tag, such as an add row, is never reused as a favourite row; a
			// new one is inflated instead.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.fav_hlist_item, parent, false);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.favImage);
				holder.name = (TextView) convertView.findViewById(R.id.favName);
				holder.friends = (ImageView) convertView.findViewById(R.id.hasFriends);
				holder.evs = (ImageView) convertView.findViewById(R.id.hasEvents);
				holder.proms = (ImageView) convertView.findViewById(R.id.hasPromos);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			LiveClub lc = favs.get(position);
			if(lc != null){
				downloader.download(lc.getClubIcon(), holder.iv, R.drawable.loading_img, true);
				holder.name.setText(lc.getName());
				// The friends icon is lit when at least one friend is in the club, so a count of 0
				// shows the off icon.
				if(lc.getAmigosEnClub() > 0){
					holder.friends.setImageResource(R.drawable.kek_fav);
				}else{
					holder.friends.setImageResource(R.drawable.no_kek_fav);
				}
				if(lc.isEvents()){
					holder.evs.setImageResource(R.drawable.icon_fav);
				}else{
					holder.evs.setImageResource(R.drawable.no_event_fav);
				}
				// The promotions icon is lit when the promotions cache holds an entry for this
				// club's id.
				if(PromosCacheFactory.getCache().getPromo(lc.getId()) != null){
					holder.proms.setImageResource(R.drawable.promo_fav);
				}else{
					holder.proms.setImageResource(R.drawable.no_promo_fav);
				}
			}
			
			break;
		case TYPE_ADD:
			// The add row is inflated fresh each time, and any view passed in is ignored.
			convertView = inflater.inflate(R.layout.addfav_item, parent,false);
			// The null tag keeps this view from passing the holder check in the favourite branch.
			convertView.setTag(null);
		break;
		}
		return convertView;
	}
	
	/**
	 * Cache de elementos de vista para el listview
	 */
	private static class ViewHolder {
		public ImageView iv;
		public ImageView evs;
		public ImageView proms;
		public ImageView friends;
		public TextView name;
	}

}

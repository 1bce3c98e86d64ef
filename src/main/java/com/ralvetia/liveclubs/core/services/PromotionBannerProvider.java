/*
 * Drives a banner that shows one of the popup promotions for the city picked in the default
 * preferences (default "1"). The constructor finds the child views, loads the first promotion and
 * fills the banner through updateView. Tapping the banner opens the detail screen of the
 * promotion's club. When there is more than one promotion, the next and previous arrows route to
 * onClick, which moves the shared index with wrap-around and redraws.
 */
package com.ralvetia.liveclubs.core.services;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.LiveClubsPromo;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.PromosCacheFactory;

import java.util.Locale;

public class PromotionBannerProvider implements View.OnClickListener {

	private LiveClubsPromo promotion;
	private View mView;
	private final TextView desc;
	private final TextView club;
	private final TextView hora;
	private final TextView counter;
	private final ImageView iv;
	/**
	 * Position of the shown promotion in the city's popup list; onClick keeps it between 0 and the
	 * list size minus 1.
	 */
	private int index = 0;
	/**
	 * Read once in the constructor and used only as the denominator of the counter.
	 */
	private final int size;

	public PromotionBannerProvider(View view) {
		this.mView = view;
		iv = (ImageView) this.mView.findViewById(R.id.bannerTypeIcon);
		desc = (TextView) this.mView.findViewById(R.id.bannerDesc);
		club = (TextView) this.mView.findViewById(R.id.bannerClub);
		hora = (TextView) this.mView.findViewById(R.id.bannerHora);
		counter = (TextView) this.mView.findViewById(R.id.promCounter);
		// The city id is stored as a string preference and parsed here, so a value that is not a
		// number throws NumberFormatException.
		int citySelected = Integer.valueOf(PreferenceManager
				.getDefaultSharedPreferences(this.mView.getContext()).getString(
						this.mView.getContext().getString(
								R.string.preference_city_key), "1"));
		size = PromosCacheFactory.getCache().getPopupPromoList(citySelected)
				.size();
		// Requires at least one popup promotion for the city, since get(0) on an empty list throws
		// IndexOutOfBoundsException.
		promotion = PromosCacheFactory.getCache()
				.getPopupPromoList(citySelected).get(index);
		updateView(false);
		View promClickable = mView.findViewById(R.id.relativeProm);
		promClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the promotion field when tapped, so it opens the club of whichever
                // promotion is showing at that moment.
                String idClub = promotion.getIdLocal();
                Intent i = new Intent(mView.getContext(), LiveClubsDetailedActivity.class);
                i.putExtra("club", idClub);
                mView.getContext().startActivity(i);
                EasyTracker.getTracker().trackEvent("Click",
                        "Ir a promo desde popup", idClub, 0);
            }
        });
		ImageView next = (ImageView) mView.findViewById(R.id.nextProm);
		ImageView prev = (ImageView) mView.findViewById(R.id.previousProm);
		// With one promotion the arrows are hidden and never get a listener, so the index stays at
		// 0.
		if (PromosCacheFactory.getCache().getPopupPromoList(citySelected)
				.size() > 1) {
			next.setVisibility(View.VISIBLE);
			prev.setVisibility(View.VISIBLE);
			next.setOnClickListener(this);
			prev.setOnClickListener(this);
		} else {
			next.setVisibility(View.GONE);
			prev.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the banner from the current promotion; with onlyDist true nothing is rebound and the
	 * view is only invalidated.
	 */
	public void updateView(boolean onlyDist) {
		LiveClub lclub = LiveClubsCacheFactory.getCache().getClub(promotion.getIdLocal());
		if (!onlyDist) {
			iv.setImageResource(promotion.getResIcon());
			// Spanish locales show the Spanish title and hours; any other language gets the
			// English ones, for example "From 22h to 4h".
			if (Locale.getDefault().getLanguage().equals("es")) {
				desc.setText(promotion.getTitle());
				hora.setText("De " + promotion.getHourFrom() + "h a "
						+ promotion.getHourTo() + "h");
			} else {
				desc.setText(promotion.getTituloEN());
				hora.setText("From " + promotion.getHourFrom() + "h to "
						+ promotion.getHourTo() + "h");
			}
			// If the club is not in the cache, no club name is shown.
			club.setText(lclub != null ? lclub.getName() : "");
			// Shows a 1-based position, for example "2/5" for index 1 of five promotions.
			counter.setText(Integer.toString(index + 1) + "/" + Integer.toString(size));
		}
		mView.invalidate();
	}

	@Override
	public void onClick(View v) {

		int citySelected = Integer.valueOf(PreferenceManager
				.getDefaultSharedPreferences(v.getContext()).getString(
						v.getContext()
								.getString(R.string.preference_city_key), "1"));

		// The list size is read again on each tap; for example, with three promotions next goes
		// from index 2 to 0 and previous from 0 to 2.
		if (v.getId() == R.id.nextProm) {
			if (index == PromosCacheFactory.getCache()
					.getPopupPromoList(citySelected).size() - 1) {
				index = 0;
			} else {
				index++;
			}
			EasyTracker.getTracker().trackEvent("Click", "Siguiente promo", "", 0);
		} else if (v.getId() == R.id.previousProm) {
			if (index == 0) {
				index = PromosCacheFactory.getCache()
						.getPopupPromoList(citySelected).size() - 1;
			} else {
				index--;
			}
			EasyTracker.getTracker().trackEvent("Click", "Anterior promo", "", 0);
		}

		// Fetches the promotion at the new index and redraws the banner with it.
		promotion = PromosCacheFactory.getCache()
				.getPopupPromoList(citySelected).get(index);
		updateView(false);
	}
}

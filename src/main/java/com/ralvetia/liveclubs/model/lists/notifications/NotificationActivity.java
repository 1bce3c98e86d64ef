package com.ralvetia.liveclubs.model.lists.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;
import com.ralvetia.liveclubs.model.LiveClubsNotification;
import com.ralvetia.liveclubs.utils.LaunchUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Opened from the status-bar notification. Opens the map with "typeNotif", the LaunchUtils type
 * of the newest unread notification (-1 when none is unread), so the map shows its badge, and
 * finishes. It has no layout.
 */
public class NotificationActivity extends Activity {

	// Format of LaunchUtils.getDays() and getHours() together
	private final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
	private Date newest = null;
	private int typeNotif = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PendingNotifications pending = LaunchUtils.loadNotifications(this);
		// Unread as the counters of PendingNotifications take it: promos and requests one by one,
		// messages by the last one of each conversation.
		for (LiveClubsNotification notif : pending.getPromoNotifications()) {
			if (!notif.isRead()) check(notif, LaunchUtils.TYPE_PROMO_NOTIFICATION);
		}
		for (LiveClubsNotification notif : pending.getRequests()) {
			if (!notif.isRead()) check(notif, LaunchUtils.TYPE_FRIEND_NOTIFICATION);
		}
		for (LiveClubsNotification notif : pending.getConversAsList()) {
			if (!notif.isRead()) check(notif, LaunchUtils.TYPE_MESSAGE);
		}

		// The flags the other screens use to reach the map: the screens above it are closed and
		// the map, singleTop, is reused if it is there.
		Intent i = new Intent(this, LiveClubsMapActivity.class);
		i.putExtra("typeNotif", typeNotif);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	/**
	 * Keeps type when notif is newer than the newest one seen. On the same minute the first one
	 * seen stays. A notification whose day or hour cannot be read is skipped.
	 */
	private void check(LiveClubsNotification notif, int type) {
		try {
			Date d = format.parse(notif.getDia() + " " + notif.getHora());
			if (newest == null || d.after(newest)) {
				newest = d;
				typeNotif = type;
			}
		} catch (ParseException e) {
			// Not dated: it cannot be the newest
		}
	}
}

/*
 * Follows a friend-request push from the receiver to the map. NotificationActivity, opened as a
 * tap on the notification would open it, starts the map with the notification's type. The map
 * built from that same intent then shows the requests button with its badge.
 */
package com.ralvetia.liveclubs.model.lists.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.ServerTest;
import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;
import com.ralvetia.liveclubs.core.services.c2dm.C2DMReceiver;
import com.ralvetia.liveclubs.utils.LaunchUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationActivityTest extends ServerTest {

	@Test
	public void opensTheMapWithTheType() throws Exception {
		logIn("tok-ana");
		// A friend request pushed while the app is closed, then the tap on its notification
		new C2DMReceiver().onReceive(context, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("tipo", "amigo").putExtra("nombre", "Diego Sánchez").putExtra("urlAmigo", "").putExtra("id", "4"));
		Robolectric.buildActivity(NotificationActivity.class, new Intent(context, NotificationActivity.class)).setup();
		Intent map = waitForStarted(LiveClubsMapActivity.class);
		assertEquals(LaunchUtils.TYPE_FRIEND_NOTIFICATION, map.getIntExtra("typeNotif", -1));
		// Built from the intent the app started, so its typeNotif extra reaches the map.
		LiveClubsMapActivity shown = Robolectric.buildActivity(LiveClubsMapActivity.class, map).setup().get();
		idle(100);
		ImageView requests = (ImageView) shown.findViewById(R.id.freqBtnImg);
		// getCreatedFromResId tells which drawable resource the image was made from.
		assertEquals(R.drawable.freq_btn_badge, shadowOf(requests.getDrawable()).getCreatedFromResId());
	}
}

package com.ralvetia.liveclubs;

import static org.junit.Assert.*;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.LiveClubsPromo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every layout inflates, and each icon the code reaches by adding 1, 2 or 3 to a drawable id is the
 * one with that suffix (_ev, _fnd, _fndev).
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		for (Field layout : R.layout.class.getFields()) {
			assertNotNull(layout.getName(), LayoutInflater.from(activity).inflate(layout.getInt(null), new FrameLayout(activity), false));
		}
	}

	@Test
	public void iconVariantsFollowTheirIcon() {
		Resources res = Robolectric.buildActivity(FragmentActivity.class).get().getResources();
		Set<Integer> icons = new HashSet<Integer>();
		for (int[] list : Arrays.asList(LiveClub.clubIcons, LiveClub.clubNoAsocIcons, LiveClubsPromo.promoIcons, LiveClubsPromo.promoVipIcons)) {
			for (int icon : list) {
				icons.add(icon);
			}
		}
		String[] suffixes = { "", "_ev", "_fnd", "_fndev" };
		for (int icon : icons) {
			String name = res.getResourceEntryName(icon);
			for (int k = 0; k < 4; k++) {
				assertEquals(name + suffixes[k], res.getIdentifier(name + suffixes[k], "drawable", "com.ralvetia.liveclubs"), icon + k);
			}
		}
	}
}

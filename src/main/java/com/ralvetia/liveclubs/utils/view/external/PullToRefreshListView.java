package com.ralvetia.liveclubs.utils.view.external;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The name the layouts and fragments use for the pull-to-refresh list; all of it is in
 * RefreshableListView.
 */
public class PullToRefreshListView extends RefreshableListView {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

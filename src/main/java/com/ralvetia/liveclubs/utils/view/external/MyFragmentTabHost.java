package com.ralvetia.liveclubs.utils.view.external;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * FragmentTabHost whose tab switch is carried out at once, so the new tab's fragment can be found
 * by its tag right after setCurrentTab, and whose tabs ignore taps while it is disabled.
 */
public class MyFragmentTabHost extends FragmentTabHost {

	private FragmentManager manager;

	public MyFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup(context, manager, containerId);
		this.manager = manager;
	}

	@Override
	public void onTabChanged(String tabId) {
		super.onTabChanged(tabId);
		manager.executePendingTransactions();
	}

	/**
	 * Disables the tab indicators too, so a tap on them changes nothing. setCurrentTab still works
	 * from code.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		getTabWidget().setEnabled(enabled);
	}
}

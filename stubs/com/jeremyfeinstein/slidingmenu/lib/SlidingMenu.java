/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry
 * here serves: a small working sliding menu with just the members this app calls. No animation,
 * no swiping and no shadows.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the left menu, the right (secondary) menu and the content. A shown menu is as wide as
 * this view less the behind offset, and the content is moved aside so that a strip as wide as the
 * behind offset stays visible; a tap on that strip closes the menu.
 */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_CONTENT = 1;

	private static final int CLOSED = 0;
	private static final int MENU = 1;
	private static final int SECONDARY = 2;

	private final FrameLayout content;
	private View menu;
	private View secondaryMenu;
	private int behindOffset;
	private int showing = CLOSED;
	private OnOpenedListener openedListener;
	private OnClosedListener closedListener;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	public SlidingMenu(Context context) {
		super(context);
		content = new FrameLayout(context);
		addView(content);
	}

	/**
	 * Both menus are always there, as in LEFT_RIGHT.
	 */
	public void setMode(int mode) {
	}

	/**
	 * Swiping opens no menu; the menus open from code.
	 */
	public void setTouchModeAbove(int mode) {
	}

	/**
	 * With a menu shown, a tap on the visible strip of content closes it, as in TOUCHMODE_MARGIN.
	 */
	public void setTouchModeBehind(int mode) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setSecondaryShadowDrawable(int resId) {
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/**
	 * Takes the activity's content view into this one and puts this one in its place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored and only the content slides, as with SLIDING_CONTENT; the
		// library's SLIDING_WINDOW slides the whole window, action bar included.
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (parent.getChildCount() > 0) {
			View child = parent.getChildAt(0);
			parent.removeViewAt(0);
			content.addView(child);
		}
		parent.addView(this);
	}

	public void setMenu(int res) {
		menu = inflate(getContext(), res, null);
		menu.setVisibility(GONE);
		addView(menu, 0);
	}

	public void setSecondaryMenu(int res) {
		secondaryMenu = inflate(getContext(), res, null);
		secondaryMenu.setVisibility(GONE);
		addView(secondaryMenu, 0);
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public void showMenu() {
		show(MENU);
	}

	public void showSecondaryMenu() {
		show(SECONDARY);
	}

	public void showContent() {
		show(CLOSED);
	}

	/**
	 * True while either menu is shown.
	 */
	public boolean isMenuShowing() {
		return showing != CLOSED;
	}

	/**
	 * The listeners run at once; the library calls onOpened and onClosed when its slide animation
	 * ends.
	 */
	private void show(int side) {
		if (side == showing) {
			return;
		}
		showing = side;
		if (menu != null) {
			menu.setVisibility(side == MENU ? VISIBLE : GONE);
		}
		if (secondaryMenu != null) {
			secondaryMenu.setVisibility(side == SECONDARY ? VISIBLE : GONE);
		}
		requestLayout();
		if (side == CLOSED) {
			if (closedListener != null) {
				closedListener.onClosed();
			}
		} else if (openedListener != null) {
			openedListener.onOpened();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int menuWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width - behindOffset), MeasureSpec.EXACTLY);
		int fullWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int fullHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(child == content ? fullWidth : menuWidth, fullHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = Math.max(0, width - behindOffset);
		if (menu != null) {
			menu.layout(0, 0, menuWidth, height);
		}
		if (secondaryMenu != null) {
			secondaryMenu.layout(width - menuWidth, 0, width, height);
		}
		int x = showing == MENU ? menuWidth : showing == SECONDARY ? -menuWidth : 0;
		content.layout(x, 0, x + width, height);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (showing != CLOSED && ev.getX() >= content.getLeft() && ev.getX() < content.getRight()) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				showContent();
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}

/*
 * Stand-in for the SlidingMenu library's SlidingMenu, written from this project's callers
 * (MainActivity). Not the library's code. It holds the menu view ("behind") and the content view
 * ("above"), both placed in the activity's window by SlidingFragmentActivity. Open: the menu is
 * visible and the content is shifted right, leaving behindOffset pixels of it on screen. Closed:
 * the menu is hidden and the content is back in place. The cosmetic setters only keep their values.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class SlidingMenu {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_NONE = 2;

	private final Context context;
	private View behind;
	private View above;
	private boolean menuShowing;
	private boolean slidingEnabled = true;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private int shadowWidth;
	private int shadowDrawable;
	private float behindScrollScale;
	private float fadeDegree;

	public SlidingMenu(Context context) {
		this.context = context;
	}

	/** The content view and the menu view, as placed by SlidingFragmentActivity. */
	public void setViews(View above, View behind) {
		this.above = above;
		this.behind = behind;
		applyState();
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	/** Opens the menu. Ignored while sliding is disabled (the menu is then laid out elsewhere). */
	public void showMenu() {
		if (slidingEnabled) {
			menuShowing = true;
			applyState();
		}
	}

	/** Closes the menu. */
	public void showContent() {
		menuShowing = false;
		applyState();
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
		if (!enabled) {
			showContent();
		}
	}

	/**
	 * The mode is only stored, so no drag gesture moves the menu here; the library lets the user
	 * drag the content aside unless the mode is TOUCHMODE_NONE.
	 */
	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = context.getResources().getDimensionPixelSize(resId);
		if (behind != null && behind.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
			behind.requestLayout();
		}
		applyState();
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = context.getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = resId;
	}

	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	private void applyState() {
		if (behind != null) {
			behind.setVisibility(menuShowing ? View.VISIBLE : View.GONE);
		}
		if (above != null) {
			int width = above.getWidth() > 0 ? above.getWidth()
					: context.getResources().getDisplayMetrics().widthPixels;
			// The content jumps to its place at once; the library slides it there with an
			// animation.
			above.setTranslationX(menuShowing ? Math.max(0, width - behindOffset) : 0);
		}
	}
}

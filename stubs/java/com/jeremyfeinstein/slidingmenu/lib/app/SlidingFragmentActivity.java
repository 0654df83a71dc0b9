/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity, written from this project's
 * callers (MainActivity). Not the library's code. A support-v4 FragmentActivity whose
 * setBehindContentView puts the menu view into the window's content frame, under the view given
 * to setContentView, so that the menu's views (e.g. the container of the menu fragment) are found
 * by findViewById and by the FragmentManager. The menu starts closed.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;

	public SlidingFragmentActivity() {
	}

	/** Inflates the menu layout. Call it after setContentView. */
	public void setBehindContentView(int layoutResId) {
		ViewGroup frame = (ViewGroup) findViewById(android.R.id.content);
		setBehindContentView(getLayoutInflater().inflate(layoutResId, frame, false));
	}

	/** Places the menu view under the content. Call it after setContentView. */
	public void setBehindContentView(View v) {
		ViewGroup frame = (ViewGroup) findViewById(android.R.id.content);
		// If this runs before setContentView, the frame has no child and above stays null, so
		// opening the menu moves no content; the library's activity accepts either order.
		View above = frame.getChildCount() > 0 ? frame.getChildAt(frame.getChildCount() - 1) : null;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		frame.addView(v, 0, params);
		getSlidingMenu().setViews(above, v);
	}

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	/** Opens the menu if it is closed, closes it if it is open. */
	public void toggle() {
		getSlidingMenu().toggle();
	}
}

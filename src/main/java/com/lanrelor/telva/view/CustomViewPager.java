package com.lanrelor.telva.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

/**
 * ViewPager for use inside ListView rows: once a drag is more horizontal than vertical, the
 * parents are asked not to intercept it, so the list does not steal the swipe.
 */
public class CustomViewPager extends ViewPager {

	private float mDownX;
	private float mDownY;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			ViewParent parent = getParent();
			if (parent != null && Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}

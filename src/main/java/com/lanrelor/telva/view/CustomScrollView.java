package com.lanrelor.telva.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that ignores touches, and so does not scroll, while its panel is collapsing.
 */
public class CustomScrollView extends ScrollView {

	private boolean isCollapsing = false;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsCollapsing(boolean collapsing) {
		this.isCollapsing = collapsing;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !isCollapsing && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !isCollapsing && super.onTouchEvent(ev);
	}
}

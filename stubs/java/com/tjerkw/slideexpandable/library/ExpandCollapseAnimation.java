/*
 * Stand-in for the SlideExpandableListView library's ExpandCollapseAnimation, written from this
 * project's callers (AppsDestacadasAdapter, and SlideExpandableListAdapter here). Not the
 * library's code. Type 0 expands the view from height 0 to its end height (by default the height
 * it measures at the width it is given); type 1 collapses it from its current height to 0 and then
 * makes it GONE. The view is made VISIBLE at once. At the end the height goes back to
 * WRAP_CONTENT, the size of the views it is used on.
 */
package com.tjerkw.slideexpandable.library;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandCollapseAnimation extends Animation {

	private final View mAnimatedView;
	private final int mType;
	private final ViewGroup.LayoutParams mLayoutParams;
	private final int mStartHeight;
	private int mEndHeight;

	public ExpandCollapseAnimation(View view, int type) {
		mAnimatedView = view;
		mType = type;
		mLayoutParams = view.getLayoutParams();
		if (type == 0) {
			mStartHeight = 0;
			mEndHeight = measureHeight(view);
			mLayoutParams.height = 0;
		} else {
			mStartHeight = view.getHeight();
			mEndHeight = 0;
		}
		view.setVisibility(View.VISIBLE);
		view.requestLayout();
	}

	/** Height to expand to. A value of 0 or less keeps the measured height. */
	public void setmEndHeight(int endHeight) {
		if (endHeight > 0) {
			mEndHeight = endHeight;
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (interpolatedTime < 1.0f) {
			// Here the height is what is animated; the library's animation moves the bottom margin
			// instead and casts the view's parameters to LinearLayout.LayoutParams.
			mLayoutParams.height = mStartHeight + (int) ((mEndHeight - mStartHeight) * interpolatedTime);
		} else {
			mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			if (mType != 0) {
				mAnimatedView.setVisibility(View.GONE);
			}
		}
		mAnimatedView.requestLayout();
	}

	private static int measureHeight(View view) {
		int width = view.getWidth();
		if (width <= 0 && view.getParent() instanceof View) {
			View parent = (View) view.getParent();
			width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
		}
		int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}
}

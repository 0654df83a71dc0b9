package com.lanrelor.telva.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * SurfaceView that reports each tap (ACTION_UP) to every registered TapListener.
 */
public class TappableSurfaceView extends SurfaceView {

	public interface TapListener {
		void onTap(MotionEvent event);
	}

	private final List<TapListener> listeners = new ArrayList<TapListener>();

	public TappableSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (TapListener l : new ArrayList<TapListener>(listeners)) {
				l.onTap(event);
			}
		}
		return true;
	}

	public void addTapListener(TapListener l) {
		listeners.add(l);
	}

	public void removeTapListener(TapListener l) {
		listeners.remove(l);
	}
}

/*
 * Stand-in for the SlideExpandableListView library's SlideExpandableListAdapter, in the
 * five-argument form this project calls (MenuFragment), written from this project's callers
 * (MenuFragment, MenuListAdapter). Not the library's code.
 *
 * It wraps a ListAdapter and hands every call to it. In getView, after the wrapped adapter has
 * built the row:
 * - rows whose position is in the given list (rows without submenus) keep the click listener the
 *   wrapped adapter set on their toggle view; their expandable view stays GONE and their arrow is
 *   hidden;
 * - other rows get a click listener on the toggle view that slides their expandable view open or
 *   shut (ExpandCollapseAnimation) and turns their arrow; opening a row closes the one that was
 *   open. The open position is remembered and applied again when rows are rebound.
 */
package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * Unlike the library's adapter, this one has no onSaveInstanceState, onRestoreInstanceState or
 * collapseLastOpen, so the open position lives only in this object.
 */
public class SlideExpandableListAdapter implements WrapperListAdapter {

	private static final int DURATION = 330;

	private final ListAdapter wrapped;
	private final int toggleViewId;
	private final int expandableViewId;
	private final int arrowViewId;
	private final List<Integer> nonExpandablePositions;

	/** Position of the open row, or -1. */
	private int openPosition = -1;
	/** The row view that shows openPosition, while there is one. */
	private View openRow;

	/**
	 * @param wrapped                the adapter that builds the rows
	 * @param toggleViewId           id of the view in a row that opens and closes it on a tap
	 * @param expandableViewId       id of the view in a row that slides open and shut
	 * @param arrowViewId            id of the arrow view in a row, turned when it opens
	 * @param nonExpandablePositions positions of the rows that do not expand
	 */
	public SlideExpandableListAdapter(ListAdapter wrapped, int toggleViewId, int expandableViewId,
			int arrowViewId, List<Integer> nonExpandablePositions) {
		this.wrapped = wrapped;
		this.toggleViewId = toggleViewId;
		this.expandableViewId = expandableViewId;
		this.arrowViewId = arrowViewId;
		this.nonExpandablePositions = nonExpandablePositions;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View row = wrapped.getView(position, convertView, parent);
		View toggle = row.findViewById(toggleViewId);
		View expandable = row.findViewById(expandableViewId);
		View arrow = row.findViewById(arrowViewId);

		if (row == openRow && position != openPosition) {
			openRow = null;
		}
		expandable.clearAnimation();
		expandable.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

		if (nonExpandablePositions.contains(position)) {
			expandable.setVisibility(View.GONE);
			arrow.setVisibility(View.INVISIBLE);
		} else {
			boolean open = position == openPosition;
			if (open) {
				openRow = row;
			}
			expandable.setVisibility(open ? View.VISIBLE : View.GONE);
			arrow.setVisibility(View.VISIBLE);
			arrow.animate().cancel();
			arrow.setRotation(open ? 180 : 0);
			toggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (openPosition == position) {
						openPosition = -1;
						openRow = null;
						animate(row, false);
					} else {
						if (openRow != null) {
							animate(openRow, false);
						}
						openPosition = position;
						openRow = row;
						animate(row, true);
					}
				}
			});
		}
		return row;
	}

	private void animate(View row, boolean expand) {
		View expandable = row.findViewById(expandableViewId);
		expandable.clearAnimation();
		Animation animation = new ExpandCollapseAnimation(expandable, expand ? 0 : 1);
		animation.setDuration(DURATION);
		expandable.startAnimation(animation);
		row.findViewById(arrowViewId).animate().rotation(expand ? 180 : 0).setDuration(DURATION);
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return wrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return wrapped.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		wrapped.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		wrapped.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return wrapped.isEmpty();
	}
}

/*
 * Adapter that delegates every query to a wrapped ListAdapter, except that each row comes back
 * inside a DragItemView, or a CheckableDragItemView when the row is Checkable. Each wrapper is
 * adjusted by the list for its absolute position. The constructor registers a
 * WrapperDataSetObserver, so data changes in the wrapped adapter reach this adapter's observers.
 */
package com.ixmetor.extremevfx.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListAdapter;

class WrapperListAdapter extends BaseAdapter {

	final SortableListView list;

	/**
	 * The wrapped adapter must be non-null, since the constructor registers an observer on it
	 * straight away.
	 */
	private ListAdapter wrapped;

	public WrapperListAdapter(SortableListView list, ListAdapter wrapped) {
		super();
		this.list = list;
		this.wrapped = wrapped;
		this.wrapped.registerDataSetObserver(
			new WrapperDataSetObserver(this));
	}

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
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DragItemView v;

		// Reuse the wrapper view if one is provided
		if (convertView != null) {
			// A recycled wrapper passes its current child to the wrapped adapter as the convert
			// view. The child is swapped only when a different view comes back. In both branches
			// the list is given the header-adjusted position, so with 2 headers, position 3 is
			// adjusted as row 5.
			v = (DragItemView) convertView;
			View oldChild = v.getChildAt(0);
			View newChild = wrapped.getView(position, oldChild, list);
			if (newChild != oldChild) {
				if (oldChild != null) {
					v.removeViewAt(0);
				}
				v.addView(newChild);
			}
		} else {
			View child = wrapped.getView(position, null, list);
			// The Checkable choice is made only when a wrapper is created, and a recycled wrapper
			// keeps its type.
			if (child instanceof Checkable) {
				v = new CheckableDragItemView(list.getContext());
			} else {
				v = new DragItemView(list.getContext());
			}
			v.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
			v.addView(child);
		}
		// Adjust the wrapper view for its list position
		list.adjustItem(
			list.getHeaderViewsCount() + position, v, true);

		return v;
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		return wrapped.isEmpty();
	}
}

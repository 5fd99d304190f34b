/*
 * Forwards change and invalidation events from the wrapped adapter to the wrapping adapter, so the
 * wrapper's own observers are notified.
 */
package com.ixmetor.extremevfx.views;

import android.database.DataSetObserver;

class WrapperDataSetObserver extends DataSetObserver {
	
	final WrapperListAdapter adapter;

	WrapperDataSetObserver(WrapperListAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	@Override
	public void onChanged() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onInvalidated() {
		adapter.notifyDataSetInvalidated();
	}
}

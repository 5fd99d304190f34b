/*
 * Uses the tapped row's position to read the item from the gallery activity's adapter. That item's
 * videoPath is sent as the "videoname" extra, which the player reads back in its onCreate.
 */
package com.ixmetor.extremevfx;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the tapped video in the player.
 */
class GalleryItemClickListener implements AdapterView.OnItemClickListener {
	final AppGalleryActivity activity;
	GalleryItemClickListener(AppGalleryActivity appGalleryActivity) {
		this.activity = appGalleryActivity;
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, VideoPlayerActivity.class);
		intent.putExtra("videoname", activity.adapter.getItem(position).videoPath);
		activity.startActivity(intent);
	}
}

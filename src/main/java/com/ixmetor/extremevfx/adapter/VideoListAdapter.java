/*
 * Each row is inflated once and then reused through convertView. Every call rebinds the thumbnail,
 * its size, the name and the size text from the item at that position, so a reused row keeps no
 * earlier values.
 */
package com.ixmetor.extremevfx.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmetor.extremevfx.AppGalleryActivity;
import com.ixmetor.extremevfx.R;
import com.ixmetor.extremevfx.model.EffectPreview;

/**
 * Rows of the gallery: a video's thumbnail, file name and size.
 */
public class VideoListAdapter extends ArrayAdapter<EffectPreview> {

	private final LayoutInflater inflater;

	public VideoListAdapter(AppGalleryActivity activity) {
		// Resource 0 is passed because getView inflates its own layout, so the base adapter's
		// default view is never built.
		super(activity, 0);
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.video_list_item, parent, false);
		}
		EffectPreview preview = getItem(position);
		ImageView thumbnail = (ImageView) convertView.findViewById(R.id.videoThumb);
		// position holds the icon size picked for the screen density
		thumbnail.setLayoutParams(new LinearLayout.LayoutParams(preview.iconSize, preview.iconSize));
		thumbnail.setImageBitmap(preview.thumbnail);
		((TextView) convertView.findViewById(R.id.videoName)).setText(preview.videoName);
		((TextView) convertView.findViewById(R.id.videoSize)).setText(preview.sizeText);
		return convertView;
	}
}

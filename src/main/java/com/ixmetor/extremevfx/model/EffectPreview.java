package com.ixmetor.extremevfx.model;

import android.graphics.Bitmap;

import com.ixmetor.extremevfx.constants.VideoFormat;

/**
 * Plain data holder with public fields.
 */
public class EffectPreview {
	public String checksum;
	/**
	 * The thumbnail image.
	 */
	public Bitmap thumbnail = null;
	public int position;
	public VideoFormat effect;
	public String videoName;
	public String imageName;
}

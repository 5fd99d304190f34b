/*
 * Plain holder for a video's preview: its name and path, format, a size label, an icon size and a
 * thumbnail that stays null until assigned.
 */
package com.ixmetor.extremevfx.model;

import android.graphics.Bitmap;

import com.ixmetor.extremevfx.constants.VideoFormat;

public class EffectPreview {
	public String sizeText;
	/**
	 * The thumbnail image.
	 */
	public Bitmap thumbnail = null;
	public int iconSize;
	public VideoFormat format;
	public String videoName;
	public String videoPath;
}

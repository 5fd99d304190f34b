package com.ixmetor.extremevfx.model;

import android.graphics.Bitmap;
import android.widget.EditText;

/**
 * A special effect entry.
 */
public class EffectItem {

	/**
	 * The label shown in the special effects list.
	 */
	public String label;
	/**
	 * Holds no value the picker reads; the dialog uses label.
	 */
	public String name;
	public String loopRequired;
	/**
	 * The base name of the effect's video file; replaced by its full path once the list is loaded.
	 */
	public String videoName;
	/**
	 * The base name (not file path!) of the image associated to that effect.
	 */
	public String imageName;
	/**
	 * The checksum the video file is verified against.
	 */
	public String checksum = null;
	/**
	 * 0 waiting, 1 downloading, 2 downloaded.
	 */
	public int downloadState = 0;
	public String type;
	/**
	 * The effect's image, decoded while the list is loaded.
	 */
	public Bitmap thumbnail = null;
	/**
	 * Carries the download percent to the market row's ProgressWatcher.
	 */
	public EditText progressText;
	public float duration;
	public float price;
}

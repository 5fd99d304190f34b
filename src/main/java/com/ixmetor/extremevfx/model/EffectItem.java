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
	public String videoFile;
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
	 * Left at 0 unless set elsewhere.
	 */
	public int index = 0;
	public String path;
	/**
	 * The effect's image, decoded while the list is loaded.
	 */
	public Bitmap thumbnail = null;
	/**
	 * View and render values stored alongside the data.
	 */
	public EditText noteEditor;
	public float opacity;
	public float scale;
}

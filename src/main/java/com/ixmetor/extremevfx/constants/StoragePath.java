package com.ixmetor.extremevfx.constants;

import android.os.Environment;

/**
 * Types of storage locations used internally or in engine
 * 
 *
 */
public enum StoragePath
{
	/**
	 * Paths are built once, when the enum class first loads; a later change of external storage is
	 * not picked up.
	 */
	TEMP(Environment.getExternalStorageDirectory().toString()
			+ "/ExtremeVFX/.data/temp"),
	ENGINE(Environment.getExternalStorageDirectory().toString()
			+ "/ExtremeVFX/.data/engine"),
	SPIMG(Environment.getExternalStorageDirectory().toString()
			+ "/ExtremeVFX/.data" + "/specialEffects/images"),
	SPVDO(Environment.getExternalStorageDirectory().toString()
			+ "/ExtremeVFX/.data" + "/specialEffects/videos"),
	OUTPUT(Environment.getExternalStorageDirectory().toString()
			+ "/ExtremeVFX"),
	/**
	 * Parent of TEMP, ENGINE, SPIMG and SPVDO; OUTPUT is its parent.
	 */
	DATA(Environment.getExternalStorageDirectory().toString()
			+ "/ExtremeVFX/.data");
	
	private String path;

	/**
	 * Initialize
	 * @param mpath
	 */
	private StoragePath(String mpath)
	{
		this.path=mpath;
	}

	/**
	 * Get the storage path
	 * @return {@link String}
	 */
	public String getPath()
	{
		return path;
	}

}

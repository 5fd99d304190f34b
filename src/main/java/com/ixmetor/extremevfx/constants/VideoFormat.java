package com.ixmetor.extremevfx.constants;

/**
 * 
 * Format for output video file
 * 
 * 
 */
public enum VideoFormat
{
	/**
	 * mp4
	 */
	MPEG4,
	/**
	 * 3gp
	 */
	GPP3
}

package com.ixmetor.extremevfx.constants;

/**
 * Used to differentiate markets at some places
 * 
 *
 */
public enum Market {
	
	/**
	 * Declaration order sets ordinal(), so reordering changes any stored ordinals.
	 */
	GOOGLE,
	AMAZON;
}

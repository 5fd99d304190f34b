package com.ixmetor.extremevfx.constants;

/**
 * 
 * Used to identify processing type
 * 
 *
 */
public enum ProcessType
{
	
	/**
	 * Each type carries a fixed code, read back through getCode.
	 */
	VIDEO(13),RECORD(23);
	
	private int code;

	/**
	 * Initialize
	 * @param i
	 */
	private ProcessType(int i)
	{
		code = i;
	}

	/**
	 * Get associated code
	 * @return {@link Integer}
	 */
	public int getCode()
	{
		return code;
	}
}

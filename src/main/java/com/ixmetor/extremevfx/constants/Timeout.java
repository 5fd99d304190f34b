package com.ixmetor.extremevfx.constants;

/**
 * 
 * Connection time out constants
 * 
 *
 */
public enum Timeout
{
	
	/**
	 * Milliseconds: 3 s to connect, 5 s for socket reads.
	 */
	CONNECTION(3000),SOCKET(5000);
	
	private int millis;

	/**
	 * Initialize
	 * @param i
	 */
	private Timeout(int i)
	{
		millis = i;
	}

	/**
	 * Get timeout in milliseconds
	 * @return {@link Integer}
	 */
	public int getMillis()
	{
		return millis;
	}

}

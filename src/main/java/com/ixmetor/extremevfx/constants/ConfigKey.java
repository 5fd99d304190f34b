package com.ixmetor.extremevfx.constants;

/**
 * Fixed values sent with in-app billing requests.
 */
public enum ConfigKey
{
	/**
	 * Developer payload sent, encoded, with a buy request and checked when the result comes back
	 */
	UNIQID("exvfx-effect-purchase"),
	/**
	 * Billing item type of the effects
	 */
	INTEMTYPE("inapp");

	/**
	 * Fixed for each constant; getValue returns exactly the string given above.
	 */
	private String value;

	private ConfigKey(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}

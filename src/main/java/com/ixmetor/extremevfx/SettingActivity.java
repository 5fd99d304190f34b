package com.ixmetor.extremevfx;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: the render quality and the engine update screen.
 */
public class SettingActivity extends PreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity; only the warning is
	 * silenced.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting_activity);
	}
}

/*
 * Maps each backend action to a server script name, which getUrl appends to MainApp's base URL.
 */
package com.ixmetor.extremevfx.constants;

import com.ixmetor.extremevfx.MainApp;

/**
 * 
 * END POINTS For the backend server.
 * 
 *
 */
public enum ServerEndpoint {
	
	ENGINE("exvfxrendererdownload.php"),
	EFFECTLIST("effects_list.php"),
	IMGDN("downloadimage.php"),
	EFFECTDETAIL("effect_detail.php"),
	EFFECTDOWN("downloadVideo.php"),
	FFMPEGUPD("ffmpegupdateupd1.php");

	private String scriptName;

	private ServerEndpoint(String name) {
		scriptName = name;
	}

	public String  getUrl() {
		
		// No separator is inserted, so the base URL must supply any trailing slash; the base is
		// read again on every call.
		return MainApp.getBaseUrl() + scriptName;
	}
}

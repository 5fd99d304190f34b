/*
 * Bridges FFmpeg status events to its MyVideoProcessor: exit codes are stored in exitValue and
 * passed to reportFinished, and shell lines go to parseShellLine, each only while the owner's task
 * list is non-null and non-empty.
 */
package com.ixmetor.extremevfx.processor;

import com.ixmetor.extremevfx.model.Logger;
import com.ixmetor.extremevfx.util.StatusListener;

class ProcessCallback implements StatusListener{
	final MyVideoProcessor owner;
	ProcessCallback(MyVideoProcessor processor) {
		super();
		this.owner = processor;
	}
	@Override
	public void onCode(int exitValue) {
		Logger.log (owner.logTag , "ExitValue : "+ exitValue);
		owner.exitValue = exitValue;
		if(owner.tasks != null &&  owner.tasks.size() > 0){
			owner.reportFinished(exitValue);
		}
	}

	@Override
	public void onMessage(String shellLine) {
		// Every shell line is logged except progress lines containing "custom data".
		if (!shellLine.contains("custom data")) Logger.log(owner.logTag , "ShellLine : "+ shellLine);
		if (owner.tasks != null && owner.tasks.size() > 0)
		{
			owner.parseShellLine(shellLine);
		}
	}

}

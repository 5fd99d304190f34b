package com.ixmetor.extremevfx.ffmpegsupport;

import android.os.Handler;
import android.os.Message;

import com.ixmetor.extremevfx.model.Logger;

/**
 * Called to update UI only when it's active
 * 
 *
 */
class ResultHandler extends Handler
{
	ResultHandler()
	{
	}

	/**
	 * Updates UI with new information about current task
	 */
	@Override
	public void handleMessage(Message message)
	{
		// The no-argument Handler runs on the Looper of the thread where FFmpegCommand's static
		// block ran.
		Logger.log("FFmpegCommand", message.getData()
				.getString("result"));
		FFmpegCommand.notifyDisplay();
	}
}

package com.ixmetor.extremevfx.ffmpegsupport;

import android.content.Context;

import com.ixmetor.extremevfx.constants.StoragePath;
import com.ixmetor.extremevfx.model.Logger;
import com.ixmetor.extremevfx.util.StatusListener;

import java.io.File;
import java.util.List;

/**
 * A bridge between UI and native code
 * 
 *
 */
public class FFmpegController
{
	private static final String tempDir;

	/**
	 * Static, so shared by all instances; the Context of the first construction fixes the
	 * directory.
	 */
	private static File binaryFile;
	
	private StatusListener listener;

	static
	{
		binaryFile = null;
		tempDir = StoragePath.TEMP.getPath();
	}

	public FFmpegController(Context context)
	{
		listener=null;
		if (binaryFile == null)
			binaryFile = new File(context.getDir("libs", Context.MODE_PRIVATE),
					"libRenderer.so");
		try
		{
			// Only Exception is caught here; an UnsatisfiedLinkError is an Error and propagates to
			// the caller.
			System.loadLibrary("Main");
		}
		catch (Exception e)
		{
			Logger.log("FFmpegController", e.toString());
		}
	}

	private native void cancelFFmpegRun();

	private native int ffmpegRun(String ffmpegFile, String args[]);

	/**
	 * Requests cancellation to ongoing job
	 */
	public void cancel()
	{
		cancelFFmpegRun();
	}

	/**
	 * Executes the queued command
	 * @param lst command arguments
	 * @param listener receives messages and the exit code
	 */
	public void execute(List lst, StatusListener listener)
	{
		// Replaced on each run, so native callbacks go to the latest listener.
		this.listener=listener;
		String inputOptions[] = new String[lst.size()];
		for (int i = 0; i < lst.size(); i++)
			inputOptions[i] = (String) lst.get(i);

		// The returned code is not used here; the result arrives through gotExitRequest.
		ffmpegRun(binaryFile.getAbsolutePath(), inputOptions);
	}

	/**
	 * Get the temporary storage path
	 * @return {@link String}
	 */
	public String getTemp()
	{
		return tempDir;
	}

	/**
	 * Called by the native code on process finish
	 * @param i exit status code
	 */
	public void gotExitRequest(int i)
	{
		// Callbacks that arrive before the first execute are dropped.
		if(listener!=null)
			listener.onCode(i);
	}
	
	/**
	 * Called by native code to provide updates on status
	 * @param msg
	 */
	public void gotMsgFromNative(String msg)
	{
		if(listener!=null)
			listener.onMessage(msg);
	}
}

/*
 * Builds one ffmpeg command per enqueueConversion call from MainApp's current media and effect
 * builders, queues it as an FfmpegJob, and starts the MyVideoProcessor service if it is not marked
 * running. All state is static and shared: the first enqueue, or the first after reset, runs
 * initialize to create the controller and the job lists. markFirstJobDone moves the head job to
 * finishedJobs, and cancelAll flags pending jobs and stops the running native job. Results sent
 * back through ResultHandler are logged, then passed to notifyDisplay, which refreshes the
 * registered ProgressDisplayActivity.
 */
package com.ixmetor.extremevfx.ffmpegsupport;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.ixmetor.extremevfx.MainApp;
import com.ixmetor.extremevfx.ProgressDisplayActivity;
import com.ixmetor.extremevfx.R;
import com.ixmetor.extremevfx.model.FfmpegJob;
import com.ixmetor.extremevfx.model.Logger;
import com.ixmetor.extremevfx.processor.MyVideoProcessor;

import java.util.ArrayList;

/**
 * It is responsable from converting effects to ffmpeg filter complex command
 * It makes a call to native code through FFmpegController
 * 
 */
public class FFmpegCommand
{
	private static ProgressDisplayActivity displayActivity;

	private static FFmpegController controller;

	/**
	 * Untyped lists holding FfmpegJob objects; index 0 of pendingJobs is the job handled next, as
	 * markFirstJobDone assumes.
	 */
	private static ArrayList pendingJobs;

	private static ArrayList finishedJobs;

	/**
	 * Set from outside through setServiceRunning; while true, an enqueue only adds the job and
	 * does not start the service again.
	 */
	private static boolean serviceRunning;

	private static boolean highQuality;

	private static Handler resultHandler;

	static
	{
		displayActivity = null;
		controller = null;
		pendingJobs = null;
		finishedJobs = null;
		serviceRunning = false;
		highQuality = false;
		// Handler's no-argument constructor binds to the Looper of the thread that loads this
		// class, so that thread must have one.
		resultHandler = new ResultHandler();
	}

	public FFmpegCommand()
	{
		
	}
	
	/**
	 * Expects initialize to have run, since pendingJobs is cleared directly; finishedJobs is kept,
	 * and the next enqueue builds a new controller and pending list.
	 */
	public static void reset()
	{
		controller=null;
		pendingJobs.clear();
		pendingJobs=null;
	}
	
	public static void setDisplayActivity(ProgressDisplayActivity progRef)
	{
		displayActivity = progRef;
	}

	public static void setServiceRunning(boolean flag)
	{
		serviceRunning = flag;
	}

	/**
	 * Moves first pending job to the finished list
	 */
	public static void markFirstJobDone()
	{
		if (finishedJobs == null)
			finishedJobs = new ArrayList();
		// Requires at least one pending job, because get(0) throws on an empty list.
		finishedJobs.add(pendingJobs.get(0));
		pendingJobs.remove(0);
	}

	/**
	 * Cancel execution
	 * @param cancelPending {@code true} to mark all pending jobs as cancelled
	 */
	public static void cancelAll(boolean cancelPending)
	{
		if ((cancelPending) && (pendingJobs != null))
		{
			// Only flags the jobs; they stay in the pending list.
			for (int i = pendingJobs.size() - 1; i >= 0; i--)
				// mark as cancelled
				((FfmpegJob) pendingJobs.get(i)).finishCode = 9;

		}
		// Stops the job running now, whether or not pending jobs were flagged.
		if (controller != null)
			controller.cancel();
	}

	/**
	 * Releases the progress display activity reference
	 */
	public static void clearDisplayActivity()
	{
		displayActivity = null;
	}

	public static FFmpegController getController()
	{
		return controller;
	}

	public static ArrayList getPendingJobs()
	{
		return pendingJobs;
	}

	public static ArrayList getFinishedJobs()
	{
		return finishedJobs;
	}

	/**
	 * Opens the progress display activity if there are any jobs
	 */
	public static void openProgressDisplay()
	{
		if ((pendingJobs != null) || (finishedJobs != null))
		{
			Intent progIntent = new Intent(MainApp.getAppContext(),
					ProgressDisplayActivity.class);
			// Needed because the activity is started from the application context rather than from
			// an Activity.
			progIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MainApp.getAppContext().startActivity(progIntent);
		}
	}

	/**
	 * Builds ffmpeg command for current session and submits for processing
	 *
	 */
	public static void enqueueConversion()
	{
		// Any exception while building is only logged; the job is added to pendingJobs last, so a
		// failed build queues nothing.
		try
		{
			if (controller == null)
				initialize();
			float duration = MainApp.mediaProcess.getDuration();
			FfmpegJob job = new FfmpegJob();
			job.command = new ArrayList();
			String output = MainApp.buildOutputPath(MainApp.mediaProcess
					.getName());
			job.command.add("ffmpeg");

			// Input file
			job.command.add("-i");
			job.command.add(MainApp.mediaProcess.getSourcePath());

			job.command.add("-filter_complex");
			String filterStringFinal = "";
			String audioMixFinal = "";
			int filterIndex = 0;
			
			// Chains builders through numbered labels. With two builders the video part is
			// "V0[0:v]O0[v0]; V1[v0]O1[v1]", and each builder's output feeds the next.
			for(int fIndex=0;fIndex<MainApp.effectBuilders.size();fIndex++)
			{
				// filterIndex always equals fIndex, so this branch runs only for the first
				// builder, which reads input 0 directly.
				if(filterIndex==0)
				{
					MainApp.effectBuilders
							.get(fIndex).buildGraph();
					
					// With passthrough, no [0:a] input label is inserted between the audio result
					// and the mix result.
					if(MainApp.effectBuilders
							.get(fIndex).audioPassthrough)
					{
						audioMixFinal+=MainApp.effectBuilders
								.get(fIndex).getAudioResult()+
								MainApp.effectBuilders
										.get(fIndex).getAudioMixResult()+
										"[a"+filterIndex+"]";
					}
					else
					{
						audioMixFinal+=MainApp.effectBuilders
								.get(fIndex).getAudioResult()+
								"["+filterIndex+":a]"+
								MainApp.effectBuilders
										.get(fIndex).getAudioMixResult()+
										"[a"+filterIndex+"]";
					}
										
					
					filterStringFinal += MainApp.effectBuilders
							.get(fIndex).getVideoResult()
							+ "["+filterIndex+":v]"
							+ MainApp.effectBuilders
									.get(fIndex).getOverlayResult()
							+ "[v"+filterIndex+"]";
					
				}
				else
				{
					// Every builder after the first gets forceMix before buildGraph; the first
					// builder is built without it.
					MainApp.effectBuilders
							.get(fIndex).forceMix();
					MainApp.effectBuilders
							.get(fIndex).buildGraph();
					audioMixFinal+="; "+MainApp.effectBuilders
							.get(fIndex).getAudioResult()+
							"[a"+(filterIndex-1)+"]"+
							MainApp.effectBuilders
									.get(fIndex).getAudioMixResult()+
									"[a"+filterIndex+"]";
					filterStringFinal += "; "
							+ MainApp.effectBuilders
									.get(fIndex).getVideoResult()
							+ "[v"+(filterIndex-1)+"]"
							+ MainApp.effectBuilders
									.get(fIndex).getOverlayResult()
							+ "[v"+filterIndex+"]";
				}
				
				filterIndex++;
			}
			// Renames the last label to [v] and [a] for -map. This assumes at least one builder,
			// since filterIndex - 1 must name a label that was produced.
			filterStringFinal += "; [v" + (filterIndex - 1) + "] null [v]";
			audioMixFinal+="; [a"+(filterIndex-1)+"] anull [a]";
			// Both chains become one -filter_complex argument, joined with "; ".
			filterStringFinal=filterStringFinal+"; "+audioMixFinal;
			job.command.add(filterStringFinal);

			// Map output parameters
			job.command.add("-map");
			// Only the final [v] and [a] labels are mapped, so they are the output's streams.
			job.command.add("[v]");
			job.command.add("-map");
			job.command.add("[a]");

			job.command.add("-vcodec");
		
			
			if (MainApp.mediaProcess.getFormat().equals("3gp"))
			{
				job.command.add("h263");
				job.command.add("-acodec");
				job.command.add("aac");
				job.command.add("-ac");
				job.command.add("1");
				job.command.add("-b:a");
				// -1 means no rate was set. A rate of 24 gives "24k", while 64 or -1 gives "32k",
				// so 3gp audio never goes above 32k.
				if((MainApp.mediaProcess.getAudioRate()<33) && (MainApp.mediaProcess.getAudioRate()!=-1))
				{
					job.command.add(MainApp.mediaProcess.getAudioRate()+"k");
				}
				else
				{
					job.command.add("32k");
				}
				job.command.add("-ar");
				job.command.add("8000");
				job.command.add("-r");
				// A rate of 29.97 gives "29.97"; -1 falls back to 25 fps.
				if (MainApp.mediaProcess.getFrameRate() > -1.0f)
					job.command
							.add((new StringBuilder())
									.append(MainApp.mediaProcess.getFrameRate())
									.append("").toString());
				else
					job.command.add("25");
			}
			else
			{
				job.command.add("mpeg4");
				// The video bitrate option is added only when a rate was set; otherwise ffmpeg
				// uses its default.
				if (MainApp.mediaProcess.getVideoRate() > -1)
				{
					job.command.add("-b:v");
					job.command.add((new StringBuilder()).append(MainApp.mediaProcess.getVideoRate())
							.append("k").toString());
				}
					
				job.command.add("-b:a");
				// Same rule as 3gp with a 128k cap: 96 gives "96k", and 192 or -1 gives "128k".
				if((MainApp.mediaProcess.getAudioRate()<129) && (MainApp.mediaProcess.getAudioRate()!=-1))
				{
					job.command.add(MainApp.mediaProcess.getAudioRate()+"k");
				}
				else
				{
					job.command.add("128k");
				}
				job.command.add("-ar");
				job.command.add("44100");
			}

			// Uses the preference read in initialize; that value stays fixed until initialize runs
			// again after reset.
			if (FFmpegCommand.highQuality)
			{
				job.command.add("-qscale");
				job.command.add("1");
			}

				// Allows encoders that ffmpeg marks as experimental.
				job.command.add("-strict");
				job.command.add("-2");

			// The same path is the final ffmpeg argument and the job's outputPath, so the recorded
			// path is the file that gets written.
			if (MainApp.mediaProcess.getFormat().equals("3gp"))
			{
				job.command
						.add((new StringBuilder())
								.append(output)
								.append(".3gp")
								.toString());
				job.outputPath = (new StringBuilder())
						.append(output)
						.append(".3gp")
						.toString();
			}
			else
			{
				job.command
						.add((new StringBuilder())
								.append(output)
								.append(".mp4")
								.toString());
				job.outputPath = (new StringBuilder())
						.append(output)
						.append(".mp4")
						.toString();
			}
			job.progressText = new EditText(MainApp.getAppContext());
			job.progressText.setText("0");
			job.titleText = MainApp.getAppContext().getResources()
					.getString(R.string.app_name);
			job.contentText = (new StringBuilder()).append(
						MainApp.mediaProcess.getName())
						.append(MainApp.getAppContext().getResources()
								.getString(R.string.videoOutout))
						.toString();
			job.resultText = MainApp.getAppContext()
					.getResources().getString(R.string.taskComplete);
			job.waitingText = MainApp.getAppContext().getResources()
					.getString(R.string.waiting);
			job.inProgress = false;
			job.finished = false;
			job.duration = duration;
			// Reached only after every step above succeeded.
			pendingJobs.add(job);
			startProcessingService();
		}
		catch (Exception e)
		{
			Logger.log("FFmpegCommand", e.toString());
		}
	}

	/**
	 * Reads the quality preference, creates the controller and the job lists
	 */
	private static void initialize()
	{
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(MainApp.getAppContext());
		// High quality is on only when the stored string is exactly "1"; a missing value defaults
		// to "0".
		highQuality = pref.getString(
				MainApp.getAppContext().getResources()
						.getString(R.string.qualityKey), "0")
				.equals("1");
		controller = new FFmpegController(MainApp.getAppContext());
		pendingJobs = new ArrayList();
		// An existing finished list is kept, so earlier results stay listed after reset.
		if (finishedJobs == null)
			finishedJobs = new ArrayList();
	}

	/**
	 * Spanws or wakes service to carry on processing
	 */
	private static void startProcessingService()
	{
		if (!serviceRunning)
		{
			Intent i = new Intent(MainApp.getAppContext(),
					MyVideoProcessor.class);
			// The Messenger lets the service send results back to resultHandler on its Looper
			// thread.
			i.putExtra("handler", new Messenger(resultHandler));
			MainApp.getAppContext().startService(i);
		}
		// Runs even when the service is already running, so every enqueue brings the progress
		// screen up.
		openProgressDisplay();
	}

	static void notifyDisplay()
	{
		// Does nothing while no progress activity is registered, so results that arrive with no
		// screen open are only logged.
		if (displayActivity != null)
			displayActivity.refreshProgress();
	}


}

/*
 * Runs queued FFmpeg jobs one after another as a foreground service, with a custom notification
 * that shows the head job's title, the start time and a progress bar. onHandleIntent gets the job
 * list from FFmpegCommand and works on entry 0 while the list is not empty. For each job it
 * refreshes the notification and sends an "Update TextView" message through the caller's
 * Messenger. It then either reports the job's preset finishCode or runs the job's command with a
 * ProcessCallback, and then calls markFirstJobDone. The callback passes shell output to
 * parseShellLine, which turns it into a percentage, and passes the exit code to reportFinished.
 * The tasks, exitValue, percent and duration fields are shared between the service thread and that
 * callback.
 */
package com.ixmetor.extremevfx.processor;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.ixmetor.extremevfx.ProgressDisplayActivity;
import com.ixmetor.extremevfx.R;
import com.ixmetor.extremevfx.VideoPlayerActivity;
import com.ixmetor.extremevfx.ffmpegsupport.FFmpegCommand;
import com.ixmetor.extremevfx.ffmpegsupport.FFmpegController;
import com.ixmetor.extremevfx.model.FfmpegJob;
import com.ixmetor.extremevfx.model.Logger;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyVideoProcessor extends IntentService {
	private int hour;
	String logTag = "MyVideoProcessor";
	private Time time = new Time();
	private  String timeText;
	ArrayList<FfmpegJob> tasks ;
	/**
	 * Set to -1 just before a command runs and overwritten by ProcessCallback.onCode, so a
	 * negative value means the current job has not exited yet.
	 */
	int exitValue;
	private Messenger messenger;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private RemoteViews notificationView;
	/**
	 * The last percentage shown, so the notification is only re-posted when the rounded value
	 * changes.
	 */
	private int percent = 0;
	/**
	 * Divisor that turns a progress line's "time" into a fraction of the job, and never 0 once set
	 * by parseShellLine.
	 */
	private float duration = 0;
	private FFmpegController ffmpegController ;
	
	public MyVideoProcessor() {
		super("ExtremeVFXProcessing");
	}

	/**
	 * Marks the head job finished and resets the ongoing notification to an indeterminate bar at
	 * 0%. Exit code 0 posts a tap-to-play result notification, and any other code marks the job
	 * failed, deletes its output and posts an error or cancelled notice. An exception anywhere is
	 * only logged, which also skips the final "Update TextView" message.
	 */
	void reportFinished(int exitCode) {
		try {
			tasks.get(0).inProgress = false ;
			tasks.get(0).finished = true ;
			//update the notification
			percent = 0;
			notificationView.setProgressBar(R.id.renderProgress, 0, 0, true);
			notificationView.setTextViewText(R.id.percentText, "0%");
			notificationManager.notify(1, notificationBuilder.getNotification());
			Logger.log(logTag, exitCode + " Main");
			NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this);
			if(exitCode == 0) {
				int icon = R.drawable.app_icon;
				Intent playerIntent = new Intent(this, VideoPlayerActivity.class);
				try {
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					// A failed media-scan broadcast is only logged, so the success notification is
					// still posted.
					mediaScanIntent.setData(Uri.fromFile(new File(tasks.get(0).outputPath))); 
					sendBroadcast(mediaScanIntent);
				}
				catch(Exception e2) {
					Logger.log(logTag, e2.toString());
				}
				playerIntent.putExtra("videoname", tasks.get(0).outputPath);
				// Using the current time as the request code gives each finished job its own
				// PendingIntent instead of reusing an earlier one with a different "videoname".
				PendingIntent playerPendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), playerIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);
				tasks.get(0).progressText.setText("100");
				notBuilder.setAutoCancel(true) ;
				notBuilder.setContentTitle(tasks.get(0).resultText); 
				notBuilder.setContentText(tasks.get(0).titleText);
				notBuilder.setContentIntent(playerPendingIntent);
				notBuilder.setSmallIcon(icon);
				notBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
				// The tag is the output path and the id is time based, so successive results
				// appear as separate notifications rather than replacing each other.
				notificationManager.notify(tasks.get(0).outputPath, (int)System.currentTimeMillis(), notBuilder.getNotification());
				tasks.get(0).lastText = tasks.get(0).resultText;
			}
			else {
				tasks.get(0).failed = true ;
				tasks.get(0).progressText.setText("100");
				File target = new File(tasks.get(0).outputPath);
				// A failed or cancelled job leaves no partial output file behind.
				if (target.exists()) target.delete();
				// Code 9 is shown as cancelled by the user, and every other nonzero code as a
				// generic error.
				if (exitCode == 9) tasks.get(0).lastText = getResources().getString(R.string.cancelledByUser);
				else tasks.get(0).lastText = getResources().getString(R.string.anErrorOccurred);
				notBuilder.setAutoCancel(true) ;
				notBuilder.setContentTitle(tasks.get(0).lastText); 
				notBuilder.setContentText(tasks.get(0).titleText);
				notBuilder.setSmallIcon(R.drawable.app_icon);
				notBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
				// Failure notices use id 0 under the output-path tag, so a later failure for the
				// same path replaces the earlier notice.
				notificationManager.notify(tasks.get(0).outputPath, 0, notBuilder.getNotification());
			}
			Message pMsg = Message.obtain();
			Bundle pBundle = new Bundle();
			pBundle.putString("result", "Update TextView");
			pMsg.setData(pBundle);
			messenger.send(pMsg);
		}
		catch(Exception ex) {
			Logger.log(logTag, ex.toString());
		}
	};

	/**
	 * Picks the duration first. With no tasks it is 1, and a job duration above 0 is used
	 * directly. Otherwise a JSON line with both markers supplies inputDuration / 1,000,000,
	 * falling back to 1 when that value is 0 or less or cannot be parsed. When none of these cases
	 * match, duration keeps its previous value. Progress lines then give time / duration * 100,
	 * rounded: inputDuration 20,000,000 gives 20, and a time of 5 gives 25.
	 */
	void parseShellLine(String line)
	{
		if(tasks==null) {
			duration = 1;
		}
		else {
			if(tasks.get(0).duration > 0) duration = tasks.get(0).duration;
			else if (line.contains("exampleVendor") && line.contains("customInputDuration"))
			{
				try {
					JSONObject info = new JSONObject(line);
					duration = info.getDouble("inputDuration") > 0? (float) (info.getDouble("inputDuration") / 1000000) : 1;	
				} catch (JSONException e) {
					duration = 1;
				}
			}
		}

		if (line.contains("exampleVendor") && line.contains("custom data")){
			try {
				JSONObject info = new JSONObject(line);
				float time = (float) info.getDouble("time");
				// Progress is only applied while the job has not reported an exit code, so late
				// output cannot overwrite the reset done in reportFinished. Malformed progress
				// lines are ignored.
				if (exitValue < 0) updateProgress(Math.round(time/duration * 100));
				
			} catch (JSONException e) {
			}
		}
	}
	/**
	 * Updates the job's progressText and the notification bar only when the percentage differs
	 * from the last one. A NullPointerException from these objects is logged, and the job keeps
	 * running.
	 */
	private void updateProgress(int currentProgress) {
		if (currentProgress != percent)
		{
			percent = currentProgress;
			try{
				tasks.get(0).progressText.setText(String.valueOf(currentProgress));
				notificationView.setProgressBar(R.id.renderProgress, 100, currentProgress, false);
				notificationView.setTextViewText(R.id.percentText, String.valueOf(currentProgress) + "%");
				notificationManager.notify(1, notificationBuilder.getNotification());
			}
			
			catch(NullPointerException ex)
			{
				Logger.log(logTag, ex.toString() + " Temp");
			}
		}
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// Every in-progress update reuses notification id 1, the same id passed to
		// startForeground, so it edits the foreground notification in place.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setContentTitle("Extreme Vfx").setContentText("Task Running.").setSmallIcon(R.drawable.app_icon).setTicker("Extreme Vfx, Rendering").setOngoing(true);
		Intent notificationIntent = new Intent(this,ProgressDisplayActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notificationView = new RemoteViews(getPackageName(), R.layout.notification_view);
		
		// Formats the time on a 12-hour clock: hour 0 becomes 12 AM, 12 becomes 12 PM, and 13 with
		// minute 5 becomes "1:05 PM".
		time.setToNow();
		hour = time.hour ;
		if(hour >= 12)
		{
			hour -= 12;
			hour = hour == 0? 12:hour;
			timeText = String.valueOf(hour) + ":" + String.format("%02d", time.minute) + " PM";}
		else {hour = hour == 0? 12: hour;
		timeText = String.valueOf(hour) + ":" + String.format("%02d", time.minute) + " AM";}
		notificationView.setTextViewText(R.id.timeText , timeText);
		notificationView.setTextViewText(R.id.contentText, "Extreme Vfx");
		notificationView.setProgressBar(R.id.renderProgress, 0, 0, true);
		notificationView.setTextViewText(R.id.titleText, "Task Running.");
		notificationView.setTextViewText(R.id.percentText, "0%");
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setContent(notificationView);
		startForeground (1 , notificationBuilder.getNotification());
		Logger.log(logTag, "Service Statrt");
		FFmpegCommand.setServiceRunning(true);
		// The intent must carry a Messenger under "handler", which is used for every "Update
		// TextView" message this service sends.
		Bundle bundle = intent.getExtras();
		messenger = (Messenger) bundle.get("handler");
		tasks = FFmpegCommand.getPendingJobs(); 
		try
		{
			Message msg = null;
			// Each pass works only on tasks.get(0) and restamps the notification time for that
			// job.
			while (tasks.size()>= 1){

				time.setToNow();
				hour = time.hour;
				if(hour >= 12)
				{
					hour -= 12;
					hour = hour == 0? 12 : hour;
					timeText = String.valueOf(hour) + ":" + String.format("%02d", time.minute) + " PM";}
				else {
					hour = hour == 0? 12 : hour;
					timeText = String.valueOf(hour) + ":" + String.format("%02d", time.minute) + " AM";}
				notificationView.setTextViewText(R.id.timeText , timeText);
				notificationView.setTextViewText(R.id.contentText, tasks.get(0).contentText);
				notificationView.setProgressBar(R.id.renderProgress, 0, 0, true);
				notificationView.setTextViewText(R.id.titleText, tasks.get(0).titleText);
				notificationView.setTextViewText(R.id.percentText, "0%");
				notificationManager.notify(1, notificationBuilder.getNotification());
				// While a job runs, its lastText shows its contentText.
				tasks.get(0).lastText = tasks.get(0).contentText;
				msg = Message.obtain();
				Bundle b = new Bundle();
				b.putString("result", "Update TextView");
				msg.setData(b);
				messenger.send(msg);
				ffmpegController = FFmpegCommand.getController();
				// A job that already has a nonzero finishCode is reported with that code and its
				// command is not executed.
				if(tasks.get(0).finishCode != 0)
					reportFinished(tasks.get(0).finishCode);
				else {
					notificationView.setTextViewText(R.id.titleText, tasks.get(0).titleText);
					notificationManager.notify(1, notificationBuilder.getNotification());
					// Reset before execute so that parseShellLine accepts progress lines for this
					// job.
					exitValue = -1;
					tasks.get(0).inProgress = true ;
					ffmpegController.execute(tasks.get(0).command, new ProcessCallback(this));
				}
				// Called for every job, whether or not it was executed.
				FFmpegCommand.markFirstJobDone();
			}
		}
		catch (Exception e2)
		{Logger.log(logTag, e2.toString());}
		// Reached after the loop ends or after any exception inside it. The service flag is
		// cleared, a last update is sent, FFmpegCommand is reset and the foreground notification
		// is removed.
		Logger.log(logTag, "Service End");
		FFmpegCommand.setServiceRunning(false);
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		b.putString("result", "Update TextView");
		msg.setData(b);
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			Logger.log(logTag, e.toString());
		}
		FFmpegCommand.reset();
		stopForeground(true);
	}
}

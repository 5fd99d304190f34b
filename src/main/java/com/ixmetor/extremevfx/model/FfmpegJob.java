package com.ixmetor.extremevfx.model;

import android.widget.EditText;

import java.util.ArrayList;

/**
 * One render job: the ffmpeg arguments, the output file and the texts and progress shown for it.
 */
public class FfmpegJob {
	public ArrayList command;
	public String outputPath;
	/**
	 * Holds the percent done as text; watchers move progress bars from it.
	 */
	public EditText progressText;
	public String titleText;
	public String contentText;
	public String resultText;
	public String waitingText;
	/**
	 * The text shown for the job now: its content while it runs, then its result.
	 */
	public String lastText;
	public boolean inProgress;
	public boolean finished;
	public boolean failed;
	/**
	 * Non-zero marks the job as ended before it runs; 9 means cancelled.
	 */
	public int finishCode;
	public float duration;
}

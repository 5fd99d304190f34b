/*
 * Builds the text pieces of an FFmpeg filter graph that lays an effect clip over a main video and
 * mixes or passes through the effect's audio. The caller sets the public fields (overlay corners,
 * media info, effect clip, flags, trim start), may call forceMix, then calls buildGraph and reads
 * the four getters and audioPassthrough. buildGraph picks one of three layouts: the effect
 * repeated by concat to cover the clip, a single effect copy, or an effect that starts at a trim
 * point by splitting the main video in two. Every pad label is prefixed with sessionId so labels
 * from different builders in one graph do not clash.
 */
package com.ixmetor.extremevfx.helper;

import android.graphics.Point;

import com.ixmetor.extremevfx.model.EffectItem;

public class EffectBuilder
{
	/**
	 * Encapsulates all of the detail needed to vary a filter graph based on UI input parameters
	 */
	
	public Point overlayPosition, overlayEnd;
	/**
	 * Main video info: duration, audio stream index (above -1 means it has audio) and the sar and
	 * dar strings, which may be empty.
	 */
	public MediaProcess mInfo;
	/**
	 * Set true by buildGraph when the main video has no audio and mixing is not forced, so the
	 * output audio comes only from the effect.
	 */
	public boolean audioPassthrough = false;
	public EffectItem movieInfo;
	/**
	 * loopEnabled selects the repeat layout; hflipEnabled inserts hflip before scale on every
	 * effect source.
	 */
	public boolean loopEnabled, hflipEnabled;
	private int scaledWidth;
	private int scaledHeight;
	/**
	 * Number of effect copies concatenated in the looped layout.
	 */
	private int splitCount;
	public String effectLabel = "";
	/**
	 * Offset in the main video, in milliseconds, where the effect starts; read only when looping
	 * is off.
	 */
	public long trimStartMs;
	private String audioFilterChain = "";
	private String videoConcatChain = "";
	private String audioConcatChain = "";
	private String videoFilterChain = "";
	private String overlayFilterChain = "";
	private String audioMixFilterChain = "";
	private String videoOverlayChain = "";
	private String audioTrimChain = "";
	private String sessionId = "";
	/**
	 * Makes buildGraph use amix even when the main video reports no audio stream.
	 */
	private boolean mixForced = false;
	
	private String videoResult = "";
	private String overlayResult = "";
	private String audioResult = "";
	private String audioMixResult = "";
	
	public EffectBuilder()
	{
		// create string from time input to create unique id for filters for processing
		this.sessionId = new StringBuilder(String.valueOf(System.currentTimeMillis())).toString();
	}
	
	/**
	 * Only takes effect if called before buildGraph.
	 */
	public void forceMix()
	{
		this.mixForced = true;
	}
	
	public String getVideoResult()
	{
		return videoResult;
	}
	
	/**
	 * In the looped and single layouts this piece names only the effect pad before overlay, so the
	 * main video pad must come before it in the full graph.
	 */
	public String getOverlayResult()
	{
		return overlayResult;
	}
	
	public String getAudioResult()
	{
		return audioResult;
	}
	
	public String getAudioMixResult()
	{
		return audioMixResult;
	}
	
	/**
	 * builds complete filter graph based on input params from an instance of this object
	 */
	public void buildGraph()
	{
		// the effect is scaled to fill the area from the overlay position to the overlay end
		scaledWidth = overlayEnd.x - overlayPosition.x;
		// The effect fills the box between the two corners, e.g. position (10,20) and end
		// (330,260) give 320x240.
		scaledHeight = overlayEnd.y - overlayPosition.y;
		
		if (this.loopEnabled)
		{
			// number of effect copies needed to cover the whole clip
			splitCount = (int) Math.ceil(mInfo.getDuration() / movieInfo.duration);
			
			if (splitCount > 1)
			{
				// The effect audio is read once and split; asplit gives two outputs by default, so
				// the count is written only above 2.
				audioFilterChain += "amovie=" + movieInfo.videoName + ", asplit" + ((splitCount > 2) ? "=" + splitCount + " " : " ");
				
				// Each pass opens the effect video again with its own movie source and adds label
				// i to both concat input lists, keeping copies in order.
				for (int i = 1; i <= splitCount; i++)
				{
					// The first entry has no leading space; the rest are separated by one.
					if (i == 1)
					{
						videoFilterChain += "movie=" + movieInfo.videoName + ((this.hflipEnabled) ? ", hflip, " : ", ") + "scale=" + scaledWidth + ":" + scaledHeight + " [" + sessionId + "effectsplit" + i + "];";
					}
					else
					{
						videoFilterChain += " movie=" + movieInfo.videoName + ((this.hflipEnabled) ? ", hflip, " : ", ") + "scale=" + scaledWidth + ":" + scaledHeight + " [" + sessionId + "effectsplit" + i + "];";
					}
					
					audioFilterChain += "[" + sessionId + "effectasplit" + i + "]";
					
					videoConcatChain += " [" + sessionId + "effectsplit" + i + "]";
					audioConcatChain += " [" + sessionId + "effectasplit" + i + "]";
				}
				
				audioFilterChain += ";";
				// concat joins the copies end to end into single effect video and audio streams.
				videoConcatChain += " concat=n=" + splitCount + ":v=1:a=0 [" + sessionId + "effectoverv]; ";
				audioConcatChain += " concat=n=" + splitCount + ":v=0:a=1 [" + sessionId + "effectovera]; ";
				
				// repeatlast=1 keeps the last effect frame on screen after the effect stream ends.
				overlayFilterChain += "[" + sessionId + "effectoverv] overlay=x=" + overlayPosition.x + ":y=" + overlayPosition.y + ":repeatlast=1 ";
				
				if ((mInfo.getAudioStream() > -1) || mixForced)
				{
					// amix takes the main audio and the effect audio; duration=first ends the mix
					// with the first input.
					this.audioMixFilterChain += " [" + sessionId + "effectovera] amix=inputs=2:duration=first:dropout_transition=2 ";
				}
				else
				{
					// anull passes the effect audio through unchanged in place of mixing.
					this.audioMixFilterChain += "[" + sessionId + "effectovera] anull ";
					this.audioPassthrough = true;
				}
				// videoResult and audioResult define the effect sources; overlayResult and
				// audioMixResult consume their labels.
				videoResult = videoFilterChain + videoConcatChain;
				overlayResult = overlayFilterChain;
				audioResult = audioFilterChain + audioConcatChain;
				audioMixResult = audioMixFilterChain;
			}
			else if (splitCount == 1)
			{
				// With one copy the effect is labelled directly as the overlay input and no concat
				// is built.
				this.videoFilterChain += "movie=" + movieInfo.videoName + ((this.hflipEnabled) ? ", hflip, " : ", ") + "scale=" + scaledWidth + ":" + scaledHeight + " [" + sessionId + "effectoverv];";
				this.audioFilterChain += "amovie=" + movieInfo.videoName + ", anull [" + sessionId + "effectovera];";
				// Set to a space so the result strings still join the same way as in the looped
				// layout.
				this.videoConcatChain = " ";
				this.audioConcatChain = " ";
				this.overlayFilterChain += "[" + sessionId + "effectoverv] overlay=" + overlayPosition.x + ":" + overlayPosition.y + " ";
				
				if ((mInfo.getAudioStream() > -1) || mixForced)
				{
					audioMixFilterChain += " [" + sessionId + "effectovera] amix=inputs=2:duration=first:dropout_transition=2 ";
				}
				else
				{
					audioMixFilterChain += "[" + sessionId + "effectovera] anull ";
					audioPassthrough = true;
				}
				
				videoResult = videoFilterChain + videoConcatChain;
				overlayResult = overlayFilterChain;
				audioResult = audioFilterChain + audioConcatChain;
				audioMixResult = audioMixFilterChain;
			}
		}
		else
		{
			// Graph for loop disabled, with an optional trim start
			float trimStart = (float) trimStartMs / 1000;
			// A zero or negative trim start falls through to the plain overlay from the start.
			if (trimStart > 0) // can trim
			{
				// first we split the video at the trim point
				videoOverlayChain += " split [" + sessionId + "effectspli1][" + sessionId + "effectsplit2]; ";
				videoOverlayChain += "[" + sessionId + "effectspli1] trim=0:" + trimStart + ", setpts=PTS-STARTPTS [" + sessionId + "effecttr1]; ";
				videoOverlayChain += "[" + sessionId + "effectsplit2] trim=" + trimStart + ":" + mInfo.getDuration() + ", setpts=PTS-STARTPTS [" + sessionId + "effecttrim2]; ";
				// The effect is opened once here, not repeated.
				videoOverlayChain += "movie=" + movieInfo.videoName + ((this.hflipEnabled) ? ", hflip, " : ", ") + "scale=" + scaledWidth + ":" + scaledHeight + " [" + sessionId + "effectover]; ";
				audioFilterChain += "amovie=" + movieInfo.videoName + " [" + sessionId + "effectaudio]; ";
				
				// Check if aspect ratios are known and Video contains Audio stream
				if ((((!mInfo.getSar().equals("") && !mInfo.getDar().equals("")) && mInfo.getAudioStream() > -1) || (mixForced && (!mInfo.getSar().equals("") && !mInfo.getDar().equals("")))))
				{
					// Both halves get the same sar and dar so concat accepts them as matching
					// inputs.
					videoOverlayChain += "[" + sessionId + "effecttrim2][" + sessionId + "effectover] overlay=" + overlayPosition.x + ":" + overlayPosition.y + ", setsar=" + mInfo.getSar() + ", setdar=" + mInfo.getDar() + " [" + sessionId + "effectv1]; ";
					videoOverlayChain += "[" + sessionId + "effecttr1] setsar=" + mInfo.getSar() + ", setdar=" + mInfo.getDar() + " [" + sessionId + "effecttrim1]; ";
					audioTrimChain += " asplit [" + sessionId + "effectasplit1][" + sessionId + "effectasplit2]; ";
					audioTrimChain += "[" + sessionId + "effectasplit1] atrim=0:" + trimStart + ", asetpts=PTS-STARTPTS [" + sessionId + "effectatrim1]; ";
					audioTrimChain += "[" + sessionId + "effectasplit2] atrim=" + trimStart + ":" + mInfo.getDuration() + ", asetpts=PTS-STARTPTS [" + sessionId + "effectatrim2]; ";
					// The main audio is cut at the same point, and the effect audio is mixed only
					// into the second part before the parts are rejoined.
					audioTrimChain += "[" + sessionId + "effectatrim2] [" + sessionId + "effectaudio] amix=inputs=2:duration=first:dropout_transition=2 [" + sessionId + "effecta1]; ";
					videoConcatChain += "[" + sessionId + "effecttrim1] [" + sessionId + "effectv1] concat=n=2:v=1:a=0 [" + sessionId + "effectv]; ";
					audioConcatChain += "[" + sessionId + "effectatrim1] [" + sessionId + "effecta1] concat=n=2:v=0:a=1 [" + sessionId + "effecta]; ";
					audioMixFilterChain += " [" + sessionId + "effecta] anull ";
					overlayFilterChain += " [" + sessionId + "effectv] null ";
					// Empty because the effect source is written inside overlayResult; audioResult
					// carries only the amovie source.
					videoResult = "";
					overlayResult = videoOverlayChain + videoConcatChain + overlayFilterChain;
					audioResult = audioFilterChain;
					audioMixResult = audioTrimChain + audioConcatChain + audioMixFilterChain;
				}
				else if ((mInfo.getAudioStream() <= -1) && !mixForced)
				{
					if (!mInfo.getSar().equals("") && !mInfo.getDar().equals(""))
					{
						videoOverlayChain += "[" + sessionId + "effecttrim2][" + sessionId + "effectover] overlay=" + overlayPosition.x + ":" + overlayPosition.y + ", setsar=" + mInfo.getSar() + ", setdar=" + mInfo.getDar() + " [" + sessionId + "effectv1]; ";
						videoOverlayChain += "[" + sessionId + "effecttr1] setsar=" + mInfo.getSar() + ", setdar=" + mInfo.getDar() + " [" + sessionId + "effecttrim1]; ";
						// aevalsrc=0 makes trimStart seconds of silence, so after concat the
						// effect audio starts at the trim point, e.g. 2.5 s of silence, then the
						// effect sound.
						audioTrimChain += "aevalsrc=0:d=" + trimStart + " [" + sessionId + "effectadec]; ";
						videoConcatChain += "[" + sessionId + "effecttrim1] [" + sessionId + "effectv1] concat=n=2:v=1:a=0 [" + sessionId + "effectv]; ";
						audioConcatChain += "[" + sessionId + "effectadec] [" + sessionId + "effectaudio] concat=n=2:v=0:a=1 [" + sessionId + "effecta]; ";
						audioMixFilterChain += " [" + sessionId + "effecta] anull ";
						overlayFilterChain += " [" + sessionId + "effectv] null ";
						audioPassthrough = true;
						videoResult = "";
						overlayResult = videoOverlayChain + videoConcatChain + overlayFilterChain;
						audioResult = audioFilterChain;
						audioMixResult = audioTrimChain + audioConcatChain + audioMixFilterChain;
					}
					else
					{
						// sar or dar unknown, so both halves are set to square pixels so that they
						// match.
						videoOverlayChain += "[" + sessionId + "effecttrim2][" + sessionId + "effectover] overlay=" + overlayPosition.x + ":" + overlayPosition.y + ", setsar=1/1 [" + sessionId + "effectv1]; ";
						videoOverlayChain += "[" + sessionId + "effecttr1] setsar=1/1 [" + sessionId + "effecttrim1]; ";
						audioTrimChain += "aevalsrc=0:d=" + trimStart + " [" + sessionId + "effectadec]; ";
						videoConcatChain += "[" + sessionId + "effecttrim1] [" + sessionId + "effectv1] concat=n=2:v=1:a=0 [" + sessionId + "effectv]; ";
						audioConcatChain += "[" + sessionId + "effectadec] [" + sessionId + "effectaudio] concat=n=2:v=0:a=1 [" + sessionId + "effecta]; ";
						audioMixFilterChain += " [" + sessionId + "effecta] anull ";
						overlayFilterChain += " [" + sessionId + "effectv] null ";
						audioPassthrough = true;
						videoResult = "";
						overlayResult = videoOverlayChain + videoConcatChain + overlayFilterChain;
						audioResult = audioFilterChain;
						audioMixResult = audioTrimChain + audioConcatChain + audioMixFilterChain;
					}
				}
				else
				{
					// Reached when the main video has audio or mixing is forced, but sar or dar is
					// empty.
					videoOverlayChain += "[" + sessionId + "effecttrim2][" + sessionId + "effectover] overlay=" + overlayPosition.x + ":" + overlayPosition.y + ", setsar=1/1 [" + sessionId + "effectv1]; ";
					videoOverlayChain += "[" + sessionId + "effecttr1] setsar=1/1 [" + sessionId + "effecttrim1]; ";
					audioTrimChain += " asplit [" + sessionId + "effectasplit1][" + sessionId + "effectasplit2]; ";
					audioTrimChain += "[" + sessionId + "effectasplit1] atrim=0:" + trimStart + ", asetpts=PTS-STARTPTS [" + sessionId + "effectatrim1]; ";
					audioTrimChain += "[" + sessionId + "effectasplit2] atrim=" + trimStart + ":" + mInfo.getDuration() + ", asetpts=PTS-STARTPTS [" + sessionId + "effectatrim2]; ";
					audioTrimChain += "[" + sessionId + "effectatrim2] [" + sessionId + "effectaudio] amix=inputs=2:duration=first:dropout_transition=2 [" + sessionId + "effecta1]; ";
					videoConcatChain += "[" + sessionId + "effecttrim1] [" + sessionId + "effectv1] concat=n=2:v=1:a=0 [" + sessionId + "effectv]; ";
					audioConcatChain += "[" + sessionId + "effectatrim1] [" + sessionId + "effecta1] concat=n=2:v=0:a=1 [" + sessionId + "effecta]; ";
					audioMixFilterChain += " [" + sessionId + "effecta] anull ";
					overlayFilterChain += " [" + sessionId + "effectv] null ";
					videoResult = "";
					overlayResult = videoOverlayChain + videoConcatChain + overlayFilterChain;
					audioResult = audioFilterChain;
					audioMixResult = audioTrimChain + audioConcatChain + audioMixFilterChain;
				}
			}
			else
			{
				// Assigned with = rather than +=, so this layout holds only its own text.
				this.videoFilterChain = "movie=" + movieInfo.videoName + ((this.hflipEnabled) ? ", hflip, " : ", ") + "scale=" + scaledWidth + ":" + scaledHeight + " [" + sessionId + "effectover]; ";
				this.audioFilterChain = "amovie=" + movieInfo.videoName + " [" + sessionId + "effectaudio]; ";
				this.videoOverlayChain = "[" + sessionId + "effectover] overlay=" + overlayPosition.x + ":" + overlayPosition.y + " ";
				
				// Check if Video contains Audio stream or mixing is forced
				if ((mInfo.getAudioStream() > -1) || mixForced)
				{
					// Mixes the main audio with the effect audio, which starts at the beginning of
					// the clip.
					audioTrimChain = " [" + sessionId + "effectaudio] amix=inputs=2:duration=first:dropout_transition=2 ";
				}
				else
				{
					audioTrimChain = "[" + sessionId + "effectaudio] anull ";
					// Tells the caller the output audio comes only from the effect.
					this.audioPassthrough = true;
				}
				videoResult = videoFilterChain;
				overlayResult = videoOverlayChain;
				audioResult = audioFilterChain;
				audioMixResult = audioTrimChain;
			}
		}
	}
}

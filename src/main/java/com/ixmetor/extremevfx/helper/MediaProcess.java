/*
 * Holds the stream details of one media file, read through a native library. The constructor sets
 * fallback values and loads the library, and probe() asks the native side for a JSON description,
 * parses it into the fields and fills defaults for missing rates. The getters only report fields,
 * so the preview and cache paths stay null and the other values keep their fallbacks until probe()
 * has run.
 */
package com.ixmetor.extremevfx.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ixmetor.extremevfx.MainApp;
import com.ixmetor.extremevfx.model.Logger;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaProcess {
    /**
     * Static, so all instances share it; it is set once, from the private libs directory of the
     * first context passed in.
     */
    private static File rendererLib = null;
    private String logTag = "MediaProcess";
    private float duration;
    private String sourcePath;
    private Uri sourceUri;
    private String previewPath;
    private String cachePath;
    private int bitrate;
    private int videoRate;
    private int audioRate;
    private int width;
    private int height;
    private float frameRate;
    private String videoCodec = "none";
    private String audioCodec = "none";
    private String sar;
    private String dar;
    private String result;
    private boolean containsAudio;
    private boolean containsVideo;
    private boolean ready;

    public String label = "";
    private Bitmap thumbnail = null;
    public int quality = 100;

    public MediaProcess(Context context, String source, Uri sourceUri) {
        sar = "";
        dar = "";
        containsAudio = false;
        containsVideo = false;
        ready = false;

        if (rendererLib == null) {
            rendererLib = new File(context.getDir("libs", Context.MODE_PRIVATE), "libRenderer.so");
        }
        sourcePath = source;
        this.sourceUri = sourceUri;
        duration = 0;
        bitrate = 500;
        videoRate = -1;
        audioRate = -1;
        width = 320;
        height = 240;
        frameRate = -1f;
        try {
            System.loadLibrary("Main");
        }catch (Exception ex){
            Logger.log(logTag, ex.toString());
        }
    }

    private native String naInit(String libPath, String mediaPath);
    private native void naClose();

    public void probe() {
        previewPath = MainApp.getPreviewPath(sourcePath);
        cachePath = MainApp.getCachePath(sourcePath);
        // The native init and close run back to back; only the returned text is kept.
        result = naInit(rendererLib.getAbsolutePath(), sourcePath);
        naClose();
        Logger.log(logTag, result);

        // Text containing the noResult marker leaves every field at its constructor fallback.
        if(result.contains("noResult") == false) {
            try {
                JSONObject obj = new JSONObject(result);
                // Divided by a million, so 2,500,000 becomes 2.5.
                duration = (float) (obj.getDouble("duration") / 1000000);
                // Stored scaled by 100, e.g. 2997 becomes 29.97; zero or less becomes -1, as with
                // the two rates below.
                frameRate = obj.getInt("framerate") > 0 ? (float) obj.getInt("framerate") / 100 : -1;
                bitrate = obj.getInt("bitrate");
                videoRate = obj.getInt("videorate") > 0 ? obj.getInt("videorate") : -1;
                audioRate = obj.getInt("audiorate") > 0 ? obj.getInt("audiorate") : -1;
                width = obj.getInt("width");
                height = obj.getInt("height");
                sar = obj.getString("sar");
                dar = obj.getString("dar");
                containsVideo = obj.getBoolean("containvideo");
                containsAudio = obj.getBoolean("containaudio");
                videoCodec = obj.getString("videocodec");
                audioCodec = obj.getString("audiocodec");
            } catch (JSONException ex) {
                Logger.log(logTag, ex.toString());
            }
            // Defaults apply only to streams reported present, so a clip without audio keeps
            // audioRate -1.
            if(containsVideo) {
                if(frameRate <= 0) {
                    frameRate = 24f;
                }
                if(videoRate <= 0) {
                    videoRate = 1024;
                }
            }
            if(containsAudio && audioRate <= 0) {
                audioRate = 128;
            }
        }
    }

    public float getDuration() {
        return duration;
    }

    /**
     * Index of the clip's audio stream, -1 when it has no sound.
     */
    public int getAudioStream() {
        return containsAudio ? 0 : -1;
    }

    /**
     * The source file's name without its extension.
     */
    public String getName() {
        String name = new File(sourcePath).getName();
        // Requiring dot > 0 keeps a name like .hidden whole, while clip.final.mp4 gives
        // clip.final.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Output format for this clip: "3gp" for a .3gp source, else "mp4".
     */
    public String getFormat() {
        // The match ignores case, so VIDEO.3GP also gives 3gp.
        return sourcePath.toLowerCase(Locale.ENGLISH).endsWith(".3gp") ? "3gp" : "mp4";
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public String getCachePath() {
        return cachePath;
    }

    public int getVideoRate() {
        return videoRate;
    }

    public int getAudioRate() {
        return audioRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public String getSar() {
        return sar;
    }

    public String getDar() {
        return dar;
    }
}

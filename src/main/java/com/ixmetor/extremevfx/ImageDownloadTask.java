/*
 * Downloads and decodes a thumbnail for each effect in the activity's list, one after another.
 * Each item is marked as in progress first. Its image is downloaded into the image folder only
 * when no file is there yet, then decoded at a reduced sample size and stored on the item.
 * Progress goes out as (index, percent) pairs, where 101 means that item is finished. A failure on
 * one item deletes its file if no thumbnail was produced and moves on to the next item. A non-200
 * response or cancellation stops the whole loop, and the result is always true.
 */
package com.ixmetor.extremevfx;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.ixmetor.extremevfx.constants.ServerEndpoint;
import com.ixmetor.extremevfx.constants.StoragePath;
import com.ixmetor.extremevfx.constants.Timeout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Async task to download images in background
 */
class ImageDownloadTask extends AsyncTask<Void, Integer, Boolean> {

    final EffectMarketActivity activity;

    /**
     *
     * @param parent : parent activity instance
     */
    ImageDownloadTask(EffectMarketActivity parent) {
        activity = parent;
    }

    /**
     *
     * @param options : {@link BitmapFactory.Options} object
     * @return inSampleSize that scales the image down towards the thumbnail size
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {
        // Returns 1 when the image fits within the thumbnail size; otherwise it returns a rounded
        // ratio of one side to the thumbnail. For a 100x100 thumbnail, a 300x200 image (wider than
        // tall) gives round(200/100) = 2, and a 150x180 image gives round(150/100) = 2.
        final int h = options.outHeight;
        final int w = options.outWidth;
        int sample = 1;

        if (h > activity.thumbHeight || w > activity.thumbWidth) {
            if (w > h) {
                sample = Math.round((float) h / (float) activity.thumbHeight);
            } else {
                sample = Math.round((float) w / (float) activity.thumbWidth);
            }
        }
        return sample;
    }

    /**
     *
     * @param file : target image file
     * @return whether the file resolves to a location inside the image folder
     */
    private static boolean isInImageFolder(File file) {
        try {
            String base = new File(StoragePath.SPIMG.getPath()).getCanonicalPath();
            // The trailing separator stops a sibling folder whose name starts with the same text,
            // such as a "img2" folder next to "img", from passing the prefix test.
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            // Canonical paths resolve ".." and links, so an image name such as "../x" lands
            // outside the folder and is rejected.
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    protected Boolean downloadImages(Void... params) {

        // downloadState = 1 marks the item as being processed, which the adapter shows as a determinate
        // progress bar.
        for(int i = 0; i < activity.effects.size(); i++) {
            activity.effects.get(i).downloadState = 1;
            String name = activity.effects.get(i).imageName;
        
            File file = new File(StoragePath.SPIMG.getPath() + File.separator + name);
            // An item whose name resolves outside the image folder gets no thumbnail, yet it stays
            // marked as in progress.
            if (!isInImageFolder(file)) {
                continue;
            }
            /*
             * Handle {@link ConnectTimeoutException}
             * Handle {@link SocketTimeoutException}
             */
            try {
                // A file already on disk is not downloaded again and goes straight to decoding.
                if (!file.exists()) {
                    
                    HttpPost httppost = new HttpPost(ServerEndpoint.IMGDN.getUrl());
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
                    pairs.add(new BasicNameValuePair("imgname", name));
                    httppost.setEntity(new UrlEncodedFormEntity(pairs));
                    HttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, Timeout.CONNECTION.getMillis());
                    HttpConnectionParams.setSoTimeout(httpParameters, Timeout.SOCKET.getMillis());
                    HttpClient client = new DefaultHttpClient(httpParameters);
                    HttpResponse response = client.execute(httppost);

                    // A non-200 response ends the loop for all remaining items, not just the
                    // current one.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        MainApp.onNetworkError();
                        return true;
                    }

                    long lengthOfFile = response.getEntity().getContentLength();

                    int count;
                    long total = 0;

                    InputStream response_stream = response.getEntity().getContent();
                    OutputStream fileOutput = new FileOutputStream(file);
                    byte chunk[] = new byte[1024];

                    // The file is written in 1 KB chunks, and each chunk publishes a percent
                    // computed from the running total, for example 512 of 2048 bytes gives 25. The
                    // cast to int happens after the division.
                    while ((count = response_stream.read(chunk)) != -1) {
                        fileOutput.write(chunk, 0, count);
                        total += count;
                        if (!isCancelled()) {
                            publishProgress(i, (int) ((total * 100) / lengthOfFile));
                        }
                        fileOutput.flush();
                    }

                    fileOutput.close();
                    response_stream.close();

                }

                // Cancellation stops before decoding; a file that finished downloading stays on
                // disk and is reused next time.
                if (isCancelled()) {
                    return true;
                }

                String filePath = file.getAbsolutePath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode only fills in outWidth and outHeight without allocating pixels,
                // and the second decode uses the computed sample size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                options.inSampleSize = calculateInSampleSize(options);
                options.inJustDecodeBounds = false;

                /*
                 * Decode down-scaled version and display it
                 */
                activity.effects.get(i).thumbnail = BitmapFactory.decodeFile(filePath, options);

                // A file that cannot be decoded is deleted so that the next run downloads it again
                // instead of reusing it.
                if (activity.effects.get(i).thumbnail == null) {
                    /*
                     * Some error with the image file. Delete and retry
                     */
                    if (file.exists())
                        file.delete();
                }

                // 101 lies outside the 0 to 100 percent range and marks item i as finished,
                // whether or not a thumbnail was produced.
                publishProgress(i, 101);

            } catch (ConnectTimeoutException e) {
                MainApp.onNetworkError();
                if (activity.effects.get(i).thumbnail == null) {
                    if (file.exists())
                        file.delete();
                }
                /*
                 * Go to next image download
                 */
                continue;
            } catch (SocketTimeoutException e) {
                MainApp.onNetworkError();
                if (activity.effects.get(i).thumbnail == null) {
                    if (file.exists())
                        file.delete();
                }
                /*
                 * Go to next image download
                 */
                continue;
            } catch(Exception e) {
                if (activity.effects.get(i).thumbnail == null) {
                    if (file.exists())
                        file.delete();
                }
                /*
                 * Go to next image download
                 */
                continue;
            }
            
        }
        
        
        // Reaching the end of the list returns true even when some items failed.
        return true;

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return downloadImages(params);
    }
}

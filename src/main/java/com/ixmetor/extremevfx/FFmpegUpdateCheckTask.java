/*
 * Checks the server for a newer FFmpeg build while a loading dialog is shown. In the background it
 * refreshes the installed version, sends the activity's update request, and stores the server's
 * version string and a bullet list of features on the activity. On the UI thread the dialog is
 * dismissed. If the versions differ, the new version and its features are shown; if they match, or
 * the check failed, the screen closes. A cancelled task skips all of this result handling.
 */
package com.ixmetor.extremevfx;

import android.os.AsyncTask;
import android.text.Html;
import android.widget.Toast;

import com.ixmetor.extremevfx.constants.Timeout;
import com.ixmetor.extremevfx.dialog.LoadingDialog;
import com.ixmetor.extremevfx.model.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper task to check for available FFmpeg update on server
 */
class FFmpegUpdateCheckTask extends AsyncTask<Void, Void, Boolean> {

    final FFmpegUpdateActivity activity;

    private boolean cancelled = false;

    FFmpegUpdateCheckTask(FFmpegUpdateActivity parent) {
        activity = parent;
    }

    protected Boolean checkUpdate(Void... params) {

        // Refreshes installedVersion before the request; onUpdateResult compares it with the server's
        // version string.
        activity.refreshInstalledVersion();

        /*
         * Handle {@link ConnectTimeoutException}
         */
        try {
        
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, Timeout.CONNECTION.getMillis());
            HttpConnectionParams.setSoTimeout(httpParameters, Timeout.SOCKET.getMillis());
            HttpClient client = new DefaultHttpClient(httpParameters);
            // The request object comes from the activity, so the activity must build
            // ffmpegUpdateRequest before the task is executed.
            HttpResponse response = client.execute(activity.ffmpegUpdateRequest);

            if (response.getStatusLine().getStatusCode() != 200) {
                MainApp.onNetworkError();
                return false;
            }

            InputStream response_stream = response.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(response_stream));

            // The whole JSON object must arrive on the first line of the response.
            String jsonStr = reader.readLine();
            response_stream.close();

            JSONObject jObject = new JSONObject(jsonStr);
            activity.serverVersion = jObject.getString("version");
            // The "feature" value is a string that itself holds a JSON array, so it is parsed a
            // second time.
            JSONArray jArray = new JSONArray(jObject.getString("feature"));

            for (int i = 0; i < jArray.length(); i++) {
                // Each feature is appended as tab, bullet, tab, text and newline. extraInfo is
                // only appended to and never reset here, so running the task twice on one activity
                // repeats the list.
                activity.extraInfo += "\t" + ((Html.fromHtml("&#8226"))) + "\t" + jArray.getString(i) + "\n";
            }

            // A successful parse still counts as a failure if the task was cancelled during the
            // request.
            return !isCancelled();

        } catch (ConnectTimeoutException ce) {
            MainApp.onNetworkError();
        } catch (SocketTimeoutException se) {
            MainApp.onNetworkError();
        } catch (Exception e) {
            Logger.log(FFmpegUpdateActivity.logTag, e.toString());
        }

        return false;
    }

    protected void onUpdateResult(Boolean result) {
        // The flag set in onCancelled skips all UI work, including dismissing the dialog.
        if (!this.cancelled) {
            activity.loadingDialog.dismiss();
            if (result) {
                // Any difference between the strings counts as an update, including a null
                // installedVersion, which never equals the non-null server version.
                if (!activity.serverVersion.equals(activity.installedVersion)) {
                    activity.versionInfoView.setText(activity.serverVersion);
                    activity.featureDetailsView.setText(activity.extraInfo);
                } else {
                    Toast.makeText(activity, R.string.ffmpegUptoDate, Toast.LENGTH_LONG).show();
                    activity.finish();
                }

            } else {
                activity.finish();
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return checkUpdate(params);
    }

    /**
     * Sets the flag that onUpdateResult checks, so a cancelled check never touches the dialog or
     * the views.
     */
    @Override
    protected void onCancelled() {
        /*
         * Update the cancelled {@code boolean}
         */
        this.cancelled = true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onUpdateResult(result);
    }

    /**
     * The dialog is stored on the activity so that onUpdateResult can dismiss it later on the UI
     * thread.
     */
    @Override
    protected void onPreExecute() {
        /*
         * Show the loading dialog
         */
        activity.loadingDialog = LoadingDialog.show(activity, R.string.ffmpegCheckingUpdate, "", true, false, null, true);
    }
}

/*
 * Fetches the effect catalogue from the server in the background. It runs the given POST request
 * with connection and socket timeouts and reads the response as a JSON array. Each element becomes
 * an EffectItem, which is handed to the UI thread through publishProgress as soon as it is parsed.
 * The task returns true only when every element was parsed and published without cancellation. A
 * non-200 status or a timeout also reports a network error to MainApp, while the other failures
 * are only logged.
 */
package com.ixmetor.extremevfx;

import android.os.AsyncTask;

import com.ixmetor.extremevfx.constants.Timeout;
import com.ixmetor.extremevfx.model.EffectItem;
import com.ixmetor.extremevfx.model.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async task to fetch effects list in background
 */
class EffectListTask extends AsyncTask<HttpPost, EffectItem, Boolean> {

    final EffectMarketActivity activity;

    /**
     *
     * @param parent : parent activity instance
     */
    EffectListTask(EffectMarketActivity parent) {
        activity = parent;
    }

    protected Boolean fetchEffectList(HttpPost... hpost) {
        // Only the first request is used, and extra ones are ignored; calling with no request
        // throws ArrayIndexOutOfBoundsException, which none of the catch blocks below handle.
        HttpPost httppost = hpost[0];
        /*
         * Handle {@link ConnectTimeoutException}
         */
        try {
        
            // The timeouts apply only to the client built here, because each call makes its own
            // DefaultHttpClient.
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, Timeout.CONNECTION.getMillis());
            HttpConnectionParams.setSoTimeout(httpParameters, Timeout.SOCKET.getMillis());
            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpResponse response = client.execute(httppost);

            // Any status other than 200 counts as a network failure, and the body is not read.
            if (response.getStatusLine().getStatusCode() != 200) {
                MainApp.onNetworkError();
                return false;
            }

            InputStream response_stream = response.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(response_stream));

            String result;
            try {
                // Only the first line is read, so the server must send the whole JSON array on a
                // single line; the stream is closed even if the read throws.
                result = reader.readLine();
            } finally {
                response_stream.close();
            }

            JSONArray jArray = new JSONArray(result);

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObject = jArray.getJSONObject(i);

                EffectItem ei = new EffectItem();

                // getString and getDouble throw JSONException when a key is missing, and that ends
                // the whole fetch with false; items published before that element stay published.
                ei.name = jObject.getString("effect_code");
                ei.label = jObject.getString("effect_name");
                ei.imageName = jObject.getString("image_name");
                ei.type = jObject.getString("type");
                ei.price = (float) jObject.getDouble("price");
                ei.loopRequired = jObject.getString("loop_req");

                // Cancellation is checked after an item is parsed but before it is published, so a
                // cancelled task publishes nothing further.
                if (isCancelled()) {
                    reader.close();
                    return false;
                }

                // Each item reaches onProgressUpdate on the UI thread one at a time, so the list
                // can fill in while later elements are still being parsed.
                publishProgress(ei);

            }

            reader.close();
            
        } catch (ClientProtocolException ce) {
            Logger.log(EffectMarketActivity.TAG, ce.toString());
            return false;
        } catch (ConnectTimeoutException ce) {
            MainApp.onNetworkError();
            Logger.log(EffectMarketActivity.TAG, ce.toString());
            return false;
        } catch (SocketTimeoutException se) {
            MainApp.onNetworkError();
            Logger.log(EffectMarketActivity.TAG, se.toString());
            return false;
        } catch (IOException ie) {
            Logger.log(EffectMarketActivity.TAG, ie.toString());
            return false;
        } catch (JSONException je) {
            Logger.log(EffectMarketActivity.TAG, je.toString());
            return false;
        }
        return true;
    }

    @Override
    protected Boolean doInBackground(HttpPost... params) {
        return fetchEffectList(params);
    }
}

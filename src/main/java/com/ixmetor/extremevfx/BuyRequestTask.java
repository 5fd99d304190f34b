/*
 * Posts the activity's effect code as a form field to a caller-supplied HTTP POST on a background
 * thread and parses the reply as JSON. The first line of a 200 response becomes the JSONObject
 * result. Any other status, or any caught exception, leaves the result null. Only non-200 statuses
 * and connect or socket timeouts also report a network error to the app. Subclasses handle the
 * result in onPostExecute.
 */
package com.ixmetor.extremevfx;

import android.os.AsyncTask;

import com.ixmetor.extremevfx.model.Logger;
import com.ixmetor.extremevfx.constants.Timeout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

class BuyRequestTask extends AsyncTask<HttpPost, Void, JSONObject> {
	BuyRequestTask(EffectBuyActivity effectBuyActivity) {
		super();
		this.activity = effectBuyActivity;
	}
	final EffectBuyActivity activity;
    /**
     * Uses only the first post passed in, so an empty varargs array throws
     * ArrayIndexOutOfBoundsException. Connection and socket timeouts come from the Timeout
     * constants.
     */
    protected JSONObject sendRequest(HttpPost... posts)
    {
        HttpPost post = posts[0];
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(
            httpParams, Timeout.CONNECTION.getMillis());
        HttpConnectionParams.setSoTimeout(
            httpParams, Timeout.SOCKET.getMillis());
        HttpClient client = new DefaultHttpClient(httpParams);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
        nvps.add(new BasicNameValuePair("effectCode", activity.effectCode));

        HttpResponse response;
        JSONObject result = null;
        try {
            // setEntity replaces any body already on the post, so the post sent carries exactly
            // the effectCode field.
            post.setEntity(new UrlEncodedFormEntity(nvps));
            response = client.execute(post);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream stream = response.getEntity().getContent();
                BufferedReader reader =
                    new BufferedReader(new InputStreamReader(stream));
                // Only the first line of the body is read, so the whole JSON reply must arrive on
                // one line to parse.
                String content = reader.readLine();
                stream.close();
                result = new JSONObject(content);
            } else {
                MainApp.onNetworkError();
            }
        } catch (UnsupportedEncodingException e) {
            Logger.log(EffectBuyActivity.TAG, e.toString());
        } catch (ClientProtocolException e) {
            Logger.log(EffectBuyActivity.TAG, e.toString());
        } catch (ConnectTimeoutException e) {
            MainApp.onNetworkError();
            Logger.log(EffectBuyActivity.TAG, e.toString());
        } catch (SocketTimeoutException e) {
            MainApp.onNetworkError();
            Logger.log(EffectBuyActivity.TAG, e.toString());
        } catch (IOException e) {
            Logger.log(EffectBuyActivity.TAG, e.toString());
        } catch (JSONException e) {
            Logger.log(EffectBuyActivity.TAG, e.toString());
        }

        return result;
    }

    @Override
    protected JSONObject doInBackground(HttpPost... args)
    {
        return sendRequest(args);
    }
}

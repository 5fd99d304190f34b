package com.ixmetor.extremevfx.helper;

import android.os.AsyncTask;

import com.ixmetor.extremevfx.MainApp;
import com.ixmetor.extremevfx.constants.Timeout;
import com.ixmetor.extremevfx.model.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads the response of an HTTP POST into a file via incremental stream,
 * resuming from a partial .tmp file when one exists.
 */

public class FileDownloadTask extends AsyncTask<HttpPost, Integer, Boolean>
{
	private final File targetFile;
	public final File partialFile;
	public volatile boolean keepRunning = true;
	
	public FileDownloadTask(File targetFile)
	{
		super();
		this.targetFile = targetFile;
		this.partialFile = new File(targetFile.getAbsolutePath() + ".tmp");
		
	}
	
	/**
	 * Returns true only when the whole body has been written; a stop request, error or non-2xx
	 * status returns false and leaves the .tmp file for a later resume.
	 */
	protected Boolean doInBackground(HttpPost... params)
	{
		HttpPost request = params[0];
		OutputStream out = null;
		if (partialFile.exists())
		{
			// Asks the server to send only bytes from the partial file's current length onward.
			request.setHeader("Range", "bytes=" + partialFile.length() + "-");
			
		}
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, Timeout.CONNECTION.getMillis());
		HttpConnectionParams.setSoTimeout(httpParameters, Timeout.SOCKET.getMillis());
		
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		try
		{
			HttpResponse response = httpclient.execute(request);
			if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300)
			{
				// Content length is -1 when the server does not send it; progress then goes
				// negative and a partial download cannot complete through the first check below.
				long length = response.getEntity().getContentLength();
				// Only a resumed answer (206) continues the partial file; any other success status
				// sends the whole file, which then replaces the partial file.
				boolean resumed = response.getStatusLine().getStatusCode() == 206;
				long downloaded = resumed ? partialFile.length() : 0;
				// A resumed answer holds only the bytes after the partial file, so the whole
				// file's length adds the bytes already on disk, as downloaded does.
				if (length > 0 && resumed)
				{
					length += downloaded;
				}
				InputStream fileStream = response.getEntity().getContent();
				// Opened in append mode on a resumed answer so its bytes follow those on disk.
				out = new FileOutputStream(partialFile, resumed);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = fileStream.read(buffer)) != -1)
				{
					// Clearing keepRunning stops the copy after the current block; bytes written
					// so far stay in the partial file.
					if (keepRunning)
					{
						out.write(buffer, 0, read);
						downloaded += read;
						// Percent of the whole file, e.g. 512 of 1024 gives 50.
						this.publishProgress((int) ((downloaded * 100) / length));
						out.flush();
					}
					else
					{
						break;
					}
					
				}
				out.close();
				out = null;
				fileStream.close();
				//done?
				if (length <= downloaded && length > 0)
				{
					// The target is removed first so the rename onto it can succeed; rename
					// failure is not checked.
					targetFile.delete();
					partialFile.renameTo(targetFile);
					return true;
				}
				else
				{
					// Reached with length zero or negative, or when stopped early; true only when
					// counts match exactly.
					return length == downloaded;
				}
				
			}
			else
			{
				MainApp.onNetworkError();
				return false;
				
			}
			
		} catch (ClientProtocolException e)
		{
			Logger.log("FileDownloadTask", e.toString());
		} catch (ConnectTimeoutException te)
		{
			MainApp.onNetworkError();
		} catch (SocketTimeoutException se)
		{
			MainApp.onNetworkError();
		}
		catch (IOException e)
		{
			Logger.log("FileDownloadTask", e.toString());
		} finally
		{
			// Releases the connection, and with it the response stream, on every path.
			httpclient.getConnectionManager().shutdown();
			// Closes the stream when an exception skipped the close inside the try.
			if (out != null)
			{
				try
				{
					out.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return false;
	}
}

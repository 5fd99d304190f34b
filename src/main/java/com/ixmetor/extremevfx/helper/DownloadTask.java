/*
 * Downloads an archive with the HTTP request the task is executed with, then unpacks it into the
 * target folder on the background thread. doInBackground runs download and then extract, and
 * extract only runs after a complete download. The archive file is shared by the two steps:
 * download writes it and extract reads it. A stop through keepRunning or through cancellation is
 * checked before each block is read, and it ends the task with the same NETWORK result as a failed
 * request.
 */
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
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Posts the request it is executed with, saves the answer as a zip archive and extracts it into a
 * folder. Progress is published as {download percent, -1} while downloading, then as
 * {-1, extract percent}; the result is a {@link TaskResult}.
 */
public class DownloadTask extends AsyncTask {

	/**
	 * Written by download and then read by extract; download creates its parent folders before
	 * opening it.
	 */
	private final File archive;
	/**
	 * Passed to the HTTP client to choose whether it follows redirects.
	 */
	private final boolean redirect;
	/**
	 * Every zip entry name is resolved against this folder.
	 */
	private final String folder;
	/**
	 * Clearing it stops the download after the current block.
	 */
	public volatile boolean keepRunning = true;

	public DownloadTask(File archive, boolean redirect, String folder) {
		this.archive = archive;
		this.redirect = redirect;
		this.folder = folder;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// params[0] must be an HttpPost. A false download returns before extract, so a stopped or
		// failed download is never unpacked.
		if (!download((HttpPost) params[0])) {
			return TaskResult.NETWORK;
		}
		return extract() ? TaskResult.NONE : TaskResult.UNZIP;
	}

	private boolean download(HttpPost request) {
		BasicHttpParams httpParameters = new BasicHttpParams();
		// A connect or read timeout throws one of the two timeout exceptions caught below, and
		// both report through MainApp.onNetworkError.
		HttpConnectionParams.setConnectionTimeout(httpParameters, Timeout.CONNECTION.getMillis());
		HttpConnectionParams.setSoTimeout(httpParameters, Timeout.SOCKET.getMillis());
		HttpClientParams.setRedirecting(httpParameters, redirect);
		try {
			HttpResponse response = new DefaultHttpClient(httpParameters).execute(request);
			// Only 200 counts as success; any other status, other 2xx codes included, reports a
			// network error and writes no file.
			if (response.getStatusLine().getStatusCode() != 200) {
				MainApp.onNetworkError();
				return false;
			}
			// This is -1 when the server sends no length, and then no download progress is
			// published.
			long length = response.getEntity().getContentLength();
			archive.getParentFile().mkdirs();
			InputStream in = response.getEntity().getContent();
			OutputStream out = new FileOutputStream(archive);
			try {
				byte[] buffer = new byte[8192];
				long total = 0;
				int read;
				// The stop flags are tested before each read, so a stop request costs at most one
				// more 8192-byte block.
				while (keepRunning && !isCancelled() && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					total += read;
					if (length > 0) {
						// The product is computed in long before dividing, so large files do not
						// overflow; for example, 4096 bytes of 16384 gives 4096*100/16384 = 25.
						publishProgress(new Integer[] { (int) (total * 100 / length), -1 });
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A stop during the loop gives false, and doInBackground reports NETWORK even though
			// part of the file was written.
			return keepRunning && !isCancelled();
		} catch (ConnectTimeoutException e) {
			MainApp.onNetworkError();
		} catch (SocketTimeoutException e) {
			MainApp.onNetworkError();
		} catch (IOException e) {
			// Other I/O errors are only logged, with no network-error callback, and still give
			// false.
			Logger.log("DownloadTask", e.toString());
		}
		return false;
	}

	private boolean extract() {
		try {
			ZipFile zip = new ZipFile(archive);
			try {
				// Percent is entries done over entries in the archive; an empty archive never
				// enters the loop, so zero is never a divisor.
				int count = zip.size();
				int done = 0;
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					File target = new File(folder, entry.getName());
					if (entry.isDirectory()) {
						target.mkdirs();
					} else {
						// Parent folders are made for each file, so files extract even when their
						// directory entry comes later or is absent.
						target.getParentFile().mkdirs();
						InputStream in = zip.getInputStream(entry);
						OutputStream out = new FileOutputStream(target);
						try {
							byte[] buffer = new byte[8192];
							int read;
							while ((read = in.read(buffer)) != -1) {
								out.write(buffer, 0, read);
							}
						} finally {
							out.close();
							in.close();
						}
					}
					// Directory entries count as steps too; for example, the 3rd of 8 entries
					// gives 3*100/8 = 37.
					publishProgress(new Integer[] { -1, ++done * 100 / count });
				}
			} finally {
				// The archive is closed whether extraction finishes or throws.
				zip.close();
			}
			return true;
		} catch (IOException e) {
			Logger.log("DownloadTask", e.toString());
			return false;
		}
	}
}

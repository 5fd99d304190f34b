package com.ixmetor.extremevfx.ffmpegsupport;

import android.content.Context;

import com.ixmetor.extremevfx.constants.StoragePath;
import com.ixmetor.extremevfx.model.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is collection of methods for managing ffmpeg binary.
 * 
 */
public class BinaryInstaller
{

	private static String permissions;

	private static final String engineDir;

	private static File installedLibrary;

	private static File engineLibrary;

	/**
	 * A failed load is only logged; the native methods below then throw UnsatisfiedLinkError when
	 * called.
	 */
	static
	{
		// Owner-only read, write and execute, passed to chmod after each copy.
		permissions = "700";
		engineDir = StoragePath.ENGINE.getPath();
		installedLibrary = null;
		engineLibrary = null;

		try
		{
			System.loadLibrary("Main");
		}
		catch (Exception | UnsatisfiedLinkError e)
		{
			Logger.log("BinaryInstaller", e.toString());
		}

	}

	/**
	 * Use to query cpu family of the device
	 * @return {@link Integer}
	 */
	public static int cpuFamily()
	{
		return getCpuFamily();
	}

	/**
	 * Query the version of already installed library
	 * @param context {@link Context}
	 * @return {@link String}
	 */
	public static String getInstalledVersion(Context context)
	{
		String s;
		if (isInstalled(context))
		{
			// isInstalled just set installedLibrary, so it is non-null here; close must follow
			// getVersion.
			s = getVersion(installedLibrary.getAbsolutePath());
			close();
		}
		else
		{
			s = "notFound";
		}

		return s;
	}

	/**
	 * read binary from downloads folder
	 * @param inputstream
	 * @param outputFile
	 * @param append {@code true} to append to the file<br>
	 * {@code false} to replace it
	 * @param permission the chmod value to set permission
	 * @return {@code true} on success<br>
	 * {@code false} otherwise
	 * @throws IOException
	 */
	private static boolean copyStream(InputStream inputstream,
			File outputFile, boolean append, String permission)
			throws IOException
	{
		// 32256 bytes, the same size as the 0x7e00 buffer that install wraps around the input.
		byte buffer[] = new byte[32256];
		OutputStream outstream = new FileOutputStream(outputFile, append);
		try
		{
			do
			{
				int read;
				// read gives -1 at end of stream; a 0 result also ends the copy.
				if ((read = inputstream.read(buffer)) <= 0)
					break;
				outstream.write(buffer, 0, read);
			} while (true);
		}
		finally
		{
			// Both streams are closed even when a read or write throws; this method owns the input
			// stream.
			outstream.close();
			inputstream.close();
		}
		// chmod is started without waiting for it to finish, so true comes back whatever its
		// outcome.
		Runtime.getRuntime().exec(
				(new StringBuilder()).append("chmod ").append(permission)
						.append(" ").append(outputFile.getAbsolutePath())
						.toString());
		return true;
	}

	/**
	 * Checks if ffmpeg binary is present in downloads folder
	 * @return {@code true} if file exists<br>
	 * {@code false} if file doesn't exists
	 */
	public static boolean hasEngineLibrary()
	{
		// Built once and cached; engineDir never changes after class load.
		if (engineLibrary == null)
			engineLibrary = new File(engineDir, "libRenderer.so");
		return engineLibrary.exists();
	}

	/**
	 * Checks if already installed
	 * @param context
	 * @return {@code true} if installed<br>
	 * {@code false} otherwise
	 */
	public static boolean isInstalled(Context context)
	{
		// Legacy cleanup runs on every call, including the calls made from install and
		// getInstalledVersion.
		removeLegacyBinaries(context);
		// Cached on first call, so the Context of that call fixes the directory.
		if (installedLibrary == null)
			installedLibrary = new File(context.getDir("libs", Context.MODE_PRIVATE),
					"libRenderer.so");
		return installedLibrary.exists();
	}
	
	/**
	 * Deletes binary from downloads folder
	 */
	public static void deleteEngineLibrary()
	{
		if(hasEngineLibrary())
			engineLibrary.delete();
	}
	
	/**
	 * Installs binary to default location
	 * @param context {@link Context}
	 * @return {@code true} if installed successfully<br>
	 * {@code false} otherwise
	 */
	public static boolean install(Context context)
	{
		boolean ret = false;
		try
		{
			// With no downloaded binary nothing is touched and false is returned.
			if (hasEngineLibrary())
			{
				BufferedInputStream bufferedInputStream;
				bufferedInputStream = new BufferedInputStream(
						new FileInputStream(engineLibrary),
						0x7e00);
				// Must run before copyStream: besides deleting an old copy, it sets
				// installedLibrary, the copy target.
				if (isInstalled(context))
					installedLibrary.delete();
				if (copyStream(bufferedInputStream, installedLibrary,
						false, permissions))
					Logger.log("BinaryInstaller",
							"File copied");
				// Set once copyStream returns without an exception, whether or not the log line
				// ran.
				ret=true;
			}
		}
		catch (FileNotFoundException filenotfoundexception)
		{
			Logger.log(
					"BinaryInstaller",
					filenotfoundexception.toString());
		}
		catch (IOException ioexception)
		{
			Logger.log("BinaryInstaller",
					ioexception.toString());
		}
		return ret;
	}

	/**
	 * Called after querying the library version
	 */
	private native static void close();

	/**
	 * Detect cpu family
	 * @return {@link Integer}
	 */
	private native static int getCpuFamily();

	/**
	 * Fetch version of library
	 * @param file library path
	 * @return {@link String}
	 */
	private native static String getVersion(String file);

	/**
	 * Used to clean up old installations
	 * @param context {@link Context}
	 */
	private static void removeLegacyBinaries(Context context)
	{
		
		File oldBinary = new File(engineDir, "ffmpeg");
		// The private bin copy is only checked when the external one exists.
		if (oldBinary.exists())
		{
			oldBinary.delete();
			oldBinary = new File(context.getDir("bin", Context.MODE_PRIVATE), "ffmpeg");
			if (oldBinary.exists())
				oldBinary.delete();
		}
	}
}

/*
 * Appends tagged lines to a log file in the app data folder, or to logcat when logToLogcat is set.
 * checkSize creates the file with the contents of /proc/cpuinfo as its first entry when the file
 * is absent, and deletes and recreates it once it reaches the size limit. log writes only when the
 * file already exists, so in file mode nothing is recorded until checkSize has created it.
 * IOExceptions are caught here rather than thrown to callers.
 */
package com.ixmetor.extremevfx.model;

import android.util.Log;

import com.ixmetor.extremevfx.constants.StoragePath;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Logger {

    private static File logFile = new File(StoragePath.DATA.getPath(), "exLog.txt");
    /**
     * 500 * 1024 = 512000 bytes.
     */
    private static long maxSize = 500L * 1024L;
    /**
     * Private and never changed in this class, so log always writes to the file.
     */
    private static boolean logToLogcat = false;

    public static void checkSize() {

        if (logFile.exists()) {

            // A file of exactly maxSize bytes is also replaced, along with its old contents.
            if (logFile.length() >= maxSize) {
                recreateLogFile();
            }

        } else {
            createLogFile();
        }

    }

    public static void log(String tag, String message) {
        if (logToLogcat) {

            Log.v(tag, message);

        } else {

            if (logFile.exists()) {
                // Opened in append mode, so each call adds one "tag : message" line after the
                // existing text.
                try (BufferedWriter bwr = new BufferedWriter(new FileWriter(logFile, true))) {
                    bwr.append(tag + " : " + message);
                    bwr.newLine();
                } catch (FileNotFoundException ffe) {
                } catch (IOException e) {
                }
            }
        }
    }

    public static File getLogFile() {

        // Returns null when the file is absent, so callers must check before reading it.
        if (logFile.exists()) {
            return logFile;
        } else {
            return null;
        }
    }

    private static boolean createLogFile() {

        boolean created = false;

        try {

            // An existing file makes this return false without writing a header.
            if (logFile.exists()) {
                return created;
            }

            // created is true only when this call made the file, and the device header is written
            // only then.
            if (created = logFile.createNewFile()) {

                try (BufferedWriter bwr = new BufferedWriter(new FileWriter(logFile, true))) {

                    bwr.append(getDeviceInfo());
                    bwr.newLine();
                } catch (FileNotFoundException ffe) {
                } catch (IOException e) {
                }
            }

        } catch (IOException ieo) {

            return created;

        }

        return created;

    }

    private static boolean recreateLogFile() {

        if (logFile.exists()) {
            logFile.delete();
        }

        return createLogFile();
    }

    private static String getDeviceInfo() {

        // The whole cpuinfo text becomes the first log entry; a read error puts the exception's
        // text there instead.
        File f = new File("/proc/cpuinfo");

        if (!f.exists()) {
            return "no Info";
        }

        StringBuffer bufferInfo = new StringBuffer();
        String line = null;

        try {

            BufferedReader bufferedReader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));

            while ((line = bufferedReader.readLine()) != null) {
                bufferInfo.append(line + "\n");
            }

            bufferedReader.close();

            return bufferInfo.toString();


        } catch (IOException io) {

            return io.toString();

        }


    }

}

/*
 * Appends timestamped lines to a per-day text log kept in a fixed subfolder of the public
 * Documents directory. Each write runs under one shared lock. It first deletes the file dated
 * exactly seven days back, then creates today's file if it is missing, then appends a single line.
 */
package org.apache.cordova.dialogs;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DebugLogger
{
    /**
     * Guards the whole delete, create and append sequence so concurrent callers cannot interleave
     * on the same files.
     */
    public static Object mLock = new Object();
    public static String FileName ="";
    /**
     * SimpleDateFormat is not thread-safe; this shared instance is only used inside the
     * synchronized block, which serializes its use.
     */
    private static SimpleDateFormat DateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US);
    public static void WriteToFile(String text){
        // Convenience overload that always appends to today's file.
        WriteToFile(text,true);
    }
    public static void WriteToFile(String text,boolean append){

        // With append false, today's file is truncated and the new line becomes its only content.
        synchronized (mLock) {
            File docDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File appDir = new File(docDir, "Kuldhara");
            appDir.mkdirs();

            SimpleDateFormat DateFormat1 = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            String dt= DateFormat1.format(new Date());


            Date previousdt = new Date();
            Calendar c = Calendar.getInstance();

            c.setTime(previousdt);
            // Only the file from exactly seven days ago is removed. If no write happens on a given
            // day, the file whose date matched that day is never deleted later.
            c.add(Calendar.DATE, -7);
            previousdt = c.getTime();

            String previousdate = DateFormat1.format(previousdt);

            // Remove the log file from seven days ago
            File previouslogFile = new File(appDir, "PM_" + previousdate+ ".txt");

            if (previouslogFile.exists()) {
                previouslogFile.delete();
            }

            File logFile1 = new File(appDir, "PM_" + dt+ ".txt");

            // A failure to create the file is swallowed here; FileWriter below still tries to open
            // or create it itself.
            if (!logFile1.exists()) {
                try {
                    logFile1.createNewFile();


                } catch (IOException e) {

                }
            }

            // The writer is closed, and so flushed, after every line, so each call reopens the
            // file; any IOException drops the line with no report.
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile1,append))) {

                buf.append(DateFormat.format(new Date()) + " " + text);
                buf.newLine();

            } catch (IOException e) {

            }
        }


    }
}

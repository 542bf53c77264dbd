/*
 * Checks that DebugLogger appends timestamped lines to today's PM_ file and deletes the file dated
 * seven days back.
 */
package org.apache.cordova.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.NIPL.kuldhara.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DebugLoggerTest {

    @Test
    public void linesGoToTodaysFileAndTheFileOfAWeekAgoIsRemoved() throws Exception {
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DATE, -7);
        File old = new File(TestApp.logDir(), "PM_" + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(weekAgo.getTime()) + ".txt");
        old.getParentFile().mkdirs();
        // The week-old file must exist first, so its absence afterwards shows the logger removed
        // it.
        assertTrue(old.createNewFile());

        DebugLogger.WriteToFile("first line");
        DebugLogger.WriteToFile("second line");

        // Each line is a time with milliseconds, a space, the text and a newline; (?s) lets .*
        // cross lines.
        assertTrue(TestApp.todaysLog().matches("(?s).*\\d\\d:\\d\\d:\\d\\d\\.\\d{3} first line\n.*\\d{3} second line\n"));
        assertFalse(old.exists());
    }
}

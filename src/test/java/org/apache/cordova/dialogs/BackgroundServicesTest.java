/*
 * Runs BackgroundServices against a BackOffice that serves the query API and FTP drop on free
 * local ports. Before each test the app's preferences point at that server, and Kuldhara.db is
 * built from the Kuldhara.sql asset. Tests seed the database, start the service and wait with
 * TestApp.await. They then check local rows, the rows the back office received, and which log
 * files went over FTP. Two tests hold AsyncTask work in a list so they can order the sync chains
 * by hand.
 */
package org.apache.cordova.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.NIPL.kuldhara.TestApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

import backoffice.BackOffice;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
    @Rule
    public TemporaryFolder ftpRoot = new TemporaryFolder();
    private BackOffice backOffice;
    private SQLiteDatabase db;

    /**
     * Binding port 0 lets the OS choose a free port; closing the socket at once lets the back
     * office bind that number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void startBackOffice() throws Exception {
        int httpPort = freePort();
        int ftpPort = freePort();
        backOffice = new BackOffice(new File("stubs/backoffice/backoffice.json"), ftpRoot.getRoot());
        backOffice.start(httpPort, ftpPort);
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the URL, FTP host and port are stored before the
        // service reads them.
        app.getSharedPreferences("Kuldhara", Context.MODE_PRIVATE).edit()
                .putString("apiURL", "http://127.0.0.1:" + httpPort + "/executequeryKuldhara")
                .putString("ftpHost", "127.0.0.1").putInt("ftpPort", ftpPort).commit();
        db = app.openOrCreateDatabase("Kuldhara.db", Context.MODE_PRIVATE, null);
        // With the "\A" delimiter Scanner returns the whole asset as one token, which is then run
        // statement by statement, skipping blank pieces such as whatever follows the last
        // semicolon.
        for (String sql : new Scanner(app.getAssets().open("Kuldhara.sql")).useDelimiter("\\A").next().split(";")) {
            if (sql.trim().length() > 0) db.execSQL(sql);
        }
    }

    @After
    public void stopBackOffice() {
        backOffice.stop();
    }

    /**
     * Reads the first column of the first row, so the query must return a row: a count, or a
     * column of a row known to exist, such as nCurBal of account 1001.
     */
    private int count(String sql) {
        try (Cursor cc = db.rawQuery(sql, null)) {
            cc.moveToFirst();
            return cc.getInt(0);
        }
    }

    private void startService() {
        Robolectric.buildService(BackgroundServices.class).create().startCommand(0, 1);
    }

    /**
     * Limit -1 keeps trailing empty pieces, so "a X b X" split on X gives three pieces, that is
     * two occurrences; quoting makes dots in the line literal.
     */
    private static int logged(String line) {
        return TestApp.todaysLog().split(Pattern.quote(line), -1).length - 1;
    }

    /**
     * java.util.Timer names its threads "Timer-" plus a number by default, so this snapshot finds
     * the timers alive right now.
     */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) timers.add(thread);
        }
        return timers;
    }

    @Test
    public void syncBringsTheAgentsDataAndSendsWhatIsPending() throws Exception {
        // The session row uses agent 7 and branch 855, as the account rows do. The pending rows
        // with cIsSync 'N' are a collection on 1001, a customer and an account with id 0, and a
        // loan; their apostrophes test quoting.
        db.execSQL("INSERT INTO UserSessionMaster VALUES (7, 855, 21)");
        db.execSQL("INSERT INTO SchemeMaster VALUES (1, 1, 'DDS', 'Daily Deposit')");
        db.execSQL("INSERT INTO AccountMaster (cFlag, nAcID, nCustID, nSchID, nBranchID, nAgentId, nCurBal, Totalcredit, cIsSync, dlastvrdt)"
                + " VALUES ('A', 1001, 501, 1, 855, 7, 500, 500, 'Y', '2026-11-01 10:00:00'), ('A', 1003, 501, 1, 855, 7, 0, 18250, 'Y', '2026-01-05 17:00:00')");
        db.execSQL("INSERT INTO TransactionMaster (dVrDate, nCrAmt, nPaneltyAmt, nAcId, nVrNo, cIsSync, nDrAmt, nDocType, nAmtType, dCreateDate, cFlag, cScrollMode)"
                + " VALUES ('2026-12-10', 100, 0, 1001, 1, 'N', 0, 1, 1, '2026-12-10 11:00:00', 'A', 'C')");
        db.execSQL("INSERT INTO CustomerMaster (nCustId, cFName, cLName, nBranchId, cFlag, cIsSync) VALUES (0, 'Ravi', 'D''Souza', 855, 'N', 'N')");
        db.execSQL("INSERT INTO AccountMaster (cFlag, nAcID, nCustID, nSchID, nBranchID, nAgentId, cIsSync) VALUES ('N', 0, 0, 2, 855, 7, 'N')");
        db.execSQL("INSERT INTO Loan_Application (nCustID, First_Name, Last_Name, Loan_Amount, cIsSync) VALUES (501, 'Asha', 'D''Costa', 20000, 'N')");
        File oldLog = new File(TestApp.logDir(), "PM_01-01-2000.txt");
        oldLog.getParentFile().mkdirs();
        Files.write(oldLog.toPath(), "old log".getBytes());
        File refusedLog = new File(TestApp.logDir(), "PM_02-01-2000.txt");
        Files.write(refusedLog.toPath(), "refused log".getBytes());
        // A directory where PM_02-01-2000.txt would be uploaded makes that upload fail, so that
        // log stays while the older one is moved.
        new File(ftpRoot.getRoot(), "PMCCSLFTP/PM_02-01-2000.txt").mkdirs();

        startService();
        TestApp.await(() -> count("SELECT count(*) FROM CustomerMaster WHERE cIsSync='N'") == 0
                && count("SELECT count(*) FROM Loan_Application") == 0);

        assertEquals(2, count("SELECT count(*) FROM SchemeMaster"));
        assertEquals(2, count("SELECT count(*) FROM CodeMaster"));
        assertEquals(1, count("SELECT count(*) FROM CustomerMaster WHERE nCustId=501 AND cPIN='345001' AND cFlag='A'"));
        assertEquals(750, count("SELECT nCurBal FROM AccountMaster WHERE nAcID=1001"));
        assertEquals(1, count("SELECT count(*) FROM AccountMaster WHERE nAcID=1002 AND dlastvrdt='2026-12-01 09:00:00'"));
        assertEquals(0, count("SELECT count(*) FROM AccountMaster WHERE nAcID=1003 OR cIsSync='N'"));
        assertEquals(0, count("SELECT count(*) FROM TransactionMaster WHERE cIsSync<>'Y'"));

        // Each uploaded XML element became a row of its table, so the collection is in DDS, the
        // customer in Custxml, the account in Acxml and the loan in loanxml.
        JSONObject collection = backOffice.table("DDS").getJSONObject(0);
        assertEquals("1001", collection.getString("nAcId"));
        assertEquals("100", collection.getString("nRcptAmt"));
        assertEquals("Ravi", backOffice.table("Custxml").getJSONObject(0).getString("cFName"));
        assertEquals("D'Souza", backOffice.table("Custxml").getJSONObject(0).getString("cLName"));
        assertEquals("2", backOffice.table("Acxml").getJSONObject(0).getString("nSchID"));
        assertEquals("20000", backOffice.table("loanxml").getJSONObject(0).getString("Loan_Amount"));
        assertEquals("D'Costa", backOffice.table("loanxml").getJSONObject(0).getString("Last_Name"));

        assertEquals("old log", new String(Files.readAllBytes(new File(ftpRoot.getRoot(), "PMCCSLFTP/PM_01-01-2000.txt").toPath())));
        assertFalse(oldLog.exists());
        assertTrue(refusedLog.exists());
    }

    @Test
    public void ticksWhileASyncRunsStartNoOtherAndTheSchedulerEndsWithTheService() throws Exception {
        // the insert tasks wait their turn: the loan chain ends while the main chain still runs
        List<Runnable> held = new ArrayList<>();
        // Tasks are added to held instead of running, so the test decides when each one runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        db.execSQL("INSERT INTO UserSessionMaster VALUES (7, 855, 21)");
        Set<Thread> timers = timerThreads();
        ServiceController<BackgroundServices> service = Robolectric.buildService(BackgroundServices.class).create();

        service.startCommand(0, 1);
        TestApp.await(() -> held.size() == 2);
        held.get(0).run();
        held.get(1).run();
        TestApp.await(() -> held.size() == 3 && TestApp.todaysLog().contains("SyncTP SENDLOAN : sync success."));
        // Each further start command logs "Scheduler started." again but finds a sync running.
        // That gives two "already running" lines and only one "sync started".
        service.startCommand(0, 2);
        TestApp.await(() -> logged("Scheduler started.") == 2);
        service.startCommand(0, 3);
        TestApp.await(() -> logged("Scheduler started.") == 3);
        service.destroy();
        // Waiting until no timer exists beyond the earlier snapshot shows destroy ends the
        // scheduler's timer.
        TestApp.await(() -> timers.containsAll(timerThreads()));

        assertEquals(2, logged("sync already running"));
        assertEquals(1, logged("SyncFP SM: sync started."));
        assertTrue(timers.containsAll(timerThreads()));
    }

    @Test
    public void schemesAreKeptWhenBothChainsAnswerBeforeTheirInsertsRun() throws Exception {
        // both chains answer before an insert task runs; the first task started ends on the main looper before the second runs
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        db.execSQL("INSERT INTO UserSessionMaster VALUES (7, 855, 21)");

        startService();
        TestApp.await(() -> held.size() == 2);
        held.get(0).run();
        // Idling runs the first task's onPostExecute before the second task starts; two schemes
        // afterwards show that no insert lost rows.
        shadowOf(Looper.getMainLooper()).idle();
        held.get(1).run();

        assertEquals(2, count("SELECT count(*) FROM SchemeMaster"));
    }

    @Test
    public void withoutASignedInAgentNothingIsRequested() throws Exception {
        // With no UserSessionMaster row the scheduler still starts but sends nothing, so
        // statements stays empty.
        startService();
        TestApp.await(() -> TestApp.todaysLog().contains("SyncDATAScheduler: Scheduler started."));

        assertTrue(TestApp.todaysLog().contains("SyncDATAScheduler: Scheduler started."));
        assertTrue(backOffice.statements.isEmpty());
    }
}

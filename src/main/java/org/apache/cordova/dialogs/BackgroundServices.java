/*
 * Keeps a local SQLite copy of scheme, code, customer and account data in step with a server, and
 * sends rows marked as pending back to it. The server takes stored-procedure text in the "querys"
 * form field and answers with a JSON object whose "msg" array holds the rows. onStartCommand calls
 * invokeWS, which prepares the database and session values and starts a two-minute timer. Each
 * tick starts two chains of requests, where each step's reply or local insert task starts the next
 * step. The flags issyncfromBPrunning and issyncLArunning keep ticks from overlapping a running
 * chain and drive toggleForeground; a failed request or lost connectivity between steps clears its
 * chain's flag.
 */
package org.apache.cordova.dialogs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.NIPL.kuldhara.MainActivity;
import com.NIPL.kuldhara.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work is started from onStartCommand and the timer, not from onHandleIntent; because
 * onStartCommand is overridden without calling super, IntentService's worker never receives the
 * intents.
 */
public class BackgroundServices extends IntentService {
    /**
     * Database file opened by both invokeWS and getUserid; its tables come from the asset script
     * run in invokeWS.
     */
    String DbName = "Kuldhara.db";
    /**
     * Set while the main chain (scheme, code, transactions, customers, accounts, uploads) is in
     * flight; it is set by a tick and cleared when that chain stops or ends.
     */
    boolean issyncfromBPrunning = false;
    /**
     * Set by checkMaxId just before the loan chain starts and cleared when sendLoanApplication
     * gets a reply or the chain stops early.
     */
    boolean issyncLArunning = false;
    /**
     * Repeating timer made by syncfromBPscheduler and cancelled in onDestroy.
     */
    Timer timer = null;
    /**
     * Shared connection used by the main-thread steps and by the insert tasks on their background
     * thread; getUserid replaces it with a newly opened one.
     */
    SQLiteDatabase db = null;
    /**
     * High-water marks read by checkMaxId and sent with the requests so the server returns only
     * rows past them; an empty table leaves them at 0.
     */
    int maxCustID = 0;
    int maxRecordID = 0;
    int maxSerialNO = 0;
    /**
     * Replaced by the nBranchID from UserSessionMaster when a session row exists.
     */
    int branchID = 855;
    int AgID=0;
    int UserId=0;
    int MaxSchid=0;
    int maxrecorodid = 0;
    public Handler mHandler;
    /**
     * maxAcID holds the latest dlastvrdt of active accounts, or "0" when there are none;
     * syncAccountMaster picks its request form from it.
     */
    String maxAcID = "0",maxAcID2 = "0";
    /**
     * Defaults that invokeWS overrides with the stored preferences, when present.
     */
    String apiURL ="http://203.0.113.10:5000/executequeryKuldhara";
    String ftpHost = "203.0.113.11";
    int ftpPort = 21;
    /**
     * Holds the last reply's "msg" array; each step replaces it. Insert tasks get the array as
     * their parameter, so resetting the field in onPostExecute does not touch the array being
     * processed.
     */
    JSONArray SMarray = null;

    /**
     * The name is given to IntentService's worker thread.
     */
    public BackgroundServices() {
        super("Worker");
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

    }

    /**
     * Counts the network as available as soon as Android reports an active network; it is checked
     * before the first tick and before each chain step.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a network at start nothing is scheduled. START_STICKY asks the system to
        // recreate the service after it is killed, which runs this check again.
        if(isNetworkConnected()) {
            invokeWS();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops further ticks from posting work after the service is gone.
        if (timer != null) timer.cancel();
        Toast.makeText(this, "Service Destroyed", Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a notification with the default notification sound that opens MainActivity when
     * tapped and removes itself once tapped.
     */
    public void addNotification(String Title, String text) {
        Context context = getApplicationContext();

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(Title)
                        .setContentText(text)
                        .setSound(soundUri)
                        .setAutoCancel(true);

        Intent notificationIntent = new Intent(context, MainActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and refreshes its
        // extras on each call.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        try{
            // Notification id 0 is fixed, so each call replaces the notification shown by the
            // previous call.
            manager.notify(0, builder.build());
        }
        catch (Exception ex){

        }
    }

    /**
     * Startup order matters. Settings must be loaded before any request uses apiURL or ftpHost,
     * the schema script must run before the session query, and the session must be read before the
     * scheduler's first tick checks UserId. Any exception here means the timer is never started.
     */
    public void invokeWS(){
        try {
            // Pauses the calling thread for two seconds. That is the main thread when this is
            // called from onStartCommand.
            SystemClock.sleep(2000);
            SharedPreferences settings = getSharedPreferences("Kuldhara", Context.MODE_PRIVATE);
            // Keys missing from the "Kuldhara" preferences leave the defaults in the fields.
            apiURL = settings.getString("apiURL", apiURL);
            ftpHost = settings.getString("ftpHost", ftpHost);
            ftpPort = settings.getInt("ftpPort", ftpPort);
            db = this.openOrCreateDatabase(DbName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // asset as one string. It is split on ';' and each non-blank piece is executed. The
            // script runs on every start, so its statements must succeed against an existing
            // database, and no statement may contain a ';' inside a literal.
            for (String sql : new Scanner(getAssets().open("Kuldhara.sql")).useDelimiter("\\A").next().split(";")) {
                if (sql.trim().length() > 0) db.execSQL(sql);
            }
            // Only the first session row is used. With no rows, UserId stays 0, so each tick goes
            // through getUserid until a session appears.
            Cursor cc = db.rawQuery("SELECT nAgId,nBranchID,nUserId FROM UserSessionMaster",null);
            if (cc != null && cc.getCount() > 0) {
                cc.moveToFirst();
                String nAgId,BranchID;
                nAgId = cc.getString(0);
                BranchID = cc.getString(1);
                UserId=cc.getInt(2);
                // A null or non-numeric agent or branch value throws here and ends startup in the
                // catch below.
                AgID=Integer.parseInt(nAgId);
                branchID=Integer.parseInt(BranchID);
            }
            cc.close();
            // The scheduler keeps this connection and hands it to checkMaxId on ticks where UserId
            // is already known.
            syncfromBPscheduler(db);
        }
        catch (Exception ex){
            // Clears the main flag, in case a tick had set it, and drops foreground state.
            issyncfromBPrunning=false;
            toggleForeground();
            DebugLogger.WriteToFile("INVOKE WS ERROR: "+ex.getMessage());
        }
    }

    /**
     * Used by a tick when no user was known at startup. With a session it loads the ids and starts
     * both chains through checkMaxId. Without one it clears the flag the tick set, so the next
     * tick tries again.
     */
    public void getUserid(){
        try {
            // Reopens the database and replaces the shared field, which the later chain steps then
            // use.
            db = this.openOrCreateDatabase(DbName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            Cursor cc = db.rawQuery("SELECT nAgId,nBranchID,nUserId FROM UserSessionMaster",null);
            if (cc != null && cc.getCount() > 0) {
                cc.moveToFirst();
                String nAgId,BranchID;
                nAgId = cc.getString(0);
                BranchID = cc.getString(1);
                UserId=cc.getInt(2);
                AgID=Integer.parseInt(nAgId);
                branchID=Integer.parseInt(BranchID);
                checkMaxId(db);
            }
            else
            {
                // No session yet, so the flag is cleared to let the next tick retry.
                issyncfromBPrunning=false;
                toggleForeground();
            }
            cc.close();
        }
        catch (Exception ex){
            issyncfromBPrunning=false;
            toggleForeground();
            DebugLogger.WriteToFile("getUserid ERROR: "+ex.getMessage());
        }
    }

    /**
     * A single UNION ALL query returns six one-column rows in a fixed order: latest account
     * dlastvrdt, max customer id, max transaction record id, max code serial, max scheme id and
     * latest dlastvrupdate. They are read by position, so adding or reordering a subquery shifts
     * every value. max() over an empty table yields NULL, which getInt reads as 0. For example, if
     * CodeMaster's highest nSerialNo is 37, syncCodeMAster later sends "exec App_SyncCodeMAster
     * 37".
     */
    public void checkMaxId(SQLiteDatabase db){
        try{
            // ifnull turns "no active account" into "0", the value syncAccountMaster tests for.
            String qs = "select ifnull(max(dlastvrdt),'0') 'maxAcid1' from AccountMaster where cFlag='A' union all ";
            qs+="select max(nCustId) 'maxAcid1' from CustomerMaster where cFlag='A' union all ";
            qs+="select ifnull(max(nRecordid),0) 'maxAcid1' from TransactionMaster union all ";
            qs+="select max(nSerialNo) 'maxAcid1' from CodeMaster UNION ALL ";
            qs+="select max(nSchid) 'maxAcid1' from Schememaster UNION ALL ";
            qs+="select ifnull(max(dlastvrupdate),'0') 'maxAcid1' from AccountMaster where cFlag='A'";
            Cursor cc = db.rawQuery(qs, null);
            if (cc != null && cc.getCount() > 0)
            {
                cc.moveToFirst();
                // Read as a string because it is a date-time value that is passed back to the
                // server quoted.
                maxAcID = cc.getString(0);
                cc.moveToNext();
                // Active customers only, so pending local customers do not raise the mark.
                maxCustID = cc.getInt(0);

                cc.moveToNext();
                maxrecorodid = cc.getInt(0);
                cc.moveToNext();
                maxSerialNO = cc.getInt(0);
                cc.moveToNext();
                MaxSchid = cc.getInt(0);
                // The sixth row is taken with moveToLast rather than another moveToNext.
                cc.moveToLast();
                maxAcID2 = cc.getString(0);
                cc.close();

                // Both chains start here and run in parallel. The main flag was already set by the
                // tick. The loan flag is set right after the scheme request is sent and before the
                // loan request, and the next tick checks both flags.
                syncSchemeMAster();
                issyncLArunning = true;
                syncLoanMaster();
            }
        }
        catch (Exception ex){
            issyncfromBPrunning=false;
            toggleForeground();
            DebugLogger.WriteToFile("CHECK MAXID ERROR: "+ex.getMessage());
        }
    }


    /**
     * The TimerTask runs on the Timer's own thread and only posts to a Handler bound to the looper
     * of the thread that called this method, the main thread when started from onStartCommand. The
     * flag checks and the chain starts therefore run on that thread, just as the insert tasks'
     * onPostExecute steps do.
     */
    public void syncfromBPscheduler(final SQLiteDatabase db){
        // Must be created here, on the calling thread, so that posted work runs on that thread's
        // looper.
        final Handler handler = new Handler();
        // Cancelling a previous timer keeps repeated onStartCommand calls from stacking several
        // schedules.
        if (timer != null) timer.cancel();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask () {
            @Override
            public void run () {
                handler.post ( new Runnable () {
                    public void run () {
                        try {
                            DebugLogger.WriteToFile("SyncDATAScheduler: Scheduler started.");

                            // A tick that finds either chain still running only logs. A chain
                            // slower than two minutes therefore makes later ticks skip rather than
                            // overlap.
                            if(issyncfromBPrunning==false && issyncLArunning==false) {
                                if (isNetworkConnected()) {
                                    // The flag is set before any request so that a tick posted
                                    // meanwhile sees the chain as running; toggleForeground then
                                    // shows the foreground notification.
                                    issyncfromBPrunning = true;
                                    toggleForeground();
                                    // UserId 0 means no session row was found yet.
                                    if (UserId > 0) {
                                        checkMaxId(db);
                                    } else {
                                        getUserid();
                                    }
                                } else {
                                    // Nothing was started, so the flag is cleared, keeping
                                    // foreground state in step with the flags.
                                    DebugLogger.WriteToFile("SyncDATAScheduler: No connectivity found.");
                                    issyncfromBPrunning = false;
                                    toggleForeground();
                                }
                            }
                            else{
                                DebugLogger.WriteToFile("SyncDATAScheduler: sync already running...");
                            }
                        } catch (Exception e) {
                            DebugLogger.WriteToFile("SyncDATAScheduler: error: "+e.getMessage());
                            issyncfromBPrunning = false;
                            toggleForeground();
                        }
                    }
                });
            }
        };
        // Delay 0 runs the first tick at once; after that a run happens every 120000 ms. Each run
        // only posts, so it returns quickly.
        timer.schedule ( doAsynchronousTask, 0, 120000 ); // execute every 120000 ms (2 min)
    }

    /**
     * Derives foreground state from the two flags, so it must be called after every flag change.
     * If either chain is running, the service goes to the foreground under id 42 with a bare
     * Notification. When both are idle, stopForeground(true) also removes that notification.
     */
    private void toggleForeground() {
        // Both chains must be idle before the foreground state is dropped, so the end of one chain
        // does not remove it while the other still runs.
        if (!issyncfromBPrunning && !issyncLArunning) {
                try {
                    stopForeground(true);
                } catch (Exception ex) {
                }
        } else {
                Notification notification = new Notification();
                startForeground(42, notification);
        }
    }

    // a request that fails ends its chain, as an answer that can't be read does
    class SyncHandler extends JsonHttpResponseHandler {
        /**
         * True for the loan-chain requests and false for the main-chain ones; it picks which flag
         * a failed request clears.
         */
        boolean loanChain;

        SyncHandler(boolean loanChain) {
            this.loanChain = loanChain;
        }

        /**
         * Clears only its own chain's flag, so the other chain keeps running. toggleForeground
         * then leaves the foreground state only if that other chain is idle too.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            DebugLogger.WriteToFile("SyncFP: request fail. " + throwable);
            if (loanChain) issyncLArunning = false;
            else issyncfromBPrunning = false;
            toggleForeground();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Replies whose body is not JSON come here; the cast selects the JSONObject overload,
            // so they are handled like any other failure.
            onFailure(statusCode, headers, throwable, (JSONObject) null);
        }
    }

    // the values of a row that the server sent, in the order of the names, as a statement's parameters
    Object[] rowValues(JSONObject row, String... names) throws JSONException {
        // Builds the bind arguments for execSQL in the given order, which must match the
        // placeholder order of the statement. A name missing from the row makes get throw
        // JSONException, so the caller skips that row. For example, {"nSchID":5,"cSchName":null}
        // with names nSchID and cSchName gives [5, null].
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            values[i] = row.get(names[i]);
            // JSONObject.NULL is turned into Java null so that execSQL binds SQL NULL instead of
            // the text of the NULL object.
            if (values[i] == JSONObject.NULL) values[i] = null;
        }
        return values;
    }

    // a value written into an attribute of the XML that the server's query reads
    String xmlEncode(String value) {
        // TextUtils.htmlEncode escapes <, >, &, " and ', so a value cannot end the attribute or
        // the quoted exec text around it; O'Neil becomes O&#39;Neil. A null passes through, and
        // the callers' concatenation then writes the text "null".
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * First step of the main chain. It asks for schemes past MaxSchid; with MaxSchid 12 the query
     * is "exec App_SyncSchemeMaster 12". A reply without a "msg" array ends the chain here, and a
     * readable one is passed to insertSm.
     */
    public void syncSchemeMAster(){
        DebugLogger.WriteToFile("SyncFP SM: sync started.");
        RequestParams params = new RequestParams();

        String qs="exec App_SyncSchemeMaster "+MaxSchid;
        params.put("querys",qs);

        final AsyncHttpClient client= new AsyncHttpClient();
        // false: a failed request clears the main chain's flag.
        client.post(apiURL, params, new SyncHandler(false) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                try{
                    SMarray= new JSONArray();
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP SM: sync success with "+SMarray.length()+" records.");

                    // AsyncTask moves the SQLite writes off the main thread; the next step starts
                    // from its onPostExecute.
                    insertSm InsertTask=new insertSm();
                    InsertTask.execute(SMarray);
                }
                catch (JSONException je){
                    DebugLogger.WriteToFile("SyncFP SM: sync fail. "+je.getMessage());
                    issyncfromBPrunning=false;
                    toggleForeground();
                }

            }
        });
    }

    /**
     * Stores received schemes as delete-then-insert per nSchID, so a scheme sent again replaces
     * the stored one instead of duplicating it. A failing row is logged and skipped and does not
     * stop the others.
     */
    class insertSm extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

        /**
         * Uses the outer shared db, so its writes go through the same connection the main-thread
         * steps use.
         */
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            JSONArray SMarray = prmJSArray[0];
            int cnt = 0;
            JSONObject JDObj = null;
            String qsSm = "Select 1",values="";
            DebugLogger.WriteToFile("SyncFP SM: Sqlite db DML operation started");
            // An empty reply writes nothing, but onPostExecute still moves the chain on.
            if (SMarray.length() > 0) {
                qsSm = "INSERT INTO SchemeMaster(nSchId,nEntType,cSchCode,cSchName) VALUES";
                for (int i = 0; i < SMarray.length(); i++) {
                    // Counted up before the attempt and down in each catch, so the final count is
                    // the rows stored: of five rows with one lacking cSchCode, four are logged as
                    // inserted.
                    cnt += 1;
                    try {
                        JDObj = SMarray.getJSONObject(i);
                        values = " (?,?,?,?);";
                        // The arguments are built before the delete, so a row missing a key throws
                        // before its existing copy is removed.
                        Object[] args = rowValues(JDObj, "nSchID", "nEntType", "cSchCode", "cSchName");

                        // The statement uses the table name Schememaster while the insert uses
                        // SchemeMaster; SQLite table names ignore case, so both name the same
                        // table.
                        db.execSQL("Delete from Schememaster Where nSchID = ?", rowValues(JDObj, "nSchID"));
                        db.execSQL(qsSm+values, args);
                    } catch (SQLiteException se) {
                        // Each catch reverses the count taken for this row.
                        cnt -= 1;
                        DebugLogger.WriteToFile("SyncFP SM: insert errorSQL: for  " + qsSm + values + " error :" + se.getMessage());
                    } catch (JSONException je) {
                        cnt -= 1;
                        DebugLogger.WriteToFile("SyncFP SM: insert errorJSON: for  " + qsSm + values + " error :" + je.getMessage());
                    } catch (Exception ce) {
                        DebugLogger.WriteToFile("SyncFP SM: insert error: for  " + qsSm + values + " error :" + ce.getMessage());
                        cnt -= 1;
                    }
                }
                if (cnt > 0)
                    DebugLogger.WriteToFile("SyncFP SM: " + cnt + " record inserted");
            }

            return "";
        }


        /**
         * Runs on the main thread after the writes. It continues to the code master only if a
         * network is still available; otherwise it ends the main chain.
         */
        @Override
        protected void onPostExecute(String id) {
            SMarray= new JSONArray();
            if(isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncFP CM: started requesting.");
                syncCodeMAster();
            }
            else{
                DebugLogger.WriteToFile("SyncFP CM: No connectivity found.");
                issyncfromBPrunning=false;
                toggleForeground();
            }
        }

    }

    /**
     * Second main-chain step. It asks for codes past maxSerialNO, for example "exec
     * App_SyncCodeMAster 37", and passes the reply to insertCm.
     */
    public void syncCodeMAster(){
        RequestParams params = new RequestParams();

        String qs="exec App_SyncCodeMAster "+maxSerialNO;
        params.put("querys",qs);

        final AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL, params, new SyncHandler(false) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){

                SMarray= new JSONArray();
                try{
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP Cm: sync success with "+SMarray.length()+" records.");
                    insertCm InsertTask=new insertCm();
                    InsertTask.execute(SMarray);
                }
                catch (JSONException je){
                    DebugLogger.WriteToFile("SyncFP CM: sync fail. "+je.getMessage());
                    issyncfromBPrunning=false;
                    toggleForeground();
                }
            }
        });
    }

    /**
     * Stores received codes as delete-then-insert keyed on nSerialNo. The JSON keys nCtgId and
     * nCodeID fill the columns nCtgID and nCodeId by position in the argument list.
     */
    class insertCm extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            JSONArray SMarray = prmJSArray[0];
            int cnt = 0;
            JSONObject JDObj = null;
            String qsSm = "Select 1",values="";
            DebugLogger.WriteToFile("SyncFP CM: Sqlite db DML operation started");
            if (SMarray.length() > 0) {
                qsSm = "INSERT INTO CodeMaster(nSerialNo,nCtgID,nCodeId,cCodeName,nParentSerialNo) VALUES ";
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt += 1;
                    try {
                        JDObj = SMarray.getJSONObject(i);
                        String deleteCodeMQS="DELETE FROM  CodeMaster Where nSerialNo  = ?";
                        // Built before the delete, so a row lacking a key leaves its stored code
                        // untouched.
                        Object[] args = rowValues(JDObj, "nSerialNo", "nCtgId", "nCodeID", "cCodeName", "nParentSerialNo");
                        db.execSQL(deleteCodeMQS, rowValues(JDObj, "nSerialNo"));

                        values = " (?,?,?,?,?); ";
                        db.execSQL(qsSm+values, args);
                    } catch (SQLiteException se) {
                        cnt -= 1;
                        DebugLogger.WriteToFile("SyncFP CM: Insert errorSQL: for  " + qsSm + values + " error :" + se.getMessage());
                    } catch (JSONException je) {
                        cnt -= 1;
                        DebugLogger.WriteToFile("SyncFP CM: insert errorJSON: for  " + qsSm + values + " error :" + je.getMessage());
                    } catch (Exception ce) {
                        DebugLogger.WriteToFile("SyncFP CM: insert error: for  " + qsSm + values + " error :" + ce.getMessage());
                        cnt -= 1;
                    }
                }
                if (cnt > 0)
                    DebugLogger.WriteToFile("SyncFP CM: " + cnt + " record inserted");
            }

            return "";
        }

        /**
         * Passes control to sendTransactions, the first upload in the chain, only while a network
         * is available.
         */
        @Override
        protected void onPostExecute(String id) {
            SMarray= new JSONArray();
            if(isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncFP CUST: started requesting.");
                sendTransactions();
            }
            else{
                DebugLogger.WriteToFile("SyncFP CUST: No connectivity found.");
                issyncfromBPrunning=false;
                toggleForeground();
            }
        }

    }

    /**
     * Uploads pending transactions. It joins each one to its account and scheme, so only
     * transactions whose account and scheme exist locally are sent, and it orders them by creation
     * time. Each row becomes a DDS element. Attribute quotes are written as '' because the XML
     * sits inside a single-quoted literal of the exec text, where each pair stands for one quote.
     * With no pending rows, or nothing built, it goes straight to syncCustomerMaster.
     */
    public void sendTransactions(){
        // The column order here fixes the getString indexes used below: 0 is dVrDate, 3 nAcId, 6
        // nEntType (selected but not sent) and 12 cScrollMode.
        String qs = "SELECT Tm.dVrDate 'dVrDate',Tm.nCrAmt 'nCrAmt', ifnull(Tm.nPaneltyAmt,0) 'nPaneltyAmt',Tm.nAcId 'nAcId',Tm.nVrNo 'nVrNo',Tm.cIsSync 'cIsSync',Sm.nEntType,Tm.nDrAmt 'nDrAmt',Tm.nDocType 'nDocType',Tm.nAmtType 'nAmtType',Tm.dCreateDate 'dCreateDate',Tm.cFlag 'cFlag',Tm.cScrollMode 'cScrollMode' FROM TransactionMaster Tm INNER JOIN AccountMaster Am ON Tm.nAcId=Am.nAcID  inner join SchemeMaster Sm  on Sm.nSchId = Am.nSchID WHERE Tm.cIsSync='N' ORDER BY datetime(Tm.dCreatedate) ";
        Cursor cc = db.rawQuery(qs, null);
        String xmlString = "";
int cnt =0;
        if (cc != null && cc.getCount() > 0) {
            DebugLogger.WriteToFile("SyncTP SENDTRANS: total pending records "+cc.getCount());
            try {
                if (cc.moveToFirst()) {
                    do {cnt++;
                        // For nAcId 101 this starts <DDS nAcId=''101'', which the server reads as
                        // nAcId='101'.
                        xmlString+="<DDS nAcId=''" + cc.getString(3) + "'' nRcptAmt=''" + cc.getString(1) + "'' ";
                        xmlString+=" Panelty=''" + cc.getString(2) + "'' ";
                        xmlString+=" dVrDate=''" + cc.getString(0) + "'' nVrNo=''" + cc.getString(4) + "'' nDrAmt=''" + cc.getString(7) + "''";
                        xmlString+=" nDocType=''" + cc.getString(8) + "'' nAmtType=''" + cc.getString(9) + "'' dCreateDate=''" + cc.getString(10) + "''";
                        xmlString+=" cFlag=''" + cc.getString(11) + "'' cIsSync=''" + cc.getString(5) + "'' ";
                        xmlString+=" cScrollMode=''" + cc.getString(12) + "'' />";
                    } while (cc.moveToNext());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            cc.close();

            if(xmlString!="") {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: ready to send "+xmlString);
                AsyncHttpClient client= new AsyncHttpClient();
                RequestParams params = new RequestParams();
                // The whole XML becomes the first argument and UserId the second, for example
                // "exec App_InsertDDSScroll_new1 '<DDS .../>',7".
                String qs1 = "exec App_InsertDDSScroll_new1 '" + xmlString + "',"+UserId;
                params.put("querys", qs1);
                client.post(apiURL, params, new SyncHandler(false) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                        SMarray= new JSONArray();
                        try{
                            SMarray = response.getJSONArray("msg");
                            // The server confirms with msg[0].msg equal to "1"; any other answer
                            // leaves the rows pending, so they are sent again on a later run.
                            if(SMarray.getJSONObject(0).getString("msg").equals("1")){
                                // Only rows up to the record id taken in checkMaxId are marked as
                                // sent.
                                String updateQs="UPDATE TransactionMaster SET cIsSync='Y' WHERE cIsSync='N' and nRecordid<="+maxrecorodid;
                                db.execSQL(updateQs);
                            }
                        }
                        catch (JSONException je){
                            DebugLogger.WriteToFile("SyncTP SENDTRANS: sync error "+je.getMessage());
                        }

                        // Called whatever the reply said, even after a JSONException, so an
                        // unreadable reply here does not end the chain.
                        syncCustomerMaster();

                    }
                });
            }
            else{
                syncCustomerMaster();
            }
        }
        else{
            syncCustomerMaster();
        }
    }

    /**
     * Asks for customers of this agent and branch past maxCustID. With agent 3, branch 9 and
     * maxCustID 250 the text is "exec App_SyncCustomerMaster 3,9,250". The reply goes to
     * insertCust.
     */
    public void syncCustomerMaster(){
        RequestParams params = new RequestParams();
        String qs="exec App_SyncCustomerMaster "+AgID+","+branchID+","+maxCustID;
        params.put("querys",qs);

        final  AsyncHttpClient client= new AsyncHttpClient();
        client.post(apiURL, params, new SyncHandler(false) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                SMarray= new JSONArray();
                try{
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP CUST: sync success with "+SMarray.length()+" records.");
                    insertCust InsertTask=new insertCust();
                    InsertTask.execute(SMarray);

                }
                catch (JSONException je){
                    DebugLogger.WriteToFile("SyncFP CUST: sync fail. "+je.getMessage());
                    issyncfromBPrunning=false;
                    toggleForeground();
                }
            }
        });
    }

    /**
     * Stores received customers. Only the active (cFlag 'A') copy with the same nCustId is
     * deleted, and the insert sets cFlag to 'A'.
     */
    class insertCust extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            JSONArray SMarray = prmJSArray[0];
            int cnt = 0;
            JSONObject CUSTObj = null;
            String qsSm = "Select 1",values="";
            DebugLogger.WriteToFile("SyncFP CUST: Sqlite db DML operation started");
            if (SMarray.length() > 0) {
                qsSm = "INSERT INTO CustomerMaster(nCustId,cFName,cLName,cFatherName,dDob,nAge,cGender,cAddress,nStateId,nDistrictId,nCityId,cPIN,cPhone,cMobile,nBranchId,nMemberShipNo,cMaritalStatus,nIdProofId,cIdProofValue,nAddProofId,cAddProofValue,cNomineeName,nNomineeRelation,nNomineeAge,cNomineeAddress,cMemberType,cPan,cFlag,cRelation,nMaritalSatus) VALUES ";
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt += 1;
                    try {
                        CUSTObj = SMarray.getJSONObject(i);
                        String deleteCMQs= "DELETE FROM CustomerMaster WHERE cFlag='A' AND nCustId=?";
                        // Values bind by position, so the JSON key cPIN1 fills column cPIN and
                        // nMaritalStatus fills cMaritalStatus. The 29 names must match the 29
                        // placeholders around the fixed 'A'.
                        Object[] args = rowValues(CUSTObj, "nCustId", "cFName", "cLName", "cFatherName", "dDob", "nAge", "cGender", "cAddress", "nStateId", "nDistrictId", "nCityId", "cPIN1", "cPhone", "cMobile", "nBranchId", "nMemberShipNo", "nMaritalStatus", "nIdProofId", "cIdProofValue", "nAddProofId", "cAddProofValue", "cNomineeName", "nNomineeRelation", "nNomineeAge", "cNomineeAddress", "cMemberType", "cPan", "cRelation", "nMaritalSatus");
                        db.execSQL(deleteCMQs, rowValues(CUSTObj, "nCustId"));
                        // The literal 'A' sits at the cFlag position, the 28th of the 30 columns,
                        // between cPan and cRelation.
                        values = " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'A',?,?); ";
                        db.execSQL(qsSm + values, args);
                        DebugLogger.WriteToFile("Customer add query: "+qsSm + values);
                    } catch (SQLiteException se) {
                        cnt -= 1;
                        DebugLogger.WriteToFile("SyncFP CUST: Insert errorSQL: for  " + qsSm + values + " error :" + se.getMessage());
                    } catch (JSONException je) {
                        cnt -= 1;
                        DebugLogger.WriteToFile("SyncFP CUST: insert errorJSON: for  " + qsSm + values + " error :" + je.getMessage());
                    } catch (Exception ce) {
                        cnt -= 1;
                        DebugLogger.WriteToFile("SyncFP CUST: insert error: for  " + qsSm + values + " error :" + ce.getMessage());
                    }
                }
                if (cnt > 0)
                    DebugLogger.WriteToFile("SyncFP CUST: " + cnt + " record inserted");
            }

            return "";
        }

        /**
         * Moves on to the account pull only while a network is available.
         */
        @Override
        protected void onPostExecute(String id) {
            SMarray= new JSONArray();
            if(isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncFP AM: started requesting.");
                syncAccountMaster();
            }
            else{
                DebugLogger.WriteToFile("SyncFP Am: No connectivity found.");
                issyncfromBPrunning=false;
                toggleForeground();
            }
        }

    }

    /**
     * Asks for accounts of this agent and branch. With no active account, maxAcID is "0" and the
     * request carries two arguments, for example "exec App_SyncAccountMaster1 3,9". Otherwise the
     * latest dlastvrdt is added as a quoted third argument. The reply goes to insertAm.
     */
    public void syncAccountMaster(){
        RequestParams params = new RequestParams();
        String qs="";
        if(maxAcID.equals("0"))
            qs="exec App_SyncAccountMaster1 " + AgID +"," + branchID;
        else
            qs="exec App_SyncAccountMaster1 " + AgID +"," + branchID +",'"+ maxAcID+"'";
        params.put("querys",qs);

        final  AsyncHttpClient client= new AsyncHttpClient();
        client.post(apiURL, params, new SyncHandler(false) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){

                SMarray= new JSONArray();
                try{
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP AM: sync success with Account "+SMarray.length()+" records.");
                    insertAm InsertTask=new insertAm();
                    InsertTask.execute(SMarray);
                }
                catch (JSONException je){
                    DebugLogger.WriteToFile("SyncFP AM: sync fail. "+je.getMessage());
                    issyncfromBPrunning=false;
                    toggleForeground();
                }
            }
        });
    }

    /**
     * Stores received accounts as synced rows. Only a copy already marked cIsSync 'Y' is deleted,
     * so a local pending account with the same nAcID stays alongside the new row.
     */
    class insertAm extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            JSONArray SMarray = prmJSArray[0];
            int cnt = 0;
            JSONObject JS = null;
            String qsSm = "Select 1",values="";
            DebugLogger.WriteToFile("SyncFP AM: Sqlite db DML operation started Account");
            if (SMarray.length() > 0) {
                // dlastvrdt is filled from the row's lastvrdttm, which is the value checkMaxId
                // later reads back as maxAcID.
                qsSm="INSERT INTO AccountMaster(nAcID,nCustID,cAccCode,dOpeningDate,cAcStatus,nBranchID,nSchID,nHolderTYpe,cLinkAcNo,nAgentId,nAgentLevelId,AgentPath,cPRDMode,dDateofEffect,dEnddt,dFirstEmidt,nEmi,nPRD,nPrincipalAmt,nCurBal,cFlag,nColAgentId,Totalcredit,Instmode,OldAccount,Plancode,cIsSync,dlastvrdt) VALUES ";
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt += 1;
                    try {
                        JS = SMarray.getJSONObject(i);
                        String deleteAMQs="DELETE FROM  AccountMaster WHERE  cIsSync='Y' and nAcID=?";
                        // Positional mapping again: JSON cMode fills cPRDMode and nColAgentID
                        // fills nColAgentId. The 26 names match the 26 placeholders around the
                        // fixed 'A' and 'Y'.
                        Object[] args = rowValues(JS, "nAcID", "nCustID", "cAccCode", "dOpeningDate", "cAcStatus", "nBranchID", "nSchID", "nHolderTYpe", "cLinkAcNo", "nAgentId", "nAgentLevelId", "AgentPath", "cMode", "dDateofEffect", "dEnddt", "dFirstEmidt", "nEmi", "nPRD", "nPrincipalAmt", "nCurBal", "nColAgentID", "Totalcredit", "Instmode", "OldAccount", "Plancode", "lastvrdttm");
                        // 'A' is the cFlag position and 'Y' the cIsSync position, so pulled
                        // accounts never count as pending uploads.
                        values = " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'A',?,?,?,?,?,'Y',?); ";

                        db.execSQL(deleteAMQs, rowValues(JS, "nAcID"));
                        db.execSQL(qsSm + values, args);
                    } catch (SQLiteException se) {
                        cnt -= 1;
                        DebugLogger.WriteToFile("SyncFP AM: Insert errorSQL: for  " + qsSm + values + " error :" + se.getMessage());
                    } catch (JSONException je) {
                        cnt -= 1;
                        DebugLogger.WriteToFile("SyncFP AM: insert errorJSON: for  " + qsSm + values + " error :" + je.getMessage());
                    } catch (Exception ce) {
                        DebugLogger.WriteToFile("SyncFP AM: insert error: for  " + qsSm + values + " error :" + ce.getMessage());
                        cnt -= 1;
                    }
                }
                if (cnt > 0)
                    DebugLogger.WriteToFile("SyncFP AM: " + cnt + " record inserted");
            }

            return "";
        }

        /**
         * Starts the balance refresh only while a network is available.
         */
        @Override
        protected void onPostExecute(String id) {
            SMarray= new JSONArray();
            if(isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: started requesting.");
                syncAccountMasterUpdate();
            }
            else{
                DebugLogger.WriteToFile("SyncTP SENDTRANS: No connectivity found.");
                issyncfromBPrunning=false;
                toggleForeground();
            }
        }

    }


    /**
     * Asks for balance changes for this agent and branch, with no high-water mark, and passes them
     * to insertAmUpdate.
     */
    public void syncAccountMasterUpdate(){
        RequestParams params = new RequestParams();
        String qs="exec App_SyncAccountMaster2 " + AgID +"," + branchID ;
        params.put("querys",qs);

        final  AsyncHttpClient client= new AsyncHttpClient();
        client.post(apiURL, params, new SyncHandler(false) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){

                SMarray= new JSONArray();
                try{
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP AM2: sync success with Account "+SMarray.length()+" records.");
                    insertAmUpdate InsertTask=new insertAmUpdate();
                    InsertTask.execute(SMarray);
                }
                catch (JSONException je){
                    DebugLogger.WriteToFile("SyncFP AM2: sync fail. "+je.getMessage());
                    issyncfromBPrunning=false;
                    toggleForeground();
                }
            }
        });
    }

    /**
     * Applies balance and last-update changes by nAcID, then uploads local files over FTP. Both
     * happen off the main thread, before onPostExecute starts the next request.
     */
    class insertAmUpdate extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

        /**
         * An update for an nAcID that is not stored changes nothing but is still counted as
         * inserted.
         */
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            JSONArray SMarray = prmJSArray[0];
            int cnt = 0;
            JSONObject JS = null;
            String qsSm = "";
            DebugLogger.WriteToFile("SyncFP AM2: Sqlite db DML operation started Account");
            if (SMarray.length() > 0) {
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt += 1;
                    try {
                        JS = SMarray.getJSONObject(i);
                        // nCurBal, Totalcredit and nAcID go into the statement text unquoted, so
                        // they must be numeric for it to parse. A failing row is logged and
                        // skipped.
                        qsSm="Update AccountMaster set dlastvrupdate= '"+JS.getString("lastvrdttm")+"',nCurBal="+JS.getString("nCurBal")+",Totalcredit="+JS.getString("Totalcredit")+" where nAcID="+JS.getString("nAcID")+"; ";
                        db.execSQL(qsSm);
                    } catch (SQLiteException se) {
                        cnt -= 1;
                        DebugLogger.WriteToFile("SyncFP AM: Insert errorSQL: for  " + qsSm + " error :" + se.getMessage());
                    } catch (JSONException je) {
                        cnt -= 1;
                        DebugLogger.WriteToFile("SyncFP AM: insert errorJSON: for  " + qsSm + " error :" + je.getMessage());
                    } catch (Exception ce) {
                        DebugLogger.WriteToFile("SyncFP AM: insert error: for  " + qsSm + " error :" + ce.getMessage());
                        cnt -= 1;
                    }
                }
                if (cnt > 0)
                    DebugLogger.WriteToFile("SyncFP AMUpdate: " + cnt + " record inserted");
            }

            // upload the files in Documents/Kuldhara to the FTP server, then delete locally those it took
            try {
                // The ten-second timeout bounds only the connection attempt.
                FTPClient mFtpClient = new FTPClient();
                mFtpClient.setConnectTimeout(10000);
                mFtpClient.connect(ftpHost, ftpPort);
                // The login result is only logged; the reply check below reads the code of this
                // login reply.
                boolean status = mFtpClient.login("FTP_USER", "FTP_PASSWORD");
                Log.e("isFTPConnected", String.valueOf(status));
                DebugLogger.WriteToFile("Is FTP Connected");

                // check connection
                if (FTPReply.isPositiveCompletion(mFtpClient.getReplyCode())) {
                    DebugLogger.WriteToFile("Now FTP Connected");
                    // Binary mode keeps file bytes unchanged, and passive mode has the client open
                    // the data connections.
                    mFtpClient.setFileType(mFtpClient.BINARY_FILE_TYPE);
                    mFtpClient.enterLocalPassiveMode();
                    Log.e("Size", String.valueOf(mFtpClient.listFiles().length));
                    mFtpClient.changeWorkingDirectory("/PMCCSLFTP/");

                    File docDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                    File appDir = new File(docDir, "Kuldhara");
                    File[] filelist = appDir.listFiles();
                    // One flag per entry in filelist, set only when storeFile reports success. If
                    // the folder does not exist, listFiles returns null, and the outer catch ends
                    // the upload.
                    boolean[] sent = new boolean[filelist.length];
                    DebugLogger.WriteToFile("FTP directory connected");
                    // Directories are skipped, and a failed file is logged without stopping the
                    // rest.
                    for (int i = 0; i < filelist.length; i++) {
                        if (filelist[i].isFile()) {
                            System.out.println("File " + filelist[i].getName());
                            try (FileInputStream srcFileStream = new FileInputStream(filelist[i].getPath())) {
                                // Files go to /PMCCSLFTP/ under their local name.
                                status = mFtpClient.storeFile("/PMCCSLFTP/" + filelist[i].getName(), srcFileStream);
                                sent[i] = status;
                                Log.e("Status", String.valueOf(status));
                                DebugLogger.WriteToFile("FTP status" + String.valueOf(status));
                            } catch (Exception e) {
                                e.printStackTrace();
                                DebugLogger.WriteToFile("FTP ERROR" + e);
                            }
                        }
                    }
                    // Deletion waits until every upload is tried, and only files with a confirmed
                    // upload are removed; the rest stay for the next run.
                    for (int i = 0; i < filelist.length; i++) {
                        File filetodelete = new File(filelist[i].getPath());
                        if (sent[i]) filetodelete.delete();
                    }

                }
                mFtpClient.logout();
                mFtpClient.disconnect();



            } catch(Exception e) {
                DebugLogger.WriteToFile("FTP Connection fail1 :"+e);
                e.printStackTrace();
            }

            return "";
        }

        /**
         * Goes on to the server's list of deleted accounts only while a network is available.
         */
        @Override
        protected void onPostExecute(String id) {
            SMarray= new JSONArray();
            if(isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: started requesting.");
                syncAccountMasterDelete();
            }
            else{
                DebugLogger.WriteToFile("SyncTP SENDTRANS: No connectivity found.");
                issyncfromBPrunning=false;
                toggleForeground();
            }
        }

    }


    /**
     * Asks which accounts of this agent and branch are to be removed locally, and passes them to
     * insertAmDelete.
     */
    public void syncAccountMasterDelete(){
        RequestParams params = new RequestParams();
        String qs="exec App_SyncAccountMaster3 " + AgID +"," + branchID ;
        params.put("querys",qs);

        final  AsyncHttpClient client= new AsyncHttpClient();
        client.post(apiURL, params, new SyncHandler(false) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){

                SMarray= new JSONArray();
                try{
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP AM2: sync success with Account "+SMarray.length()+" records.");
                    insertAmDelete InsertTask=new insertAmDelete();
                    InsertTask.execute(SMarray);
                }
                catch (JSONException je){
                    DebugLogger.WriteToFile("SyncFP AM2: sync fail. "+je.getMessage());
                    issyncfromBPrunning=false;
                    toggleForeground();
                }
            }
        });
    }

    /**
     * Removes each listed account by nAcID.
     */
    class insertAmDelete extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

        /**
         * Rows whose nAcID matches nothing still count toward the logged total.
         */
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            JSONArray SMarray = prmJSArray[0];
            int cnt = 0;
            JSONObject JS = null;
            String qsSm = "";
            DebugLogger.WriteToFile("SyncFP AM2: Sqlite db DML operation started Account");
            if (SMarray.length() > 0) {
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt += 1;
                    try {
                        JS = SMarray.getJSONObject(i);
                        // No cIsSync condition, so a pending local copy with that id is removed as
                        // well.
                        qsSm="DELETE FROM AccountMaster WHERE nAcID="+JS.getString("nAcID")+";";
                        db.execSQL(qsSm);
                    } catch (SQLiteException se) {
                        cnt -= 1;
                        DebugLogger.WriteToFile("SyncFP AM: Insert errorSQL: for  " + qsSm + " error :" + se.getMessage());
                    } catch (JSONException je) {
                        cnt -= 1;
                        DebugLogger.WriteToFile("SyncFP AM: insert errorJSON: for  " + qsSm + " error :" + je.getMessage());
                    } catch (Exception ce) {
                        DebugLogger.WriteToFile("SyncFP AM: insert error: for  " + qsSm + " error :" + ce.getMessage());
                        cnt -= 1;
                    }
                }
                if (cnt > 0)
                    DebugLogger.WriteToFile("SyncFP AMUpdate: " + cnt + " record inserted");
            }

            return "";
        }

        /**
         * Continues to the final upload only while a network is available.
         */
        @Override
        protected void onPostExecute(String id) {
            SMarray= new JSONArray();
            if(isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: started requesting.");
                sendCustomerMaster();
            }
            else{
                DebugLogger.WriteToFile("SyncTP SENDTRANS: No connectivity found.");
                issyncfromBPrunning=false;
                toggleForeground();
            }
        }

    }


    /**
     * Last main-chain step. It uploads pending customers and accounts in one request. Columns are
     * read by position from SELECT *, so the indexes below depend on the column order created by
     * the schema script. The wrappers are always sent, even with no pending rows, for example
     * "exec App_InsertProvisionAccount '<Custxml></Custxml>','<Acxml></Acxml>',7".
     */
    public void sendCustomerMaster(){
        DebugLogger.WriteToFile("SyncTP SENDCUST: sync started.");
        String qs = "SELECT * FROM CustomerMaster WHERE cIsSync='N'";
        int cnt=0;
        Cursor cc = db.rawQuery(qs,null);
        // The root element is opened before the rows and closed after them, so the wrapper is
        // present even when nothing is pending.
        String xmlString="<Custxml>";
        if (cc != null && cc.getCount() > 0) {
            DebugLogger.WriteToFile("SyncTP SENDCUST: "+cc.getCount()+" records pending");
            try {
                if (cc.moveToFirst()) {
                    do {
                        cnt++;
                        // Each value is escaped with xmlEncode, and its attribute quotes are
                        // doubled for the single-quoted exec text.
                        xmlString += " <Custxml nCustId=''" + xmlEncode(cc.getString(0)) + "'' cFName=''" + xmlEncode(cc.getString(1)) + "'' cLName=''" + xmlEncode(cc.getString(2)) + "'' cFatherName=''" + xmlEncode(cc.getString(3)) + "'' ";
                        xmlString += " dDob=''" + xmlEncode(cc.getString(4)) + "'' nAge=''" + xmlEncode(cc.getString(5)) + "'' cGender=''" + xmlEncode(cc.getString(6)) + "'' cAddress=''" + xmlEncode(cc.getString(7)) + "'' nStateId=''" + xmlEncode(cc.getString(8)) + "'' ";
                        xmlString += " nDistrictId=''" + xmlEncode(cc.getString(9)) + "'' nCityId=''" + xmlEncode(cc.getString(10)) + "'' cPIN=''" + xmlEncode(cc.getString(11)) + "'' cPhone=''" + xmlEncode(cc.getString(12)) + "'' nBranchId=''" + xmlEncode(cc.getString(13)) + "'' ";
                        xmlString += " cMaritalStatus=''" + xmlEncode(cc.getString(15)) + "'' nIdProofId=''" + xmlEncode(cc.getString(16)) + "'' cIdProofValue=''" + xmlEncode(cc.getString(17)) + "'' nAddProofId=''" + xmlEncode(cc.getString(18)) + "'' ";
                        xmlString += " cAddProofValue=''" + xmlEncode(cc.getString(19)) + "'' cNomineeName=''" + xmlEncode(cc.getString(20)) + "'' nNomineeRelation=''" + xmlEncode(cc.getString(21)) + "'' nNomineeAge=''" + xmlEncode(cc.getString(22)) + "'' ";
                        xmlString += " cNomineeAddress=''" + xmlEncode(cc.getString(23)) + "'' cMemberType=''" + xmlEncode(cc.getString(24)) + "'' cPan=''" + xmlEncode(cc.getString(25)) + "'' dCreatedate=''" + xmlEncode(cc.getString(27)) + "'' cRel=''" + xmlEncode(cc.getString(28)) + "'' ";
                        xmlString += " nShareAmt=''" + xmlEncode(cc.getString(29)) + "'' nAdmissionFees=''" + xmlEncode(cc.getString(30)) + "'' nMembershipFees=''" + xmlEncode(cc.getString(31)) + "'' cCustType=''" + xmlEncode(cc.getString(32)) + "''  />";
                    } while (cc.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLogger.WriteToFile("SyncTP SENDCUST: "+cnt+" records will be send.");
        }
        cc.close();
        // Closed whether or not any row was added.
        xmlString+="</Custxml>";
        cnt=0;
        qs = "SELECT * FROM AccountMaster WHERE cIsSync='N'";
        cc = db.rawQuery(qs,null);

        String AcDetailxmlString="<Acxml>";
        if (cc != null && cc.getCount() > 0) {
            DebugLogger.WriteToFile("SyncTP SENDCUST AC: "+cc.getCount()+" records pending.");
            DebugLogger.WriteToFile("Tester: "+cc);
            try {
                if (cc.moveToFirst()) {
                    do {cnt++;
                        // Positional reads: index 2 is sent as nAcID and index 1 as nColAgentId,
                        // following the table's column order.
                        AcDetailxmlString+="<Acxml nAcID=''" +xmlEncode(cc.getString(2))+"'' nCustID=''"+xmlEncode(cc.getString(3))+"'' nBranchID=''"+xmlEncode(cc.getString(7))+"'' ";
                        AcDetailxmlString+=" nSchID=''" +xmlEncode(cc.getString(8))+"'' nHolderTYpe=''"+xmlEncode(cc.getString(9))+"'' cPRDMode=''"+xmlEncode(cc.getString(14))+"'' ";
                        AcDetailxmlString+=" dDateofEffect=''" +xmlEncode(cc.getString(15))+"'' dEnddt=''"+xmlEncode(cc.getString(16))+"'' nPRD=''"+xmlEncode(cc.getString(19))+"'' nPrincipalAmt=''"+xmlEncode(cc.getString(20))+"''  ";
                        AcDetailxmlString+=" iIntRate=''" +xmlEncode(cc.getString(23))+"'' nMaturityAmt=''"+xmlEncode(cc.getString(24))+"'' cNomineeName=''"+xmlEncode(cc.getString(25))+"'' nNomineeRelation=''"+xmlEncode(cc.getString(26))+"''  ";
                        AcDetailxmlString+=" nNomineeAge=''" +xmlEncode(cc.getString(27))+"'' cNomineeAddress=''"+xmlEncode(cc.getString(28))+"''  cMinorName=''"+xmlEncode(cc.getString(29))+"'' cAcType=''"+xmlEncode(cc.getString(31))+"'' cAcStatus=''"+xmlEncode(cc.getString(6))+"'' nAdditionalAmt=''"+xmlEncode(cc.getString(33))+"'' nMeetingPlace=''"+xmlEncode(cc.getString(34))+"'' nColGroup=''"+xmlEncode(cc.getString(30))+"'' nAgentId=''"+xmlEncode(cc.getString(11))+"'' nColAgentId=''"+xmlEncode(cc.getString(1))+"'' />";
                    } while (cc.moveToNext());
                }
            } catch (Exception e) {
                DebugLogger.WriteToFile("SyncTP SENDCUST AC Error: "+e);
                e.printStackTrace();
            }
            DebugLogger.WriteToFile("SyncTP SENDCUST AC: "+cnt+" will be send.");
        }
        cc.close();
        AcDetailxmlString+="</Acxml>";
        AsyncHttpClient client= new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The customer XML and the account XML go as two quoted arguments, followed by UserId.
        String qs1="exec App_InsertProvisionAccount '"+xmlString+"','"+AcDetailxmlString+"'," + UserId;
        params.put("querys",qs1);
        client.post(apiURL, params, new SyncHandler(false) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                SMarray= new JSONArray();
                try{
                    SMarray = response.getJSONArray("msg");
                    // Only the confirmation "1" removes the pending rows; otherwise they stay and
                    // are sent again on a later run.
                    if(SMarray.getJSONObject(0).getString("msg").equals("1")){
                        DebugLogger.WriteToFile("SyncTP SENDCUST : sync success.");
                        // Pending customers and accounts are deleted rather than marked as synced.
                        String updateQs="Delete from CustomerMaster WHERE cIsSync='N'";
                        db.execSQL(updateQs);

                        updateQs="Delete from AccountMaster WHERE cIsSync='N'";
                        db.execSQL(updateQs);
                    }
                }
                catch (JSONException je){
                }
                // The main chain ends here whatever the reply held. The next tick can start again
                // once the loan chain is idle too.
                issyncfromBPrunning=false;
                toggleForeground();
            }
        });

    }


    /* Loan Application Module*/

    public void syncLoanMaster(){
        // First loan-chain step, under the loan flag set in checkMaxId. The query text is "select
        // 1". A reply with a "msg" array goes to insertLa, and anything else ends the loan chain.
        DebugLogger.WriteToFile("SyncFP LA: sync started.");
        RequestParams params = new RequestParams();
        String qs="select 1";
        params.put("querys",qs);

        final  AsyncHttpClient client= new AsyncHttpClient();
        // true: a failed request clears the loan flag, not the main one.
        client.post(apiURL, params, new SyncHandler(true) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                try{
                    SMarray= new JSONArray();
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP LA: sync success with "+SMarray.length()+" records.");
                    insertLa InsertTask=new insertLa();
                    InsertTask.execute(SMarray);
                }
                catch (JSONException je){
                    DebugLogger.WriteToFile("SyncFP LA: sync fail. "+je.getMessage());
                    issyncLArunning=false;
                    toggleForeground();
                }
            }
        });
    }

    /**
     * Hands off to the loan upload from onPostExecute.
     */
    class insertLa extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

        /**
         * Writes nothing to the local database for the received array.
         */
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            JSONArray SMarray = prmJSArray[0];
            int cnt = 0;
            DebugLogger.WriteToFile("SyncFP LA: Sqlite db DML operation started");
            if (SMarray.length() > 0 && cnt > 0)
                DebugLogger.WriteToFile("SyncFP LA: " + cnt + " record inserted");

            return "";
        }

        /**
         * Sends the pending loan applications only while a network is available; otherwise it ends
         * the loan chain.
         */
        @Override
        protected void onPostExecute(String id) {
            SMarray= new JSONArray();
            if(isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncFP LA: started requesting.");
                sendLoanApplication();
            }
            else{
                DebugLogger.WriteToFile("SyncFP LA: No connectivity found.");
                issyncLArunning=false;
                toggleForeground();
            }
        }

    }

    /**
     * Uploads pending loan applications as loanxml elements read by position, columns 0 to 43 of
     * SELECT *, so their order must match the Loan_Application table. The wrapper is sent even
     * when empty, and the loan flag is cleared once any reply arrives.
     */
    public void sendLoanApplication(){
        DebugLogger.WriteToFile("SyncTP SENDLOAN: sync started.");
        String qs = "SELECT * FROM Loan_Application WHERE cIsSync='N'";
        int cnt=0;
        Cursor cc = db.rawQuery(qs,null);
        String loanappxmlString="<loanxml>";
        if (cc != null && cc.getCount() > 0) {
            DebugLogger.WriteToFile("SyncTP SENDLOAN: "+cc.getCount()+" records pending");
            try {
                if (cc.moveToFirst()) {
                    do {
                        cnt++;
                        // Values are escaped with xmlEncode, and attribute quotes are doubled for
                        // the single-quoted exec text.
                        loanappxmlString += "<loanxml nCustID=''" + xmlEncode(cc.getString(0))+"'' Account_Type=''" + xmlEncode(cc.getString(1))+"'' First_Name=''" + xmlEncode(cc.getString(2))+"'' ";
                        loanappxmlString += " Last_Name=''" + xmlEncode(cc.getString(3))+"'' cRelation=''" + xmlEncode(cc.getString(4))+"'' Relative_Name=''" + xmlEncode(cc.getString(5))+"'' ";
                        loanappxmlString += " cDOB=''" + xmlEncode(cc.getString(6))+"'' cAge=''" + xmlEncode(cc.getString(7))+"''  cGender=''" + xmlEncode(cc.getString(8))+"'' cMarital_Status=''" + xmlEncode(cc.getString(9))+"''";
                        loanappxmlString += " Id_Proof=''" + xmlEncode(cc.getString(10))+"'' Id_Proof_Value=''" + xmlEncode(cc.getString(11))+"'' Address_Proof=''" + xmlEncode(cc.getString(12))+"'' ";
                        loanappxmlString += " Address_Proof_Value=''" + xmlEncode(cc.getString(13))+"'' cPhone=''" + xmlEncode(cc.getString(14))+"'' cMobile=''" + xmlEncode(cc.getString(15))+"''  cPan_Number=''" + xmlEncode(cc.getString(16))+"'' ";
                        loanappxmlString += " cState=''" + xmlEncode(cc.getString(17))+"'' cDistrict=''" + xmlEncode(cc.getString(18))+"'' cVillage=''" + xmlEncode(cc.getString(19))+"'' cPincode=''" + xmlEncode(cc.getString(20))+"''";
                        loanappxmlString += " cAddress=''" + xmlEncode(cc.getString(21))+"'' cNominee_Name=''" + xmlEncode(cc.getString(22))+"'' cNominee_Relation=''" + xmlEncode(cc.getString(23))+"'' ";
                        loanappxmlString += " cNominee_Age=''" + xmlEncode(cc.getString(24))+"'' cNominee_Address=''" + xmlEncode(cc.getString(25))+"'' Loan_Perpose=''" + xmlEncode(cc.getString(26))+"'' ";
                        loanappxmlString += " Loan_Amount=''" + xmlEncode(cc.getString(27))+"'' Additional_Deposite=''" + xmlEncode(cc.getString(28))+"'' Agent_Code=''" + xmlEncode(cc.getString(29))+"'' ";
                        loanappxmlString += " Form_Submittion_Date=''" + xmlEncode(cc.getString(30))+"'' Location_Photo=''" + xmlEncode(cc.getString(31))+"'' Cust_Photo=''" + xmlEncode(cc.getString(32))+"'' ";
                        loanappxmlString += " Cust_Sig=''" + xmlEncode(cc.getString(33))+"'' Cust_Idproof=''" + xmlEncode(cc.getString(34))+"'' Cust_Addprooffront=''" + xmlEncode(cc.getString(35))+"'' Cust_Addproofback=''" + xmlEncode(cc.getString(36))+"'' Location=''" + xmlEncode(cc.getString(37))+"'' ";
                        loanappxmlString += " cIsSync=''" + xmlEncode(cc.getString(38))+"'' cIsApprov=''" + xmlEncode(cc.getString(39))+"'' nLoanAppId=''" + xmlEncode(cc.getString(40))+"'' Cust_Bank=''" + xmlEncode(cc.getString(41))+"'' ";
                        loanappxmlString += " Cust_Account=''" + xmlEncode(cc.getString(42))+"'' Cust_Ifsc =''" + xmlEncode(cc.getString(43))+"'' ";
                        loanappxmlString += " /> ";
                    } while (cc.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLogger.WriteToFile("SyncTP SENDLOAN: "+cnt+" records will be send.");
        }
        cc.close();
        // Closed whether or not any row was added.
        loanappxmlString+="</loanxml>";
        AsyncHttpClient client= new AsyncHttpClient();
        RequestParams params = new RequestParams();

        // Logs the whole exec text, including every application's escaped values, before sending.
        DebugLogger.WriteToFile("exec App_InsertProvisionAccountnew '" + loanappxmlString + "'," + UserId);

        // The XML is the first quoted argument and UserId the second.
        String qs1="exec App_InsertProvisionAccountnew '"+loanappxmlString+"'," + UserId;
        params.put("querys",qs1);
        client.post(apiURL, params, new SyncHandler(true) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                SMarray= new JSONArray();
                try{
                    SMarray = response.getJSONArray("msg");
                    // Only the confirmation "1" removes the pending applications; otherwise they
                    // are sent again on a later run.
                    if(SMarray.getJSONObject(0).getString("msg").equals("1")){
                        DebugLogger.WriteToFile("SyncTP SENDLOAN : sync success.");
                        String updateQs="Delete from Loan_Application WHERE cIsSync='N'";
                        db.execSQL(updateQs);
                    }
                }
                catch (JSONException je){
                }
                // Ends the loan chain whatever the reply held, so the next tick can start once the
                // main chain is idle.
                issyncLArunning=false;
                toggleForeground();
            }
        });
    }
}

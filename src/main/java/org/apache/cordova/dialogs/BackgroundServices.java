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

public class BackgroundServices extends IntentService {
    String DbName = "Kuldhara.db";
    boolean issyncfromBPrunning = false;
    SQLiteDatabase db = null;
    int maxCustID = 0;
    int maxRecordID = 0;
    int maxSerialNO = 0;
    int branchID = 855;
    int AgID=0;
    int UserId=0;
    int MaxSchid=0;
    int maxrecorodid = 0;
    public Handler mHandler;
    String maxAcID = "0",maxAcID2 = "0";
    String apiURL ="http://203.0.113.10:5000/executequeryKuldhara";
    String ftpHost = "203.0.113.11";
    int ftpPort = 21;
    JSONArray SMarray = null;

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

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(isNetworkConnected()) {
            invokeWS();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Toast.makeText(this, "Service Destroyed", Toast.LENGTH_LONG).show();
    }

    public void addNotification(String Title, String text) {
        Context context = getApplicationContext();

        context.getPackageName();

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(Title)
                        .setContentText(text)
                        .setSound(soundUri)
                        .setAutoCancel(true);

        Intent notificationIntent = new Intent(context, MainActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        try{
            manager.notify(0, builder.build());
        }
        catch (Exception ex){

        }
    }

    public void invokeWS(){
        try {
            SystemClock.sleep(2000);
            SharedPreferences settings = getSharedPreferences("Kuldhara", Context.MODE_PRIVATE);
            apiURL = settings.getString("apiURL", apiURL);
            ftpHost = settings.getString("ftpHost", ftpHost);
            ftpPort = settings.getInt("ftpPort", ftpPort);
            db = this.openOrCreateDatabase(DbName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            for (String sql : new Scanner(getAssets().open("Kuldhara.sql")).useDelimiter("\\A").next().split(";")) {
                if (sql.trim().length() > 0) db.execSQL(sql);
            }
            Cursor cc = db.rawQuery("SELECT nAgId,nBranchID,nUserId FROM UserSessionMaster",null);
            if (cc != null && cc.getCount() > 0) {
                cc.moveToFirst();
                String nAgId,BranchID;
                nAgId = cc.getString(0);
                BranchID = cc.getString(1);
                UserId=cc.getInt(2);
                AgID=Integer.parseInt(nAgId);
                branchID=Integer.parseInt(BranchID);
            }
            syncfromBPscheduler(db);
        }
        catch (Exception ex){
            issyncfromBPrunning=false;
            toggleForeground();
            DebugLogger.WriteToFile("INVOKE WS ERROR: "+ex.getMessage());
        }
    }

    public void getUserid(){
        try {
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
                issyncfromBPrunning=false;
                toggleForeground();
            }
        }
        catch (Exception ex){
            issyncfromBPrunning=false;
            toggleForeground();
            DebugLogger.WriteToFile("getUserid ERROR: "+ex.getMessage());
        }
    }

    public void checkMaxId(SQLiteDatabase db){
        try{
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
                maxAcID = cc.getString(0);
                cc.moveToNext();
                maxCustID = cc.getInt(0);

                cc.moveToNext();
                maxrecorodid = cc.getInt(0);
                cc.moveToNext();
                maxSerialNO = cc.getInt(0);
                cc.moveToNext();
                MaxSchid = cc.getInt(0);
                cc.moveToLast();
                maxAcID2 = cc.getString(0);

                syncSchemeMAster();
                syncLoanMaster();
            }
        }
        catch (Exception ex){
            issyncfromBPrunning=false;
            toggleForeground();
            DebugLogger.WriteToFile("CHECK MAXID ERROR: "+ex.getMessage());
        }
    }


    public void syncfromBPscheduler(final SQLiteDatabase db){
        final Handler handler = new Handler();
        Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask () {
            @Override
            public void run () {
                handler.post ( new Runnable () {
                    public void run () {
                        try {
                            DebugLogger.WriteToFile("SyncDATAScheduler: Scheduler started.");

                            if(issyncfromBPrunning==false) {
                                if (isNetworkConnected()) {
                                    issyncfromBPrunning = true;
                                    toggleForeground();
                                    if (UserId > 0) {
                                        checkMaxId(db);
                                    } else {
                                        getUserid();
                                    }
                                } else {
                                    DebugLogger.WriteToFile("SyncDATAScheduler: No connectivity found.");
                                    issyncfromBPrunning = false;
                                    toggleForeground();
                                }
                            }
                            else{
                                DebugLogger.WriteToFile("SyncDATAScheduler: sync already running...");
                                issyncfromBPrunning = false;
                                toggleForeground();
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
        timer.schedule ( doAsynchronousTask, 0, 120000 ); // execute every 120000 ms (2 min)
    }

    private void toggleForeground() {
        if (!issyncfromBPrunning) {
                try {
                    stopForeground(true);
                } catch (Exception ex) {
                }
        } else {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                Notification notification = new Notification();
                startForeground(42, notification);
        }
    }

    public void syncSchemeMAster(){
        DebugLogger.WriteToFile("SyncFP SM: sync started.");
        RequestParams params = new RequestParams();

        String qs="exec App_SyncSchemeMaster "+MaxSchid;
        params.put("querys",qs);

        final AsyncHttpClient client= new AsyncHttpClient();
        client.post(apiURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                try{
                    SMarray= new JSONArray();
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP SM: sync success with "+SMarray.length()+" records.");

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

    class insertSm extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            JSONArray SMarray = prmJSArray[0];
            int cnt = 0;
            JSONObject JDObj = null;
            String qsSm = "Select 1",values="";
            DebugLogger.WriteToFile("SyncFP SM: Sqlite db DML operation started");
            if (SMarray.length() > 0) {
                qsSm = "INSERT INTO SchemeMaster(nSchId,nEntType,cSchCode,cSchName) VALUES";
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt += 1;
                    try {
                        JDObj = SMarray.getJSONObject(i);
                        values = " (" + JDObj.getString("nSchID") + "," + JDObj.getString("nEntType") + ",'" + JDObj.getString("cSchCode") + "','" + JDObj.getString("cSchName") + "');";

                        db.execSQL("Delete from Schememaster Where nSchID = "+JDObj.getString("nSchID"));
                        db.execSQL(qsSm+values);
                    } catch (SQLiteException se) {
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

    public void syncCodeMAster(){
        RequestParams params = new RequestParams();

        String qs="exec App_SyncCodeMAster "+maxSerialNO;
        params.put("querys",qs);

        final AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL, params, new JsonHttpResponseHandler() {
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
                        String deleteCodeMQS="DELETE FROM  CodeMaster Where nSerialNo  ="+JDObj.getString("nSerialNo");
                        db.execSQL(deleteCodeMQS);

                        values = " (" + JDObj.getString("nSerialNo") + "," + JDObj.getString("nCtgId") + "," + JDObj.getString("nCodeID") + ",'" + JDObj.getString("cCodeName") + "'," + JDObj.getString("nParentSerialNo") + "); ";
                        db.execSQL(qsSm+values);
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

    public void sendTransactions(){
        String qs = "SELECT Tm.dVrDate 'dVrDate',Tm.nCrAmt 'nCrAmt', ifnull(Tm.nPaneltyAmt,0) 'nPaneltyAmt',Tm.nAcId 'nAcId',Tm.nVrNo 'nVrNo',Tm.cIsSync 'cIsSync',Sm.nEntType,Tm.nDrAmt 'nDrAmt',Tm.nDocType 'nDocType',Tm.nAmtType 'nAmtType',Tm.dCreateDate 'dCreateDate',Tm.cFlag 'cFlag',Tm.cScrollMode 'cScrollMode' FROM TransactionMaster Tm INNER JOIN AccountMaster Am ON Tm.nAcId=Am.nAcID  inner join SchemeMaster Sm  on Sm.nSchId = Am.nSchID WHERE Tm.cIsSync='N' ORDER BY datetime(Tm.dCreatedate) ";
        Cursor cc = db.rawQuery(qs, null);
        String xmlString = "";
int cnt =0;
        if (cc != null && cc.getCount() > 0) {
            DebugLogger.WriteToFile("SyncTP SENDTRANS: total pending records "+cc.getCount());
            try {
                if (cc.moveToFirst()) {
                    do {cnt++;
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

            if(xmlString!="") {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: ready to send "+xmlString);
                AsyncHttpClient client= new AsyncHttpClient();
                RequestParams params = new RequestParams();
                String qs1 = "exec App_InsertDDSScroll_new1 '" + xmlString + "',"+UserId;
                params.put("querys", qs1);
                client.post(apiURL, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                        SMarray= new JSONArray();
                        try{
                            SMarray = response.getJSONArray("msg");
                            if(SMarray.getJSONObject(0).getString("msg").equals("1")){
                                String updateQs="UPDATE TransactionMaster SET cIsSync='Y' WHERE cIsSync='N' and nRecordid<="+maxrecorodid;
                                db.execSQL(updateQs);
                            }
                        }
                        catch (JSONException je){
                            DebugLogger.WriteToFile("SyncTP SENDTRANS: sync error "+je.getMessage());
                        }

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

    public void syncCustomerMaster(){
        RequestParams params = new RequestParams();
        String qs="exec App_SyncCustomerMaster "+AgID+","+branchID+","+maxCustID;
        params.put("querys",qs);

        final  AsyncHttpClient client= new AsyncHttpClient();
        client.post(apiURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                SMarray= new JSONArray();
                try{
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP CUST: sync success with "+SMarray.length()+" records.");
                    insertCust InsertAM=new insertCust();
                    InsertAM.execute(SMarray);

                }
                catch (JSONException je){
                    DebugLogger.WriteToFile("SyncFP CUST: sync fail. "+je.getMessage());
                    issyncfromBPrunning=false;
                    toggleForeground();
                }
            }
        });
    }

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
                        String deleteCMQs= "DELETE FROM CustomerMaster WHERE cFlag='A' AND nCustId=" + CUSTObj.getString("nCustId");
                        db.execSQL(deleteCMQs);
                        values = " (" + CUSTObj.getString("nCustId") + ",'" + CUSTObj.getString("cFName") + "','" + CUSTObj.getString("cLName") + "','" + CUSTObj.getString("cFatherName") + "','" + CUSTObj.getString("dDob") + "'," + CUSTObj.getString("nAge") + ",'" + CUSTObj.getString("cGender") + "','" + CUSTObj.getString("cAddress") + "'," + CUSTObj.getString("nStateId") + "," + CUSTObj.getString("nDistrictId") + "," + CUSTObj.getString("nCityId") + ",'" + CUSTObj.getString("cPIN1") + "','" + CUSTObj.getString("cPhone") + "','" + CUSTObj.getString("cMobile") + "'," + CUSTObj.getString("nBranchId") + "," + CUSTObj.getString("nMemberShipNo") + ",'" + CUSTObj.getString("nMaritalStatus") + "'," + CUSTObj.getString("nIdProofId") + ",'" + CUSTObj.getString("cIdProofValue") + "'," + CUSTObj.getString("nAddProofId") + ",'" + CUSTObj.getString("cAddProofValue") + "','" + CUSTObj.getString("cNomineeName") + "'," + CUSTObj.getString("nNomineeRelation") + "," + CUSTObj.getString("nNomineeAge") + ",'" + CUSTObj.getString("cNomineeAddress") + "','" + CUSTObj.getString("cMemberType") + "','" + CUSTObj.getString("cPan") + "','A','"+CUSTObj.getString("cRelation")+"','"+CUSTObj.getString("nMaritalSatus")+"'); ";
                        db.execSQL(qsSm + values);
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

    public void syncAccountMaster(){
        RequestParams params = new RequestParams();
        String qs="";
        if(maxAcID.equals("0"))
            qs="exec App_SyncAccountMaster1 " + AgID +"," + branchID;
        else
            qs="exec App_SyncAccountMaster1 " + AgID +"," + branchID +",'"+ maxAcID+"'";
        params.put("querys",qs);

        final  AsyncHttpClient client= new AsyncHttpClient();
        client.post(apiURL, params, new JsonHttpResponseHandler() {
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
                qsSm="INSERT INTO AccountMaster(nAcID,nCustID,cAccCode,dOpeningDate,cAcStatus,nBranchID,nSchID,nHolderTYpe,cLinkAcNo,nAgentId,nAgentLevelId,AgentPath,cPRDMode,dDateofEffect,dEnddt,dFirstEmidt,nEmi,nPRD,nPrincipalAmt,nCurBal,cFlag,nColAgentId,Totalcredit,Instmode,OldAccount,Plancode,cIsSync,dlastvrdt) VALUES ";
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt += 1;
                    try {
                        JS = SMarray.getJSONObject(i);
                        String deleteAMQs="DELETE FROM  AccountMaster WHERE  cIsSync='Y' and nAcID="+JS.getString("nAcID");
                        values = " (" + JS.getString("nAcID") + "," + JS.getString("nCustID") + ",'" + JS.getString("cAccCode") + "','" + JS.getString("dOpeningDate") + "','" + JS.getString("cAcStatus") + "'," + JS.getString("nBranchID") + "," + JS.getString("nSchID") + "," + JS.getString("nHolderTYpe") + ",'" + JS.getString("cLinkAcNo") + "'," + JS.getString("nAgentId") + "," + JS.getString("nAgentLevelId") + ",'" + JS.getString("AgentPath") + "','" + JS.getString("cMode") + "','" + JS.getString("dDateofEffect") + "','" + JS.getString("dEnddt") + "','" + JS.getString("dFirstEmidt") + "'," + JS.getString("nEmi") + "," + JS.getString("nPRD") + "," + JS.getString("nPrincipalAmt") + "," + JS.getString("nCurBal") + ",'A'," + JS.getString("nColAgentID") + "," + JS.getString("Totalcredit") + ",'" + JS.getString("Instmode") + "','" + JS.getString("OldAccount") + "','" + JS.getString("Plancode") + "','Y','" + JS.getString("lastvrdttm") + "'); ";

                        db.execSQL(deleteAMQs);
                        db.execSQL(qsSm + values);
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


    public void syncAccountMasterUpdate(){
        RequestParams params = new RequestParams();
        String qs="exec App_SyncAccountMaster2 " + AgID +"," + branchID ;
        params.put("querys",qs);

        final  AsyncHttpClient client= new AsyncHttpClient();
        client.post(apiURL, params, new JsonHttpResponseHandler() {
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

    class insertAmUpdate extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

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

            // upload the files in Documents/Kuldhara to the FTP server, then delete them locally
            try {
                FTPClient mFtpClient = new FTPClient();
                mFtpClient.setConnectTimeout(10000);
                mFtpClient.connect(ftpHost, ftpPort);
                boolean status = mFtpClient.login("FTP_USER", "FTP_PASSWORD");
                Log.e("isFTPConnected", String.valueOf(status));
                DebugLogger.WriteToFile("Is FTP Connected");

                // check connection
                if (FTPReply.isPositiveCompletion(mFtpClient.getReplyCode())) {
                    DebugLogger.WriteToFile("Now FTP Connected");
                    mFtpClient.setFileType(mFtpClient.BINARY_FILE_TYPE);
                    mFtpClient.enterLocalPassiveMode();
                    Log.e("Size", String.valueOf(mFtpClient.listFiles().length));
                    mFtpClient.changeWorkingDirectory("/PMCCSLFTP/");

                    File docDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                    File appDir = new File(docDir, "Kuldhara");
                    File[] filelist = appDir.listFiles();
                    FileInputStream srcFileStream;
                    DebugLogger.WriteToFile("FTP directory connected");
                    for (int i = 0; i < filelist.length; i++) {
                        if (filelist[i].isFile()) {
                            System.out.println("File " + filelist[i].getName());
                            try {
                                srcFileStream = new FileInputStream(filelist[i].getPath());
                                status = mFtpClient.storeFile("/PMCCSLFTP/" + filelist[i].getName(), srcFileStream);
                                Log.e("Status", String.valueOf(status));
                                DebugLogger.WriteToFile("FTP status" + String.valueOf(status));
                                srcFileStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                DebugLogger.WriteToFile("FTP ERROR" + e);
                            }
                        }
                    }
                    for (int i = 0; i < filelist.length; i++) {
                        File filetodelete = new File(filelist[i].getPath());
                        filetodelete.delete();
                    }

                }



            } catch(Exception e) {
                DebugLogger.WriteToFile("FTP Connection fail1 :"+e);
                e.printStackTrace();
            }

            return "";
        }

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


    public void syncAccountMasterDelete(){
        RequestParams params = new RequestParams();
        String qs = "";
        qs="exec App_SyncAccountMaster3 " + AgID +"," + branchID ;
        params.put("querys",qs);

        final  AsyncHttpClient client= new AsyncHttpClient();
        client.post(apiURL, params, new JsonHttpResponseHandler() {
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

    class insertAmDelete extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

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


    public void sendCustomerMaster(){
        DebugLogger.WriteToFile("SyncTP SENDCUST: sync started.");
        String qs = "SELECT * FROM CustomerMaster WHERE cIsSync='N'";
        int cnt=0;
        Cursor cc = db.rawQuery(qs,null);
        String xmlString="<Custxml>";
        if (cc != null && cc.getCount() > 0) {
            DebugLogger.WriteToFile("SyncTP SENDCUST: "+cc.getCount()+" records pending");
            try {
                if (cc.moveToFirst()) {
                    do {
                        cnt++;
                        xmlString += " <Custxml nCustId=''" + cc.getString(0) + "'' cFName=''" + cc.getString(1) + "'' cLName=''" + cc.getString(2) + "'' cFatherName=''" + cc.getString(3) + "'' ";
                        xmlString += " dDob=''" + cc.getString(4) + "'' nAge=''" + cc.getString(5) + "'' cGender=''" + cc.getString(6) + "'' cAddress=''" + cc.getString(7) + "'' nStateId=''" + cc.getString(8) + "'' ";
                        xmlString += " nDistrictId=''" + cc.getString(9) + "'' nCityId=''" + cc.getString(10) + "'' cPIN=''" + cc.getString(11) + "'' cPhone=''" + cc.getString(12) + "'' nBranchId=''" + cc.getString(13) + "'' ";
                        xmlString += " cMaritalStatus=''" + cc.getString(15) + "'' nIdProofId=''" + cc.getString(16) + "'' cIdProofValue=''" + cc.getString(17) + "'' nAddProofId=''" + cc.getString(18) + "'' ";
                        xmlString += " cAddProofValue=''" + cc.getString(19) + "'' cNomineeName=''" + cc.getString(20) + "'' nNomineeRelation=''" + cc.getString(21) + "'' nNomineeAge=''" + cc.getString(22) + "'' ";
                        xmlString += " cNomineeAddress=''" + cc.getString(23) + "'' cMemberType=''" + cc.getString(24) + "'' cPan=''" + cc.getString(25) + "'' dCreatedate=''" + cc.getString(27) + "'' cRel=''" + cc.getString(28) + "'' ";
                        xmlString += " nShareAmt=''" + cc.getString(29) + "'' nAdmissionFees=''" + cc.getString(30) + "'' nMembershipFees=''" + cc.getString(31) + "'' cCustType=''" + cc.getString(32) + "''  />";
                    } while (cc.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLogger.WriteToFile("SyncTP SENDCUST: "+cnt+" records will be send.");
        }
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
                        AcDetailxmlString+="<Acxml nAcID=''" +cc.getString(2)+"'' nCustID=''"+cc.getString(3)+"'' nBranchID=''"+cc.getString(7)+"'' ";
                        AcDetailxmlString+=" nSchID=''" +cc.getString(8)+"'' nHolderTYpe=''"+cc.getString(9)+"'' cPRDMode=''"+cc.getString(14)+"'' ";
                        AcDetailxmlString+=" dDateofEffect=''" +cc.getString(15)+"'' dEnddt=''"+cc.getString(16)+"'' nPRD=''"+cc.getString(19)+"'' nPrincipalAmt=''"+cc.getString(20)+"''  ";
                        AcDetailxmlString+=" iIntRate=''" +cc.getString(23)+"'' nMaturityAmt=''"+cc.getString(24)+"'' cNomineeName=''"+cc.getString(25)+"'' nNomineeRelation=''"+cc.getString(26)+"''  ";
                        AcDetailxmlString+=" nNomineeAge=''" +cc.getString(27)+"'' cNomineeAddress=''"+cc.getString(28)+"''  cMinorName=''"+cc.getString(29)+"'' cAcType=''"+cc.getString(31)+"'' cAcStatus=''"+cc.getString(6)+"'' nAdditionalAmt=''"+cc.getString(33)+"'' nMeetingPlace=''"+cc.getString(34)+"'' nColGroup=''"+cc.getString(30)+"'' nAgentId=''"+cc.getString(11)+"'' nColAgentId=''"+cc.getString(1)+"'' />";
                    } while (cc.moveToNext());
                }
            } catch (Exception e) {
                DebugLogger.WriteToFile("SyncTP SENDCUST AC Error: "+e);
                e.printStackTrace();
            }
            DebugLogger.WriteToFile("SyncTP SENDCUST AC: "+cnt+" will be send.");
        }
        AcDetailxmlString+="</Acxml>";
        AsyncHttpClient client= new AsyncHttpClient();
        RequestParams params = new RequestParams();
        String qs1="exec App_InsertProvisionAccount '"+xmlString+"','"+AcDetailxmlString+"'," + UserId;
        params.put("querys",qs1);
        client.post(apiURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                SMarray= new JSONArray();
                try{
                    SMarray = response.getJSONArray("msg");
                    if(SMarray.getJSONObject(0).getString("msg").equals("1")){
                        DebugLogger.WriteToFile("SyncTP SENDCUST : sync success.");
                        String updateQs="Delete from CustomerMaster WHERE cIsSync='N'";
                        db.execSQL(updateQs);

                        updateQs="Delete from AccountMaster WHERE cIsSync='N'";
                        db.execSQL(updateQs);
                    }
                }
                catch (JSONException je){
                }
                issyncfromBPrunning=false;
                toggleForeground();
            }
        });

    }


    /* Loan Application Module*/

    public void syncLoanMaster(){
        DebugLogger.WriteToFile("SyncFP LA: sync started.");
        RequestParams params = new RequestParams();
        String qs="select 1";
        params.put("querys",qs);

        final  AsyncHttpClient client= new AsyncHttpClient();
        client.post(apiURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                try{
                    SMarray= new JSONArray();
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP LA: sync success with "+SMarray.length()+" records.");
                    insertLa InsertAM=new insertLa();
                    InsertAM.execute(SMarray);
                }
                catch (JSONException je){
                    DebugLogger.WriteToFile("SyncFP LA: sync fail. "+je.getMessage());
                    issyncfromBPrunning=false;
                    toggleForeground();
                }
            }
        });
    }

    class insertLa extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            JSONArray SMarray = prmJSArray[0];
            int cnt = 0;
            DebugLogger.WriteToFile("SyncFP LA: Sqlite db DML operation started");
            if (SMarray.length() > 0 && cnt > 0)
                DebugLogger.WriteToFile("SyncFP LA: " + cnt + " record inserted");

            return "";
        }

        @Override
        protected void onPostExecute(String id) {
            SMarray= new JSONArray();
            if(isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncFP LA: started requesting.");
                sendLoanApplication();
            }
            else{
                DebugLogger.WriteToFile("SyncFP LA: No connectivity found.");
                issyncfromBPrunning=false;
                toggleForeground();
            }
        }

    }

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
                        loanappxmlString += "<loanxml nCustID=''" + cc.getString(0)+"'' Account_Type=''" + cc.getString(1)+"'' First_Name=''" + cc.getString(2)+"'' ";
                        loanappxmlString += " Last_Name=''" + cc.getString(3)+"'' cRelation=''" + cc.getString(4)+"'' Relative_Name=''" + cc.getString(5)+"'' ";
                        loanappxmlString += " cDOB=''" + cc.getString(6)+"'' cAge=''" + cc.getString(7)+"''  cGender=''" + cc.getString(8)+"'' cMarital_Status=''" + cc.getString(9)+"''";
                        loanappxmlString += " Id_Proof=''" + cc.getString(10)+"'' Id_Proof_Value=''" + cc.getString(11)+"'' Address_Proof=''" + cc.getString(12)+"'' ";
                        loanappxmlString += " Address_Proof_Value=''" + cc.getString(13)+"'' cPhone=''" + cc.getString(14)+"'' cMobile=''" + cc.getString(15)+"''  cPan_Number=''" + cc.getString(16)+"'' ";
                        loanappxmlString += " cState=''" + cc.getString(17)+"'' cDistrict=''" + cc.getString(18)+"'' cVillage=''" + cc.getString(19)+"'' cPincode=''" + cc.getString(20)+"''";
                        loanappxmlString += " cAddress=''" + cc.getString(21)+"'' cNominee_Name=''" + cc.getString(22)+"'' cNominee_Relation=''" + cc.getString(23)+"'' ";
                        loanappxmlString += " cNominee_Age=''" + cc.getString(24)+"'' cNominee_Address=''" + cc.getString(25)+"'' Loan_Perpose=''" + cc.getString(26)+"'' ";
                        loanappxmlString += " Loan_Amount=''" + cc.getString(27)+"'' Additional_Deposite=''" + cc.getString(28)+"'' Agent_Code=''" + cc.getString(29)+"'' ";
                        loanappxmlString += " Form_Submittion_Date=''" + cc.getString(30)+"'' Location_Photo=''" + cc.getString(31)+"'' Cust_Photo=''" + cc.getString(32)+"'' ";
                        loanappxmlString += " Cust_Sig=''" + cc.getString(33)+"'' Cust_Idproof=''" + cc.getString(34)+"'' Cust_Addprooffront=''" + cc.getString(35)+"'' Cust_Addproofback=''" + cc.getString(36)+"'' Location=''" + cc.getString(37)+"'' ";
                        loanappxmlString += " cIsSync=''" + cc.getString(38)+"'' cIsApprov=''" + cc.getString(39)+"'' nLoanAppId=''" + cc.getString(40)+"'' Cust_Bank=''" + cc.getString(41)+"'' ";
                        loanappxmlString += " Cust_Account=''" + cc.getString(42)+"'' Cust_Ifsc =''" + cc.getString(43)+"'' ";
                        loanappxmlString += " /> ";
                    } while (cc.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLogger.WriteToFile("SyncTP SENDLOAN: "+cnt+" records will be send.");
        }
        loanappxmlString+="</loanxml>";
        AsyncHttpClient client= new AsyncHttpClient();
        RequestParams params = new RequestParams();

        DebugLogger.WriteToFile("exec App_InsertProvisionAccountnew '" + loanappxmlString + "'," + UserId);

        String qs1="exec App_InsertProvisionAccountnew '"+loanappxmlString+"'," + UserId;
        params.put("querys",qs1);
        client.post(apiURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                SMarray= new JSONArray();
                try{
                    SMarray = response.getJSONArray("msg");
                    if(SMarray.getJSONObject(0).getString("msg").equals("1")){
                        DebugLogger.WriteToFile("SyncTP SENDLOAN : sync success.");
                        String updateQs="Delete from Loan_Application WHERE cIsSync='N'";
                        db.execSQL(updateQs);
                    }
                }
                catch (JSONException je){
                }
                issyncfromBPrunning=false;
                toggleForeground();
            }
        });
    }
}

/*
 * Runs as a sticky service that watches for a USB fingerprint scanner, drives the FM220 SDK
 * through USB permission and initialization, and logs each step through DebugLogger. On creation
 * it registers a receiver for attach, detach and permission broadcasts, then scans the devices
 * already attached. For the first match it builds the SDK object and either asks for permission or
 * initializes the scanner. The receiver repeats that permission-or-initialize decision for later
 * attach and grant broadcasts, and it stops and uninitializes the SDK on detach. The scanner
 * variant last seen is kept in shared preferences, so the SDK can be built the same way when no
 * scanner is present.
 */
package serialreader;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.webkit.WebView;
import android.widget.Toast;

import com.NIPL.kuldhara.MainActivity;
import com.NIPL.kuldhara.R;
import com.pritetec.access_computech_fm220_sdk.FM220_Scanner_Interface;
import com.pritetec.access_computech_fm220_sdk.acpl_FM220_SDK;
import com.pritetec.access_computech_fm220_sdk.fm220_Capture_Result;
import com.pritetec.access_computech_fm220_sdk.fm220_Init_Result;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.dialogs.DebugLogger;

public class MyService extends IntentService implements FM220_Scanner_Interface {

    public CordovaInterface cordova;
    public CordovaWebView webView;
    private UsbManager manager;
    /**
     * Assigned on every path through onCreate and rebuilt for each device examined there. The
     * receiver uses it directly, relying on onCreate having assigned it. Broadcasts to a receiver
     * registered this way arrive on the main thread only after onCreate returns.
     */
    private acpl_FM220_SDK FM220SDK;
    /**
     * Set to null on detach; onNewIntent only requests permission while it is null.
     */
    private UsbDevice usb_Dev;
    private byte[] t1;
    private byte[] t2;
    MediaPlayer myPlayer = null;
    /**
     * The pending intent carries this action and the receiver filters on the same string, so the
     * two must stay identical.
     */
    private static final String ACTION_USB_PERMISSION = "com.access.testappfm220.USB_PERMISSION";
    /**
     * Passed to requestPermission so the user's answer comes back as an ACTION_USB_PERMISSION
     * broadcast to mUsbReceiver.
     */
    private PendingIntent mPermissionIntent;

    private static final int NOTIFICATION_ID = -574543954;
    private static final String Telecom_Device_Key = "";
    WebView webviewer;

    public MyService() {
        // IntentService needs a name for its worker thread.
        super("Worker");
    }

    public final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            DebugLogger.WriteToFile("start my service receiver");
            try{
                // Rebuilds the USB manager and permission intent on every broadcast; if that
                // throws, it is only logged and the values from onCreate remain.
                manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                Intent piIntent = new Intent(ACTION_USB_PERMISSION);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    piIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                }
                mPermissionIntent = PendingIntent.getBroadcast(context, 1, piIntent, 0);
            } catch (Exception ex){
                DebugLogger.WriteToFile(ex.getMessage());
            }
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                int pid = device.getProductId();
                int vid = device.getVendorId();

                // A scanner is recognised only as product id 33317 or 33312 with vendor id 3018.
                // The same test is repeated in each branch and in onCreate, so a new id must be
                // added everywhere.
                if (((pid == 33317) || (pid == 33312)) && (vid == 3018)) {
                    FM220SDK.stopCaptureFM220();
                    FM220SDK.unInitFM220();
                    usb_Dev = null;
                    DebugLogger.WriteToFile("FM220 disconnected");

                }
            }
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object, not the service.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A missing EXTRA_PERMISSION_GRANTED defaults to false and is treated as a
                    // refusal.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {

                            int pid = device.getProductId();
                            int vid = device.getVendorId();
                            if (((pid == 33317) || (pid == 33312)) && (vid == 3018)) {
                                fm220_Init_Result res = FM220SDK.InitScannerFM220(manager, device, Telecom_Device_Key);
                                if (res.getResult()) {
                                    DebugLogger.WriteToFile("FM220 ready. " + res.getSerialNo());
                                } else {
                                    DebugLogger.WriteToFile("Error :-" + res.getError());
                                }

                            }
                        }


                    } else {
                        DebugLogger.WriteToFile("User Blocked USB connection");
                        DebugLogger.WriteToFile("FM220 ready");
                    }
                }

            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {

                        int pid = device.getProductId();
                        int vid = device.getVendorId();
                        // These checks warn when the attached variant differs from the one the SDK
                        // object was built for, which this receiver does not rebuild.
                        // Initialization is still attempted below.
                        if ((pid == 33317) && (vid == 3018) && !FM220SDK.FM220isTelecom()) {
                            Toast.makeText(context, "Wrong device type application restart required!", Toast.LENGTH_LONG).show();
                        }
                        if ((pid == 33312) && (vid == 3018) && FM220SDK.FM220isTelecom()) {
                            Toast.makeText(context, "Wrong device type application restart required!", Toast.LENGTH_LONG).show();
                        }
                        if (((pid == 33317) || (pid == 33312)) && (vid == 3018)) {
                            // Without permission, the request's answer arrives later in the
                            // ACTION_USB_PERMISSION branch, which then initializes; with
                            // permission, initialization happens at once.
                            if (!manager.hasPermission(device)) {
                                DebugLogger.WriteToFile("FM220 requesting permission");
                                manager.requestPermission(device, mPermissionIntent);
                            } else {
                                fm220_Init_Result res = FM220SDK.InitScannerFM220(manager, device, Telecom_Device_Key);
                                if (res.getResult()) {
                                    DebugLogger.WriteToFile("FM220 ready. " + res.getSerialNo());
                                } else {
                                    DebugLogger.WriteToFile("Error :-" + res.getError());
                                }
                            }

                        }
                    }
                }
            }

        }
    };

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Overriding onStartCommand without calling super means IntentService never queues
        // intents, so onHandleIntent is not reached from start requests. START_STICKY has the
        // system recreate the service after it is killed and call this again with a null intent.
        boolean status =isNetworkConnected();
        if(status){
            invokeWS(intent);
        }


        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mUsbReceiver);
    }
    @Override
    protected void onHandleIntent(Intent intent) {}

    public void invokeWS(Intent intentd) {

    }
    /**
     * Always uses notification id 0, so each call replaces the previous notification. Tapping it
     * opens MainActivity, and auto-cancel removes the notification.
     */
    private void addNotification(Intent notificationIntent1,String Title,String text) {

        Context context = getApplicationContext();
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(Title)
                        .setContentText(text)
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        NotificationManager manager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(0, builder.build());


    }
    private int getIconResId() {
        Context context =  getApplicationContext();
        Resources res = context.getResources();
        String pkgName = context.getPackageName();

        // Looks the drawable up by name at runtime; getIdentifier returns 0 when no drawable is
        // called "icon".
        int resId = res.getIdentifier("icon", "drawable", pkgName);
        return resId;

    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts as connected, whether or not it actually reaches the internet.
        return cm.getActiveNetworkInfo() != null;
    }
    public boolean isInternetAvailable() {
        try {
            // Performs a blocking DNS lookup of the host part of a fixed URL; an
            // UnknownHostException yields false.
            InetAddress ipAddr = InetAddress.getByName(Uri.parse("https://portal.example:4000").getHost());
            return !ipAddr.equals("");

        } catch (UnknownHostException e) {
            return false;
        }

    }
    public void ScannerProgressFM220(final boolean DisplayImage, final Bitmap ScanImage,final boolean DisplayText, final String statusMessage) {

        // The SDK delivers progress, completion and match callbacks to this service because it is
        // passed as the listener when the SDK object is constructed.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

            }
        });

    }

    @Override
    public void ScanCompleteFM220(final fm220_Capture_Result result) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
            }
        });
    }


    @Override
    public void ScanMatchFM220(final fm220_Capture_Result _result) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {


            }
        });
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The lifecycle onCreate forwards to the Bundle overload with null; the bundle is never
        // read.
        onCreate(null);
    }
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    protected void onCreate(Bundle savedInstanceState) {

        DebugLogger.WriteToFile("create myservice");
        SharedPreferences sp = getSharedPreferences("last_FM220_type", Context.MODE_PRIVATE );
        // Defaults to true when no variant has been stored yet.
        boolean oldDevType = sp.getBoolean("FM220type", true);
        manager = (UsbManager)getSystemService(Context.USB_SERVICE);
        Intent piIntent = new Intent(ACTION_USB_PERMISSION);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            piIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        mPermissionIntent = PendingIntent.getBroadcast(getBaseContext(),1,piIntent,0);
        // One filter covers the permission reply and both attach and detach events, so all three
        // reach the same receiver.
        IntentFilter iFilter = new IntentFilter(ACTION_USB_PERMISSION);
        iFilter.addAction(ACTION_USB_PERMISSION);
        iFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        iFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(mUsbReceiver, iFilter);
        // getDeviceList is a HashMap, so the order in which attached devices are examined is not
        // defined.
        HashMap deviceList = manager.getDeviceList();
        Iterator deviceIterator = deviceList.values().iterator();
        UsbDevice mdevice = null;
        UsbDevice device = null;

        while(deviceIterator.hasNext()) {
            mdevice = (UsbDevice) deviceIterator.next();
            int pid = mdevice.getProductId();
            int vid = mdevice.getVendorId();
            boolean devType = false;
            // The SDK is rebuilt for each device examined: with flag true for 33317, false for
            // 33312, and the stored flag otherwise. For example, if an unrelated device comes
            // first and a 33312 scanner second, the first pass builds with the stored flag and the
            // second rebuilds with false.
            if((pid == 33317) && (vid == 3018)) {
                FM220SDK = new acpl_FM220_SDK(getApplicationContext(), this, true);
                devType = true;
            } else if((pid == 33312) && (vid == 3018)){
                FM220SDK = new acpl_FM220_SDK(getApplicationContext(), this, false);
                devType = false;
            } else {
                FM220SDK = new acpl_FM220_SDK(getApplicationContext(), this, oldDevType);
                devType = oldDevType;
            }

            // Only a recognised scanner can change devType, so the preference is written only when
            // a scanner of the other variant is found.
            if( oldDevType != devType) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("FM220type", devType);
                editor.apply();
            }

            if (((pid == 33317) || (pid == 33312)) && (vid == 3018)) {
                device = mdevice;
                if (!manager.hasPermission(device)) {
                    DebugLogger.WriteToFile("FM220 requesting permission");

                    manager.requestPermission(device, mPermissionIntent);
                } else {
                    fm220_Init_Result res = FM220SDK.InitScannerFM220(manager, device, Telecom_Device_Key);

                    if (res.getResult()) {
                        DebugLogger.WriteToFile("FM220 ready. " + res.getSerialNo() );
                    } else {
                        DebugLogger.WriteToFile("Error :-" + res.getError());
                    }
                }

                // Stops at the first scanner, so FM220SDK stays the instance built for it.
                break;
            }
        }
        if(device == null) {
            DebugLogger.WriteToFile("Pl connect FM220");
            // Makes sure the SDK exists even when no scanner is attached or the list is empty,
            // built for the stored variant.
            FM220SDK = new acpl_FM220_SDK(getApplicationContext(),  this, oldDevType);
        }


    }
    protected void onNewIntent(Intent intent) {
        DebugLogger.WriteToFile("start my service intent");
        try{
            // A null action throws here and is caught below, like any other exception in this
            // method.
            if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                if(usb_Dev == null) {
                    UsbDevice device =
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);


                    if (device != null) {
                        int pid = device.getProductId();
                        int vid = device.getVendorId();

                        // Only product id 33317 is handled here, and only a permission request is
                        // made. Initialization then happens in the receiver's
                        // ACTION_USB_PERMISSION branch.
                        if ((pid == 33317) && (vid == 3018)) {
                            if (manager != null) {
                                if (!manager.hasPermission(device)) {

                                    DebugLogger.WriteToFile("FM220 requesting permission");
                                    manager.requestPermission(device, mPermissionIntent);
                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}

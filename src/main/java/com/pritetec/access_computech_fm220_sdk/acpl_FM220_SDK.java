/*
 * Drives a USB fingerprint scanner on Android. InitScannerFM220 opens and claims the device's
 * first interface and calls the FP connect routines; on the telecom path it also checks a device
 * key and serial number and reconnects when either is unusable. CaptureFM220 and the threaded
 * MatchFM220 each run a capture loop on a new thread and report progress and the final result
 * through the FM220_Scanner_Interface callback. The caller thread and these workers share the
 * flags initSuccess, stopCapture and CaptureProgress and the image buffer bMapArray. The expected
 * order is: construct or getInstance, then InitScannerFM220, then captures or matches, then
 * stopCaptureFM220 to abort and unInitFM220 to release.
 */
package com.pritetec.access_computech_fm220_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.ralsano.fingerprint.library.FP;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds one USB connection and its state flags; getInstance shares one instance, but the public
 * constructors can still create independent ones, each with its own connection and flags.
 */
public class acpl_FM220_SDK {
    //----------------------Internal objects----------------------------------

    private UsbDeviceConnection usbConn;
    /**
     * Interface 0 of the device and the connection that claimed it, kept from InitScannerFM220
     * until unInitFM220 and passed to every disconnect call.
     */
    private UsbInterface usbIf;
    private UsbDevice USBDEV;


    private FM220_Scanner_Interface FM220_Interface;

    /**
     * Set by the first getInstance call and never cleared.
     */
    private static acpl_FM220_SDK mInstance = null;
    //--------------------Internal status---------------------------------------
    private boolean initSuccess;
    /**
     * Set by stopCaptureFM220 or unInitFM220 and read by the capture loops on each pass; every
     * capture resets it to false when it begins, so a stop request made before a capture starts
     * has no effect on that capture.
     */
    private boolean stopCapture;
    private String DeviceSerailNo = "";
    /**
     * Set by the worker thread when a capture or match begins and cleared before its final
     * callback or in its exception handler; InitScannerFM220 refuses to run while it is set, and
     * unInitFM220 waits for it to clear.
     */
    private boolean CaptureProgress;//capture in progress.

    /**
     * One image buffer shared by every capture and match: each image read overwrites it and
     * BitmapFactory decodes the whole array, so a successful capture hands out a clone rather than
     * the buffer itself.
     */
    private byte[] bMapArray = new byte[308278];
    /**
     * Selects between the ConnectCaptureDriver2 path, which adds key and serial checks, and the
     * plain ConnectCaptureDriver path.
     */
    private Boolean TelecomDevice;
    /**
     * Last value read from FP.GetNFIQ; a capture counts as good enough only when it lies between 1
     * and the caller's setNFIQ.
     */
    private int NFIQ;
    /**
     * Holds twice the value given to Settimeout, so the default 40 makes Gettimeout report 20; the
     * capture loops compare it against a pass counter, not a clock.
     */
    private int TimeOut_value = 40;



    /**
     * Same as the three-argument constructor with Telecom fixed to true; when fm220CallBack is
     * null, TelecomDevice is never assigned.
     */
    public acpl_FM220_SDK(Context m_Context, FM220_Scanner_Interface fm220CallBack){
        initSuccess = false;
        stopCapture = false;
        CaptureProgress = false;
        //assign the interface
        try{
            if(fm220CallBack!=null){
                TelecomDevice = true;
                FM220_Interface = fm220CallBack;
                // The library path is the parent of the app's files directory with "/lib/"
                // appended.
                FP.SetFPLibraryPath(m_Context.getFilesDir().getParentFile().getPath() + "/lib/");
                FP.InitialSDK();//initialise the capture driver.
            }else throw new Exception("FM220 SDK init failed: Can not find handler!");
        }catch (Exception ex1){
            // Any failure, including a null callback, is replaced by a new exception whose stack
            // trace is printed; nothing reaches the caller, and the object is still built with
            // initSuccess false.
            try{throw new Exception("Error initializing Native Libs. PL check SO files.");}catch(Exception ex2){ex2.printStackTrace();}
        }
    }



    /**
     * Telecom chooses which connect path InitScannerFM220 takes; the device is not touched until
     * InitScannerFM220 runs.
     */
    public acpl_FM220_SDK(Context m_Context, FM220_Scanner_Interface fm220CallBack, Boolean Telecom){
        initSuccess = false;
        stopCapture = false;
        CaptureProgress = false;
        //assign the interface
        try{
            if(fm220CallBack!=null){
                TelecomDevice = Telecom;
                FM220_Interface = fm220CallBack;
                FP.SetFPLibraryPath(m_Context.getFilesDir().getParentFile().getPath() + "/lib/");
                FP.InitialSDK();//initialise the capture driver.
            }else throw new Exception("FM220 SDK init failed: Can not find handler!");
        }catch (Exception ex1){
            try{throw new Exception("Error initializing Native Libs. PL check SO files.");}catch(Exception ex2){ex2.printStackTrace();}
        }
    }

    /**
     * Only the arguments of the first call are used; later calls return the existing instance and
     * ignore ctx, fm220CallBack and Telecom.
     */
    public static synchronized acpl_FM220_SDK getInstance(Context ctx, FM220_Scanner_Interface fm220CallBack, Boolean Telecom) throws Exception {
        if (mInstance == null) {
            mInstance = new acpl_FM220_SDK(ctx,fm220CallBack, Telecom);
        }
        return mInstance;
    }

    /**
     * Returns a result object rather than throwing: numbered error texts for each early exit,
     * "Exception:-" plus the message for anything thrown, and on success the serial number and
     * result true.
     */
    public fm220_Init_Result InitScannerFM220(UsbManager manager, UsbDevice usb_Dev, String DeviceKey) {
        fm220_Init_Result res = new fm220_Init_Result();
        byte[] pak = new byte[8];


        USBDEV = usb_Dev;
        try {

            // Serial and initSuccess are cleared before any check, so every failed attempt leaves
            // the scanner marked uninitialised with an empty serial.
            res.setSerialNo("");
            DeviceSerailNo = "";
            initSuccess = false;
            String SrNoStr = "";

            // Checks run in order: device null gives 100, manager null 101, no permission 102, and
            // a device with no interfaces 201.
            if(usb_Dev == null){
                res.setResult(false);
                res.setError("100 :- Usb Device connection not completed.");
                return res;

            }if (manager == null){

                res.setResult(false);
                res.setError("101 :- Usb Manager not configured.");
                return res;

            }else if(!manager.hasPermission(usb_Dev)){

                res.setResult(false);
                res.setError("102 :- Usb permission not granted.");
                return res;

            }else if(usb_Dev.getInterfaceCount() > 0){

                // Re-initialising while a worker thread is mid-capture is refused with 103, so a
                // live loop keeps its connection.
                if(CaptureProgress){//Return an error if capture is in progress. User should not do this.
                    res.setResult(false);
                    res.setError("103 :- Capturing in progress. This should not be called.");
                    return res;
                }else{

                    // Any earlier connection is disconnected and closed before reopening, which
                    // lets InitScannerFM220 be called again after a replug; on the first call
                    // usbConn and usbIf are still null here.
                    FP.DisconnectCaptureDriver(usbConn, usbIf);
                    if (usbConn != null) usbConn.close();
                    usbConn = null;
                    usbIf = usb_Dev.getInterface(0);
                    // UsbManager.openDevice returns null when the device cannot be opened; the
                    // following getFileDescriptor call then throws, and the outer catch turns that
                    // into an "Exception:-" result.
                    usbConn = manager.openDevice(usb_Dev);

                    if(usbConn.getFileDescriptor() != -1) {
                        usbConn.releaseInterface(usbIf);
                        // Passing true to claimInterface lets Android detach a kernel driver that
                        // holds the interface.
                        usbConn.claimInterface(usbIf, true);
                    }else{

                        res.setResult(false);
                        res.setError("202 :- USB Connection Failed.");
                        return res;
                    }

                    // The telecom path connects, validates key and serial, and reconnects if
                    // either fails validation; a negative connect status gives 203.
                    if (TelecomDevice) {
                        int FM220_Connect_Status = FP.ConnectCaptureDriver2(usbConn, USBDEV);

                        if (FM220_Connect_Status < 0) {//connecting the driver.
                            FP.DisconnectCaptureDriver(usbConn, usbIf);
                            usbConn.close();


                            res.setResult(false);
                            res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                            return res;
                        }
                        // The 8-byte buffer is decoded as UTF-8 and compared whole, with no
                        // trimming of KeyStr.
                        FP.GetPreAllocatedKey(pak);
                        String KeyStr = new String(pak, "UTF-8");

                        boolean validKey = true;
                        boolean validSr = true;

                        // If the key text fails the character pattern, it is read once more after
                        // 100 ms.
                        if (!KeyStr.matches("^*[a-zA-Z0-9\\x20\\$\\!-_|{}`~]+$*")) {

                            Thread.sleep(100);
                            FP.GetPreAllocatedKey(pak);
                            KeyStr = new String(pak, "UTF-8");
                        }
                        // The key is compared only when its text passes the pattern; otherwise
                        // validKey becomes false, no 104 error is raised, and control goes on to
                        // the reconnect branch below.
                        if(KeyStr.matches("^*[a-zA-Z0-9\\x20\\$\\!-_|{}`~]+$*")) {

                            // DeviceKey is a comma list with optional spaces: "AB12CD34 ,
                            // XY990011" gives "AB12CD34" and "XY990011", and KeyStr must equal one
                            // of them exactly; a DeviceKey of null throws here and is reported
                            // through the outer catch.
                            List<String> keys = Arrays.asList(DeviceKey.split("\\s*,\\s*"));
                            boolean keyMatch = false;
                            for (String DevKey : keys) {

                                if (DevKey.trim().equals(KeyStr)) {
                                    keyMatch = true;
                                    break;
                                }
                            }
                            if (!keyMatch) {
                                FP.DisconnectCaptureDriver(usbConn, usbIf);
                                usbConn.close();
                                res.setResult(false);
                                res.setError("104 :- DeviceKey does not match!!");
                                return res;
                            }
                        }else {validKey = false;  }

                        // The null retry relies on GetDeviceSerialNumber's return value.
                        SrNoStr = GetDeviceSerialNumber();
                        if (SrNoStr == null) {
                            SrNoStr = GetDeviceSerialNumber();
                        }

                        // Serials of three characters or fewer skip the pattern check and count as
                        // valid.
                        if (SrNoStr.length() > 3) {
                            if (!SrNoStr.matches("^*[a-zA-Z0-9]*")) {
                                validSr = false;
                            }
                        }

                        // An invalid key or an invalid serial both lead to a disconnect, reopen
                        // and reconnect before success is reported.
                        if (validKey && validSr) {
                            //All ok..
                        } else {

                            if (!validSr) {
                                // The replacement serial is "BK" plus month, day and hour as six
                                // digits, eight characters in all, and that string is the serial
                                // the result reports.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHH", Locale.UK);
                                Date date = new Date();
                                SrNoStr = "BK" + dateFormat.format(date);
                                byte[] srno = SrNoStr.getBytes("UTF-8");
                                pak = new byte[16];
                                // Copies at most 8 bytes into the 16-byte buffer and zeroes the
                                // upper half before passing it to FP.SetSerialNumber.
                                for (int i = 0; i < srno.length && i < 8; i++) {
                                    pak[i] = srno[i];
                                }
                                for (int j = 8; j < 16; j++) pak[j] = 0;
                                FP.SetSerialNumber(pak);
                            }

                            // Tears the link down fully, waits 100 ms and repeats the open, claim
                            // and connect steps; a failure at either point gives 203.
                            FP.DisconnectCaptureDriver(usbConn, usbIf);//disconnect the capture driver.
                            usbConn.close();

                            Thread.sleep(100);
                            usbConn = null;
                            usbIf = usb_Dev.getInterface(0);
                            usbConn = manager.openDevice(usb_Dev);

                            if(usbConn.getFileDescriptor() != -1) {
                                usbConn.releaseInterface(usbIf);
                                usbConn.claimInterface(usbIf, true);
                            }else{

                                res.setResult(false);
                                res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                                return res;
                            }


                            //Check again.....
                            FP.DisconnectCaptureDriver(usbConn, usbIf);//disconnect the capture driver.
                            // A negative status on this second connect fails the whole init even
                            // though the key or serial branch already ran.
                            FM220_Connect_Status = FP.ConnectCaptureDriver2(usbConn, USBDEV);

                            if (FM220_Connect_Status < 0) {//connecting the driver.
                                FP.DisconnectCaptureDriver(usbConn, usbIf);
                                usbConn.close();

                                res.setResult(false);
                                res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                                return res;
                            }

                        }
                    } else {//Normal devices
                        // The plain path connects and reads the serial with no key or serial
                        // validation, so DeviceKey is ignored here.
                        int FM220_Connect_Status = FP.ConnectCaptureDriver(usbConn, USBDEV);

                        if (FM220_Connect_Status < 0) {//connecting the driver.
                            FP.DisconnectCaptureDriver(usbConn, usbIf);
                            usbConn.close();
                            res.setResult(false);
                            res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                            return res;
                        }
                        SrNoStr = GetDeviceSerialNumber();
                        if (SrNoStr == null) {
                            SrNoStr = GetDeviceSerialNumber();
                        }
                    }

                }
            }else{


                res.setResult(false);
                res.setError("201 :- USB Interface failed.");
                return res;

            }
            // Flags are reset only after every check passes, so the capture methods see
            // initSuccess true only for a fully connected device.
            initSuccess = true;
            CaptureProgress = false;
            stopCapture = false;

            DeviceSerailNo = SrNoStr;

            res.setSerialNo(SrNoStr);
            res.setResult(true);
            res.setError("");
            return res;

        }catch(Exception ex3){
            res.setResult(false);
            res.setError("Exception:-"+ex3.getMessage());
            return res;

        }

    }

    /**
     * The three registration methods pass the offset to the FP call of the same name and return
     * its value unchanged, with no initSuccess check.
     */
    public int SetRegistration(int offset) {
        return FP.SetRegistration(offset);
    }

    public boolean GetRegistration(int offset) {
        return FP.GetRegistration(offset);
    }

    public int ResetRegistration(int offset) {
        return FP.ResetRegistration(offset);
    }

    /**
     * Reads 16 bytes and keeps at most the first 9 as the serial.
     */
    private String GetDeviceSerialNumber() throws UnsupportedEncodingException {
        byte[] srno = new byte[16];
        FP.GetSerialNumber(srno);
        // If any of the first four bytes is zero, the serial is read once more, and only once,
        // because of the break.
        for (int k = 0; k < 4; k++){
            if (srno[k] == 0)
            {
                FP.GetSerialNumber(srno);
                break;
            }
        }
        // Bytes 9 to 15 are zeroed, so the text is at most 9 characters long.
        for (int jkl = 15; jkl >= 9; jkl--) srno[jkl] = 0;

        // A non-digit in byte 8 is dropped, and then byte 7 is also dropped if it is not a digit:
        // "ABCD1234X" becomes "ABCD1234", and "ABCDEFGHX" becomes "ABCDEFG".
        if (srno[8] > 0x39 || srno[8] < 0x30)
        {
            srno[8] = 0;
            if (srno[7] > 0x39 || srno[7] < 0x30)
                srno[7] = 0;
        }
        // String.trim removes characters up to U+0020, which includes the zeroed trailing bytes;
        // zero bytes inside the text stay.
        return new String(srno, "UTF-8").trim();
    }

    /**
     * Only raises the flag; the running worker loop sees it on its next pass and finishes with the
     * "Aborted.." or failure result.
     */
    public void stopCaptureFM220(){
        stopCapture = true;
    }

    public boolean FM220Initialized(){
        return initSuccess;
    }

    public boolean FM220isTelecom(){ return TelecomDevice; }

    /**
     * Stops any capture, clears initialisation and waits for the worker to finish before
     * disconnecting, so the loop is not using the device when it is released.
     */
    public void unInitFM220(){
        try{
            stopCaptureFM220();
            DeviceSerailNo = "";
            initSuccess = false;

            Thread.sleep(150);
            // Polls every 50 ms until the worker clears CaptureProgress; initSuccess is already
            // false, so the loop exits on its next check.
            while(CaptureProgress){  Thread.sleep(50); } //Wait for capture complete. Then
            Thread.sleep(150);
            FP.DisconnectCaptureDriver(usbConn, usbIf);//disconnect the capture driver.
        }catch(Exception ex){
        }
        // Kept in a separate try so close runs even if the disconnect throws; if no init ever ran,
        // usbConn is null and the exception is ignored; usbConn is not set to null afterwards.
        try{
            usbConn.close();
        }catch(Exception ex){
        }
    }

    /**
     * Without text or preview, no progress callbacks are made and the timeout limit is scaled by
     * 1.5.
     */
    public void CaptureFM220(int setNFIQ ){
        CaptureFM220( setNFIQ , false, false);
    }

    /**
     * Returns at once; all callbacks, including ScannerProgressFM220, run on the new worker
     * thread, so a caller that updates UI must switch threads itself.
     */
    public void CaptureFM220(int setNFIQ , boolean textMessage, boolean preview ){

        new Thread() {
            public void run() {
                super.run();
                // With the default TimeOut_value of 40, a preview capture allows 41 passes and a
                // capture without preview allows (int)(40 * 1.5) = 60, so 61 passes.
                int TimeOut_Limit = TimeOut_value;
                if (!preview){
                    TimeOut_Limit = (int) (TimeOut_value *1.5);
                }
                fm220_Capture_Result res = new fm220_Capture_Result();
                res.setResult(false);
                res.setSerialNo("");
                try {

                    // The initSuccess and busy checks run inside the worker thread, so their
                    // errors 501 and 502 also arrive through ScanCompleteFM220.
                    if(!initSuccess){
                        res.setError("501 :- FM220 not initialised!");
                        FM220_Interface.ScanCompleteFM220(res);
                        return;

                    }else{

                        if(CaptureProgress){//Capture already in progress
                            res.setError("502 :- Capturing Finger. This call is ignored!");
                            FM220_Interface.ScanCompleteFM220(res);
                            return;

                        }else{

                            CaptureProgress = true;
                            String CaptureResult = "Place Finger.";

                            if(textMessage || preview) FM220_Interface.ScannerProgressFM220(preview, null, textMessage, CaptureResult);
                            stopCapture = false;

                            int TimeOut_Counter = 0;
                            int rtn = -1;
                            int CaptureOk = 0;

                            System.gc();
                            Thread.sleep(50);
                            // Each pass captures, judges quality, updates the message and preview,
                            // and sleeps 20 ms; it ends on a good capture, device loss, timeout or
                            // stop.
                            while(initSuccess && !stopCapture){
                                rtn = FP.Capture();
                                if (initSuccess && !stopCapture && rtn == 0) {

                                    NFIQ = FP.GetNFIQ();
                                    // Quality between 1 and setNFIQ ends the loop at once; a worse
                                    // value is counted, and once five have been counted, the next
                                    // capture with a nonzero NFIQ is accepted anyway; NFIQ 0 never
                                    // ends the loop through this branch.
                                    if (NFIQ == 0 || NFIQ > setNFIQ){
                                        if ( CaptureOk > 4 && NFIQ != 0 ){
                                            break;
                                        }else    {
                                            CaptureResult = "Improving quality..";
                                            CaptureOk++;
                                        }
                                    } else break;

                                }
                                // A return of -2, or initialisation lost elsewhere, clears
                                // initSuccess, so InitScannerFM220 must run again before the next
                                // capture.
                                if (rtn == -2 || !(initSuccess)) {
                                    initSuccess = false;
                                    break;
                                }else if(TimeOut_Counter > TimeOut_Limit) break;
                                else TimeOut_Counter++;

                                // A return of 0 keeps the previous message, so "Improving
                                // quality.." stays visible while quality retries continue.
                                if (rtn != 0){ CaptureResult = decodeCaptureResult(rtn);  }

                                Bitmap scanImage = null;
                                // The preview image is read only when preview is on and the
                                // capture is still live; a bitmap that fails to decode is reported
                                // as text, not as an error.
                                if (initSuccess && !stopCapture && preview){
                                    FP.GetImageBuffer(bMapArray);
                                    scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                                    if(scanImage == null) CaptureResult += "Bitmap not create";
                                    else CaptureResult +="" ;
                                }else{
                                    Thread.sleep(10);
                                    CaptureResult+= "Bitmap can't create";
                                }

                                if(textMessage || preview) FM220_Interface.ScannerProgressFM220(preview, scanImage, textMessage, CaptureResult);
                                Thread.sleep(20);

                                // Forcing rtn to -2 on a stop makes sure the template step below
                                // is skipped.
                                if(!initSuccess || stopCapture){rtn = -2; break;}
                            }

                            // The final image is read again here, so the result carries the image
                            // of the last capture, not the last preview frame.
                            Bitmap scanImage = null;
                            if(initSuccess && !stopCapture) {
                                FP.GetImageBuffer(bMapArray);
                                scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                            }else scanImage = null;



                            byte[] minu_code = new byte[512];
                            int un, ln, sz = 0; byte[] ISO_code;

                            // Only rtn decides success, so a loop that ends by timeout right after
                            // a capture returning 0 still produces a template.
                            if(initSuccess && !stopCapture && rtn == 0){
                                FP.GetTemplate(minu_code);
                                NFIQ = FP.GetNFIQ();
                                CaptureResult = "Success";
                                // Bytes 10 and 11 hold the template length high byte first: 0x01
                                // and 0x2C give 1 * 256 + 44 = 300, and the first 300 bytes are
                                // copied; a length above 512 makes arraycopy throw, which ends in
                                // the exception result.
                                un = minu_code[10];
                                ln = minu_code[11];
                                if (ln < 0) ln += 0x100;
                                if (un < 0) ln += 0x100;
                                sz = (un * 256) + ln;
                                ISO_code = new byte[sz];
                                System.arraycopy(minu_code, 0, ISO_code, 0, sz);

                            }else{
                                // "Aborted.." appears only when initSuccess is false and
                                // stopCapture is set, as after unInitFM220; a plain stop with the
                                // device still initialised reports "Capture fail or Timeout.".
                                if(initSuccess) CaptureResult="Capture fail or Timeout.";
                                else if(stopCapture) CaptureResult="Aborted..";
                                else CaptureResult = "Pl check device";
                                ISO_code = null;

                            }
                            if(textMessage || preview) FM220_Interface.ScannerProgressFM220(preview, scanImage, textMessage, CaptureResult);

                            try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }

                            // Cleared before the final callback, so the callback itself can start
                            // another capture without getting 502.
                            CaptureProgress = false;
                            if(initSuccess){
                                res.setSerialNo(DeviceSerailNo);
                            }else res.setSerialNo("");


                            if (ISO_code == null){
                                res.setNFIQ(0);
                                res.setScanImage(scanImage);
                                res.setISO_Template(null);
                                res.setResult(false);
                                res.setError("500 :- " + CaptureResult);
                                FM220_Interface.ScanCompleteFM220(res);
                                return;

                            }else{

                                // The clone keeps the delivered image bytes from changing when a
                                // later capture overwrites the shared buffer.
                                byte[] sendfp = bMapArray.clone();

                                res.setNFIQ(NFIQ);
                                res.setScanImage(scanImage);
                                res.setISO_Template(ISO_code);
                                res.setResult(true);
                                res.setFPArray(sendfp);
                                res.setError("");
                                FM220_Interface.ScanCompleteFM220(res);
                                return;
                            }
                        }
                    }

                } catch (Exception ex) {
                    // Clears the busy flag so a failure inside the loop does not block later
                    // captures.
                    CaptureProgress = false;
                    res.setSerialNo("");
                    res.setNFIQ(0);
                    res.setScanImage(null);
                    res.setISO_Template(null);
                    res.setResult(false);
                    res.setError("Exception :- " + ex.getMessage());
                    FM220_Interface.ScanCompleteFM220(res);
                    return;
                }finally{
                    System.gc();
                }
            }
        }.start();

    }

    /**
     * Captures a fresh template on a worker thread and compares it with temp, reporting through
     * ScanMatchFM220; the timeout is TimeOut_value whatever the preview setting, with no 1.5
     * scaling.
     */
    public void MatchFM220(int setNFIQ , boolean textMessage, boolean preview, byte[] temp ){

        // This catch covers only creating and starting the thread; failures inside run are
        // reported through the callback.
        try {
            new Thread() {
                public void run() {
                    super.run();
                    fm220_Capture_Result res = new fm220_Capture_Result();
                    res.setResult(false);
                    res.setSerialNo("");
                    try {

                        if (!initSuccess) {
                            res.setError("501 :- FM220 not initialised!");
                            FM220_Interface.ScanMatchFM220(res);
                            return;

                        } else {

                            if (CaptureProgress) {//Capture already in progress
                                res.setError("502 :- Capturing Finger. This call is ignored!");
                                FM220_Interface.ScanMatchFM220(res);
                                return;

                            } else {

                                CaptureProgress = true;
                                String CaptureResult = "Place Finger.";
                                Bitmap ScanImageBitmap = null;

                                if (textMessage || preview)
                                    FM220_Interface.ScannerProgressFM220(preview, null, textMessage, CaptureResult);
                                stopCapture = false;

                                int TimeOut_Counter = 0;
                                int rtn = -1;
                                int CaptureOk = 0;

                                System.gc();
                                Thread.sleep(50);
                                while (initSuccess && !stopCapture) {
                                    rtn = FP.Capture();
                                    // The loop stops on the first successful capture after two
                                    // good-quality ones have been counted, so at least three
                                    // successful captures are needed; bad-quality captures in
                                    // between do not reset the count.
                                    if (rtn == 0 && CaptureOk  >= 2 ) {
                                        break;
                                    }

                                    // Device loss clears initSuccess just as in CaptureFM220; this
                                    // loop counts its timeout against TimeOut_value itself.
                                    if (rtn == -2 || !(initSuccess)) {
                                        initSuccess = false;
                                        break;
                                    } else if (TimeOut_Counter > TimeOut_value) break;
                                    else TimeOut_Counter++;

                                    if (initSuccess && !stopCapture) {
                                        if (preview) {
                                            FP.GetImageBuffer(bMapArray);
                                            ScanImageBitmap = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                                        } else {
                                            Thread.sleep(10);
                                            ScanImageBitmap = null;
                                        }
                                    } else {
                                        Thread.sleep(10);
                                        ScanImageBitmap = null;
                                    }
                                    // A return of 0 decodes to "Pl Wait..", which stays unless the
                                    // quality check below replaces it.
                                    CaptureResult = decodeCaptureResult(rtn);
                                    if (initSuccess && !stopCapture){
                                        if (rtn == 0) {

                                            NFIQ = FP.GetNFIQ();
                                            // Only captures with quality between 1 and setNFIQ
                                            // increase CaptureOk; worse ones just change the
                                            // message.
                                            if (NFIQ == 0 || NFIQ > setNFIQ) {
                                                CaptureResult = "Improving quality..";
                                            }else CaptureOk++;

                                        }
                                    }

                                    if (textMessage || preview)
                                        FM220_Interface.ScannerProgressFM220(preview, ScanImageBitmap, textMessage, CaptureResult);
                                    Thread.sleep(20);

                                    if (!(initSuccess) || stopCapture) {
                                        rtn = -2;
                                        break;
                                    }
                                }


                                Bitmap scanImage = null;
                                if (initSuccess && !stopCapture) {
                                    FP.GetImageBuffer(bMapArray);
                                    scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                                } else scanImage = null;


                                byte[] minu_code = new byte[512];
                                int un, ln, sz = 0;
                                byte[] ISO_code;

                                if (initSuccess && !stopCapture && rtn == 0) {
                                    FP.GetTemplate(minu_code);
                                    NFIQ = FP.GetNFIQ();
                                    CaptureResult = "Success";
                                    un = minu_code[10];
                                    ln = minu_code[11];
                                    if (ln < 0) ln += 0x100;
                                    if (un < 0) ln += 0x100;
                                    sz = (un * 256) + ln;
                                    ISO_code = new byte[sz];
                                    System.arraycopy(minu_code, 0, ISO_code, 0, sz);

                                } else {
                                    if (initSuccess) CaptureResult = "Capture fail or Timeout.";
                                    else if (stopCapture) CaptureResult = "Aborted..";
                                    else CaptureResult = "Pl check device";
                                    ISO_code = null;
                                }
                                if (textMessage || preview)
                                    FM220_Interface.ScannerProgressFM220(preview, scanImage, textMessage, CaptureResult);

                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                CaptureProgress = false;
                                if (initSuccess) {
                                    res.setSerialNo(DeviceSerailNo);
                                } else res.setSerialNo("");

                                if (ISO_code == null) {
                                    res.setNFIQ(0);
                                    res.setScanImage(scanImage);
                                    res.setISO_Template(null);
                                    res.setResult(false);
                                    // A failed capture here uses the prefix "502 :- ", the same
                                    // code as the busy error, so callers must read the message
                                    // text to tell them apart.
                                    res.setError("502 :- " + CaptureResult);
                                    FM220_Interface.ScanMatchFM220(res);
                                    return;

                                } else {


                                    // A return of zero or more counts as a match; the result on
                                    // either outcome carries no ISO template.
                                    rtn = FP.ISOminutiaMatch360Ex(temp, ISO_code);

                                    if (rtn >= 0) {
                                        res.setNFIQ(NFIQ);
                                        res.setScanImage(scanImage);
                                        res.setResult(true);
                                        res.setError("");
                                        FM220_Interface.ScanMatchFM220(res);
                                        return;
                                    } else {
                                        CaptureResult = "Please put right finger";
                                        res.setNFIQ(0);
                                        res.setScanImage(scanImage);
                                        res.setResult(false);
                                        res.setError(CaptureResult);
                                        FM220_Interface.ScanMatchFM220(res);
                                        return;
                                    }
                                }
                            }
                        }

                    } catch (Exception ex) {
                        CaptureProgress = false;
                        res.setSerialNo("");
                        res.setNFIQ(0);
                        res.setScanImage(null);
                        res.setISO_Template(null);
                        res.setResult(false);
                        res.setError("Exception :- " + ex.getMessage());
                        FM220_Interface.ScanMatchFM220(res);
                        return;
                    }finally {
                        System.gc();}
                }
            }.start();
        }catch (Exception ex){ex.printStackTrace();}

    }

    /**
     * Compares two templates synchronously with no device or initSuccess check; a null template or
     * any exception gives false.
     */
    public boolean MatchFM220(byte[] fteamp , byte[] steamp ){

        if(fteamp != null && steamp != null) {
            try {
                int rtn = FP.ISOminutiaMatch360Ex(fteamp, steamp);
                return (rtn >=0);
            }catch (Exception ex){return false;}   finally {
                System.gc();
            }

        }else{
            System.gc();
            return false;}
    }

    /**
     * Both strings are Base64 decoded with Base64.DEFAULT; malformed Base64 throws
     * IllegalArgumentException, which the catch turns into false.
     */
    public boolean MatchFM220String(String Ftemp , String Stemp) {
        try {
            byte[] onetemp = Base64.decode(Ftemp, Base64.DEFAULT);
            byte[] sedtemp = Base64.decode(Stemp, Base64.DEFAULT);
            if (onetemp == null || sedtemp == null) return false;

            int rtn = FP.ISOminutiaMatch360Ex(onetemp, sedtemp);

            return (rtn >= 0);
        }catch (Exception ex){ ex.printStackTrace(); return false;}
    }


    /**
     * Values below 10 are raised to 10 and the stored value is doubled: Settimeout(15) stores 30,
     * and Settimeout(3) stores 20.
     */
    public void Settimeout(int val)
    {
        if (val < 10) val = 10;
        try
        {
            TimeOut_value = val * 2;
        }catch (Exception ex){ex.printStackTrace();}

    }


    /**
     * Halves the stored value, so after Settimeout(15) this returns 15, and after Settimeout(3) it
     * returns 10.
     */
    public int Gettimeout()
    {
        return TimeOut_value / 2;
    }

    /**
     * Builds a hint from two bit fields of a nonzero capture return: a position hint, then a
     * pressure or cleanliness hint on a new line.
     */
    private String decodeCaptureResult(int result){

        String HelpMessage = "";
        // Masks bits 8 to 11 and 13: a return of 0x0620 gives 0x0600, which is 1536, "Move finger
        // to Bottom-Left"; values not listed add no position text.
        switch (result & 0x2F00)
        {
            case 1536: HelpMessage = "Move finger to Bottom-Left"; break;
            case 1280: HelpMessage = "Move finger to Top-Left"; break;
            case 2304: HelpMessage = "Move Finger to Top-Right"; break;
            case 2560: HelpMessage = "Move Finger to Bottom-Right"; break;
            case 1024: HelpMessage = "Move finger to Left"; break;
            case  2048: HelpMessage = "Move Finger to Right"; break;
            case  512: HelpMessage = "Move down..  Too Up"; break;
            case  256: HelpMessage = "Move UP..  Too down"; break;
            case  0x2000: HelpMessage = "Pl place Finger"; break;
        }
        // Masks bits 5 to 7: 0x0620 gives 0x0020 and appends "Press Lightly or wipe finger";
        // patterns such as 0x00A0 add nothing.
        switch (result & 0x00E0)
        {
            case  0x0000: break;
            case  0x0020: HelpMessage = HelpMessage + " \n Press Lightly or wipe finger"; break;
            case  0x0040: HelpMessage = HelpMessage + " \n Press Hard or Moist finger";break;
            case  0x0060: HelpMessage = HelpMessage + " \n Press Hard ";break;
            case  0x0080: HelpMessage = HelpMessage + " \n Clean Finger ";break;
        }
        // Negative returns such as -2 (0xFFFFFFFE) mask to 0x2F00 and 0x00E0, neither of which is
        // listed, so they fall through to "Pl Wait..".
        if( HelpMessage.length() == 0 ) HelpMessage  = "Pl Wait..";

        return HelpMessage;
    }

}

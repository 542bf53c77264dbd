/*
 * Connects a Cordova app's JavaScript to a USB fingerprint scanner SDK. execute sends
 * "requestPermission" to a scanner initialise-and-capture and "requestmatch" to a comparison of
 * two base64 templates. The SDK then answers through the interface callbacks, which run on
 * Cordova's thread pool and push JSON messages to the last stored callback context. USB attach,
 * detach and permission broadcasts reach callmess through the static receiver class, which fills
 * the static manager, device and mPermissionIntent fields. Both request methods read the static
 * device, so a matching attach or permission broadcast has to arrive before either is called.
 */
package serialreader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.pritetec.access_computech_fm220_sdk.FM220_Scanner_Interface;
import com.pritetec.access_computech_fm220_sdk.acpl_FM220_SDK;
import com.pritetec.access_computech_fm220_sdk.fm220_Capture_Result;
import com.pritetec.access_computech_fm220_sdk.fm220_Init_Result;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.dialogs.DebugLogger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the Cordova plugin and as the scanner SDK's callback target, since each new SDK
 * instance is constructed with this as its listener.
 */
public class Serialreader extends CordovaPlugin implements
		FM220_Scanner_Interface {
	public static final String TAG = "Serialreader";
	public static Serialreader instance = null;
	public static String signaturedata;
	private static final String ACTION_REQUEST_PERMISSION = "requestPermission";
	private static final String ACTION_REQUEST_MATCH = "requestmatch";
	/**
	 * Passed as the key argument to every InitScannerFM220 call in this class.
	 */
	private static final String Telecom_Device_Key = "";
	/**
	 * One SDK instance shared by the plugin and by the receiver-created instances; each request
	 * uninitialises the previous one before replacing it.
	 */
	private static acpl_FM220_SDK FM220SDK;
	public static final String ACTION_USB_PERMISSION = "com.aj.LabhgangaApp.USB_PERMISSION";
	/**
	 * Last device delivered by a USB broadcast; requestPermission and requestmatch check
	 * permission against it.
	 */
	public static UsbDevice device;
	public static UsbManager manager;
	/**
	 * Built in callmess and handed to UsbManager.requestPermission, so the user's answer comes
	 * back as an ACTION_USB_PERMISSION broadcast.
	 */
	public static PendingIntent mPermissionIntent;
	
	PluginResult result;
	PluginResult.Status statusOK = PluginResult.Status.OK;
	PluginResult.Status statusERROR = PluginResult.Status.ERROR;
	/**
	 * Callback context of the most recent request; returnResult writes to it, so SDK callbacks
	 * report to whichever request set it last.
	 */
	private CallbackContext conectResponse = null;
	private byte[] t1;
	private byte[] t2;

	/**
	 * Registered in initialize and unregistered in onDestroy; it only logs, and the USB handling
	 * lives in callmess.
	 */
	protected final BroadcastReceiver Machinecall = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			try {
				DebugLogger.WriteToFile("Start BroardCastRecevirer only");
			} catch (Exception ex) {

			}
		}

	};

	/**
	 * optJSONObject yields the first argument or null, and the request methods rely on catching
	 * the resulting failure; returning false lets Cordova report an unknown action.
	 */
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		Log.d(TAG, "Action: " + action);
		JSONObject arg_object = args.optJSONObject(0);

		if (ACTION_REQUEST_PERMISSION.equals(action)) {
			requestPermission(arg_object, callbackContext);
			return true;
		}

		if (ACTION_REQUEST_MATCH.equals(action)) {
			requestmatch(arg_object, callbackContext);
			return true;
		}

		return false;
	}

	/**
	 * Builds the message shape every callback sends, e.g. resultMsg("1","Finger matched","1")
	 * gives {"msgid":"1","msgtext":"Finger matched","msgno":"1"}; msgno tells the JavaScript side
	 * the kind: "4" progress text, "3" template, "1" image or match outcome.
	 */
	public JSONObject resultMsg(String msgId, String msgtext, String msgno) {
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("msgid", msgId);
			jsobj.put("msgtext", msgtext);

			jsobj.put("msgno", msgno);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return jsobj;
	}

	/**
	 * Keeps the callback open so one JavaScript callback can receive several messages in turn
	 * (progress, template, image); conectResponse must already be set by a request method.
	 */
	public void returnResult(PluginResult.Status status, String msgId,
			String msgText, String msgno) {

		result = new PluginResult(statusOK, this.resultMsg(msgId, msgText,
				msgno));

		result.setKeepCallback(true);
		conectResponse.sendPluginResult(result);
	}

	/**
	 * Does not ask for USB permission itself; with permission already granted it recreates and
	 * initialises the SDK and starts a capture, and without it the call reports success with the
	 * text " no permission".
	 */
	private void requestPermission(JSONObject opts,
			CallbackContext callbackContext) {

		try {
			if (manager.hasPermission(device)) {
				int pid = device.getProductId();
				int vid = device.getVendorId();
				DebugLogger.WriteToFile("pid" + pid );
				DebugLogger.WriteToFile("vid"+vid );
				fm220_Init_Result res;
				conectResponse = callbackContext;
				Log.d(TAG, "onCallUSB");
				// Releasing the earlier instance first keeps only one SDK bound to the device.
				if (FM220SDK != null) FM220SDK.unInitFM220();
				FM220SDK = new acpl_FM220_SDK(
						cordova.getContext().getApplicationContext(), this,
						false);
				DebugLogger.WriteToFile("vid after");

				res = FM220SDK.InitScannerFM220(manager, device,
						Telecom_Device_Key);
				// An init failure is sent as an error and returns before any capture starts.
				if (res.getResult()) {
					DebugLogger.WriteToFile("FM220 ready. " + res.getSerialNo());
				} else {
					DebugLogger.WriteToFile("Error :-" + res.getError());
					callbackContext.error("Error :-" + res.getError());
					return;
				}
				// A successful capture sends nothing here; the template and image arrive later
				// through ScannerProgressFM220 and ScanCompleteFM220.
				FM220SDK.CaptureFM220(2, true, false);

				DebugLogger.WriteToFile("Call complete");
			}else{
				callbackContext.success(" no permission");
			}

		} catch (Exception ex) {
			callbackContext.error("Error  " + ex.getMessage());

		}

	}

	/**
	 * Expects arguments shaped as {"opts":[{"t1":"<base64>","t2":"<base64>"}]}; the match runs
	 * synchronously, and its outcome goes out through returnResult with msgno "1".
	 */
	private void requestmatch(JSONObject opts, CallbackContext callbackContext) {

		try {

			// A missing first argument or missing keys throw here, and the catch turns that into
			// an error callback.
			JSONObject data1 = opts.getJSONArray("opts").getJSONObject(0);

			String t1base64 = data1.getString("t1");
			String t2base64 = data1.getString("t2");

			if (manager.hasPermission(device)) {

				int pid = device.getProductId();
				int vid = device.getVendorId();
				DebugLogger.WriteToFile("pid" + pid );
				DebugLogger.WriteToFile("vid"+vid );
				conectResponse = callbackContext;
				Log.d(TAG, "onCallUSB");
				if (FM220SDK != null) FM220SDK.unInitFM220();
				FM220SDK = new acpl_FM220_SDK(
						cordova.getContext().getApplicationContext(), this,
						false);
				DebugLogger.WriteToFile("vid after");

				if (FM220SDK.MatchFM220String(t1base64, t2base64) == true) {
					returnResult(statusOK, "1", "Finger matched", "1");
				} else {
					returnResult(statusOK, "1", "Finger not matched", "1");
				}
				DebugLogger.WriteToFile("Call complete Match");
			}else{
				callbackContext.success(" no permission");
			}

		} catch (Exception ex) {
			callbackContext.error("Error  " + ex.getMessage());

		}
	}

	
	/**
	 * Sets the static instance and registers the field receiver for the permission, attach and
	 * detach actions before calling the superclass.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		Log.d(TAG, "initialize()");
		instance = this;
		try {

			IntentFilter filter = new IntentFilter(
					ACTION_USB_PERMISSION);
			filter.addAction(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			cordova.getActivity().registerReceiver(Machinecall, filter);
			manager = (UsbManager) cordova.getActivity().getSystemService(
					Context.USB_SERVICE);

		} catch (Exception ex) {
			DebugLogger.WriteToFile(ex.getMessage());
		}
		super.initialize(cordova, webView);

	}

	/**
	 * Undoes the registration made in initialize.
	 */
	@Override
	public void onDestroy() {
		cordova.getActivity().unregisterReceiver(Machinecall);
	}

	/**
	 * Only the status text is forwarded, as msgno "4"; the image flag is checked but nothing is
	 * sent for it.
	 */
	@Override
	public void ScannerProgressFM220(final boolean DisplayImage,
			final Bitmap ScanImage, final boolean DisplayText,
			final String statusMessage) {

		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				if (DisplayText) {
					returnResult(statusOK, "1", statusMessage, "4");

				}
				if (DisplayImage) {

				}

			}

		});

	}

	/**
	 * PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT inserts line breaks,
	 * unlike the NO_WRAP used for templates.
	 */
	public String BitMapToString(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Sends two messages in a fixed order: first the ISO template as single-line base64 with msgno
	 * "3", then the scan image as base64 PNG with msgno "1".
	 */
	@Override
	public void ScanCompleteFM220(final fm220_Capture_Result result) {
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				t1 = result.getISO_Template();

				DebugLogger.WriteToFile("scan complete enter");
				
				returnResult(
						statusOK,
						"1",
						Base64.encodeToString(t1, Base64.NO_WRAP), "3");
				
				returnResult(
						statusOK,
						"1",
						BitMapToString(result.getScanImage()), "1");

			}

		});

	}

	/**
	 * On success the text carries the quality score, e.g. NFIQ 2 gives "Finger matchedSuccess
	 * NFIQ:2"; on failure the SDK error text is appended directly after "Finger not matched".
	 */
	@Override
	public void ScanMatchFM220(final fm220_Capture_Result _result) {
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				DebugLogger.WriteToFile("next if match enter");

				if (_result.getResult()) {

					returnResult(statusOK, "1",
							"Finger matchedSuccess NFIQ:"
									+ Integer.toString(_result.getNFIQ()),
							"1");
					
				} else {
					returnResult(statusOK, "1", "Finger not matched"
							+ _result.getError(), "1");
				}

			}

		});

	}

	/**
	 * Refreshes manager and mPermissionIntent on every broadcast, then tests the action against
	 * detach, permission and attach in turn; each branch compares the action, so at most one runs.
	 */
	public void callmess(Context context, Intent intent) {
        Log.d(TAG, "onReceiveUSB");
		
		try {
			
			manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

			// Request code 1 and flags 0; on API 16 and up the foreground flag is added to the
			// broadcast intent.
			Intent piIntent = new Intent(
					ACTION_USB_PERMISSION);
			  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
	  				piIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND );

	  			mPermissionIntent = PendingIntent.getBroadcast(context, 1, piIntent, 0);

		}
		catch(Exception ex){
			DebugLogger.WriteToFile(ex.getMessage());
		}

		try {

			DebugLogger.WriteToFile("Start call mess");
			String action = intent.getAction();
			DebugLogger.WriteToFile(action);

			// The same product and vendor ID test guards every branch; on detach the shared SDK
			// stops capturing and is uninitialised.
			if (UsbManager.ACTION_USB_DEVICE_DETACHED
					.equals(action)) {

				device = intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				int pid = device.getProductId();
				int vid = device.getVendorId();
				DebugLogger.WriteToFile("pid" + pid );
				DebugLogger.WriteToFile("vid"+vid );
				
				if ((pid == 33317 || pid == 33312) && vid == 3018) {
					FM220SDK.stopCaptureFM220();

					FM220SDK.unInitFM220();

					DebugLogger.WriteToFile("FM220 disconnected");
				}
			}
			
			DebugLogger.WriteToFile("next if");

			// A granted permission for a matching device initialises the shared SDK; a denial is
			// only logged.
			if (ACTION_USB_PERMISSION.equals(action)) {

				synchronized (this) {

					device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

						if (device != null) {

							int pid = device.getProductId();
							int vid = device.getVendorId();
							if ((pid == 33317 || pid == 33312) && vid == 3018) {
								// call method to set up device communication
								fm220_Init_Result res;
								res = FM220SDK.InitScannerFM220(manager,
										device, Telecom_Device_Key);
								if (res.getResult()) {
									DebugLogger.WriteToFile("FM220 ready. "
											+ res.getSerialNo());
								} else {
									DebugLogger.WriteToFile("Error :-"
											+ res.getError());
								}

							}

						}

					} else {
						DebugLogger.WriteToFile("User Blocked USB connection");

						DebugLogger.WriteToFile("FM220 ready");
					}

				}

			}
			
			DebugLogger.WriteToFile("next if 2");
			// A matching device without permission triggers a permission request whose answer
			// returns through the branch above; with permission it is initialised at once.
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED
					.equals(action)) {

				synchronized (this) {
					DebugLogger.WriteToFile("next if 2 enter" );

					device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					
					if(device!=null){
						
						int pid = device.getProductId();
						int vid = device.getVendorId();
						DebugLogger.WriteToFile("pid" + pid );
						DebugLogger.WriteToFile("vid"+vid );
						
						DebugLogger.WriteToFile("if next condition" );
						
						if ((pid == 33317 || pid == 33312) && vid == 3018) {

							// ask for access first, otherwise set up the scanner
							if(manager.hasPermission(device)==false){
								DebugLogger.WriteToFile("FM220 requesting permission");
								
								manager.requestPermission(device, mPermissionIntent);
								
							}
							else{
								DebugLogger.WriteToFile("enter condition" );
								fm220_Init_Result res;

								res = FM220SDK.InitScannerFM220(manager, device,
										Telecom_Device_Key);
								
								if (res.getResult()) {
									DebugLogger
											.WriteToFile("FM220 ready. "
													+ res.getSerialNo());
									
								} else {
									DebugLogger.WriteToFile("Error :-"
											+ res.getError());
								}
								
							}
							
						}

					}
			}
				
			}
			
			DebugLogger.WriteToFile("next if 3");

		} catch (Exception ex) {
			DebugLogger.WriteToFile(ex.getMessage());
		}
	}

	/**
	 * Each broadcast builds a fresh Serialreader that never runs initialize, so callmess can only
	 * work through the static fields and the shared SDK.
	 */
	public static class Machinecall extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		Serialreader sr=new Serialreader();
		sr.callmess(context, intent);
		}

		protected void onCreate(Bundle savedInstanceState) {
			DebugLogger.WriteToFile("Start OnCreate");

		}
	}

}

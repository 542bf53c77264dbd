/*
 * Drives the Serialreader plugin through execute(), with a TestApp.Recorder as callback. Fingers
 * are chosen with TestApp.putFinger, and USB attach, detach and permission come as broadcasts.
 * Captures finish asynchronously, so tests wait on the recorder before checking it. The tests
 * cover a scan returning an image and a base64 template, and templates matching only the same
 * finger. They also cover a timeout with no finger, errors for missing permission, a wrong device
 * or a single template, verification against a stored template, and USB events on the plugin's
 * static SDK.
 */
package serialreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.NIPL.kuldhara.TestApp;
import com.pritetec.access_computech_fm220_sdk.acpl_FM220_SDK;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SerialreaderTest {
    private final UsbDevice fm220 = TestApp.fm220();
    private Serialreader plugin;
    private UsbManager usb;

    @Before
    public void startApp() {
        plugin = TestApp.startPlugin();
        usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private void attach(boolean permission) {
        shadowOf(usb).addOrUpdateUsbDevice(fm220, permission);
        // Permission is revoked for the app's package too, so the attach event meets a device the
        // app may not open.
        if (!permission) shadowOf(usb).revokePermission(fm220, RuntimeEnvironment.getApplication().getPackageName());
        TestApp.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, fm220, null);
    }

    private TestApp.Recorder call(String action, Object args) throws Exception {
        TestApp.Recorder recorder = new TestApp.Recorder();
        // The argument is the only element of the JSONArray; execute returning true means the
        // action was accepted.
        assertTrue(plugin.execute(action, new JSONArray().put(args), recorder));
        return recorder;
    }

    /** Scans the finger on the sensor through the plugin; the template in base64. */
    private TestApp.Recorder scan() throws Exception {
        TestApp.Recorder scan = call("requestPermission", new JSONObject());
        // The capture ends later, so this waits for the image text under "1" before checking the
        // progress texts; the template is read from "3".
        TestApp.await(() -> scan.text("1", "") != null);
        assertNotNull(scan.text("4", "Place Finger."));
        assertNotNull(scan.text("4", "Success"));
        byte[] png = Base64.decode(scan.text("1", ""), Base64.DEFAULT);
        // decodeByteArray returns null for bytes it cannot decode, so this proves the image is a
        // readable bitmap.
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
        return scan;
    }

    private String match(String t1, String t2) throws Exception {
        JSONObject templates = new JSONObject().put("t1", t1).put("t2", t2);
        // Matching takes {"opts":[{"t1":…,"t2":…}]}, and its verdict is read from "1".
        return call("requestmatch", new JSONObject().put("opts", new JSONArray().put(templates))).text("1", "");
    }

    @Test
    public void scanGivesATemplateThatMatchesOnlyTheSameFinger() throws Exception {
        attach(true);
        TestApp.putFinger(1);
        String first = scan().text("3", "");
        String again = scan().text("3", "");
        TestApp.putFinger(2);
        String other = scan().text("3", "");

        assertEquals("Finger matched", match(first, again));
        assertEquals("Finger not matched", match(first, other));
    }

    @Test
    public void scanWithoutAFingerTimesOut() throws Exception {
        attach(true);
        // Clearing fm220.finger leaves the sensor empty, so the capture runs out its timeout,
        // which is 20 in the plugin's static SDK.
        System.clearProperty("fm220.finger");
        TestApp.Recorder scan = call("requestPermission", new JSONObject());
        TestApp.await(() -> scan.text("4", "Capture fail or Timeout.") != null);

        assertNotNull(scan.text("4", "Pl place Finger"));
        assertNotNull(scan.text("4", "Capture fail or Timeout."));
        assertNull(scan.text("3", ""));
        assertEquals(20, ((acpl_FM220_SDK) ReflectionHelpers.getStaticField(Serialreader.class, "FM220SDK")).Gettimeout());
    }

    @Test
    public void withoutPermissionAScannerThatStartsOrTheSecondTemplateThePluginSaysSo() throws Exception {
        UsbDevice telecom = TestApp.device(3018, 33317, 1);
        shadowOf(usb).addOrUpdateUsbDevice(telecom, false);
        TestApp.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, telecom, null);
        assertTrue(TestApp.todaysLog().contains("FM220 requesting permission"));
        // The reply text starts with a space, and the permission request is logged before it.
        assertEquals(" no permission", call("requestPermission", new JSONObject()).text("", ""));

        UsbDevice otherMaker = TestApp.device(1234, 1, 1);
        shadowOf(usb).addOrUpdateUsbDevice(otherMaker, true);
        TestApp.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, otherMaker, null);
        TestApp.Recorder scan = call("requestPermission", new JSONObject());
        // The first result has ERROR status and carries code 203, as InitScannerFM220 gives for
        // this device in the SDK test.
        assertEquals("" + PluginResult.Status.ERROR.ordinal(), scan.results.get(0)[0]);
        assertNotNull(scan.text("", "Error :-203"));

        // A request with only t1 gives an error result.
        TestApp.Recorder match = call("requestmatch", new JSONObject("{\"opts\":[{\"t1\":\"AAAA\"}]}"));
        assertEquals("" + PluginResult.Status.ERROR.ordinal(), match.results.get(0)[0]);
        assertNotNull(match.text("", "Error "));
    }

    @Test
    public void verifyMatchesTheLiveFingerAgainstAStoredTemplate() throws Exception {
        attach(true);
        TestApp.putFinger(1);
        TestApp.Recorder scan = scan();
        byte[] template = Base64.decode(scan.text("3", ""), Base64.DEFAULT);
        acpl_FM220_SDK sdk = acpl_FM220_SDK.getInstance(RuntimeEnvironment.getApplication(), plugin, false);
        // getInstance returns the SDK the plugin shares, initialised again here to run a match
        // without going through the plugin.
        assertTrue(sdk.InitScannerFM220(usb, fm220, "").getResult());

        sdk.MatchFM220(2, true, false, template);
        // The verdict lands on the earlier scan's recorder, since no new call was made through the
        // plugin.
        TestApp.await(() -> scan.text("1", "Finger matchedSuccess NFIQ:") != null);
        assertNotNull(scan.text("1", "Finger matchedSuccess NFIQ:"));

        TestApp.putFinger(2);
        sdk.MatchFM220(2, true, false, template);
        TestApp.await(() -> scan.text("1", "Finger not matched") != null);
        // On a mismatch the text goes on to ask for the right finger.
        assertEquals("Finger not matchedPlease put right finger", scan.text("1", "Finger not matched"));
    }

    @Test
    public void usbEventsInitialiseAndReleaseTheScannerOfTheLastScan() throws Exception {
        attach(true);
        TestApp.putFinger(1);
        scan();
        // The plugin keeps its SDK in a static field, which is read here to watch USB events
        // change its state.
        acpl_FM220_SDK sdk = ReflectionHelpers.getStaticField(Serialreader.class, "FM220SDK");

        TestApp.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, fm220, null);
        assertFalse(sdk.FM220Initialized());
        assertTrue(TestApp.todaysLog().contains("FM220 disconnected"));

        attach(true);
        assertTrue(sdk.FM220Initialized());

        // Uninitialising first leaves the permission grant as the only event that can initialise
        // it again.
        sdk.unInitFM220();
        TestApp.broadcast(Serialreader.ACTION_USB_PERMISSION, fm220, true);
        assertTrue(sdk.FM220Initialized());

        TestApp.broadcast(Serialreader.ACTION_USB_PERMISSION, fm220, false);
        assertTrue(TestApp.todaysLog().contains("User Blocked USB connection"));

        // An attach without permission makes the plugin request it.
        attach(false);
        assertTrue(TestApp.todaysLog().contains("FM220 requesting permission"));
    }
}

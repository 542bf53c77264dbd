/*
 * Checks acpl_FM220_SDK against Robolectric's USB manager, with the SDK built around the plugin
 * from TestApp. It covers the code InitScannerFM220 gives for each unmet condition, and
 * initialising and uninitialising. It also covers the timeout floor, that registration bits are
 * independent, and that getInstance returns one shared object.
 */
package com.pritetec.access_computech_fm220_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.NIPL.kuldhara.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import serialreader.Serialreader;

@RunWith(RobolectricTestRunner.class)
public class acpl_FM220_SDKTest {
    private Context context;
    private Serialreader plugin;
    private acpl_FM220_SDK sdk;
    private UsbManager usb;

    @Before
    public void startApp() {
        plugin = TestApp.startPlugin();
        context = RuntimeEnvironment.getApplication();
        sdk = new acpl_FM220_SDK(context, plugin, false);
        usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Keeps only the first three characters of the error text, its code; this throws if the text
     * is null or shorter than three.
     */
    private String initError(UsbManager manager, UsbDevice device) {
        return sdk.InitScannerFM220(manager, device, "").getError().substring(0, 3);
    }

    @Test
    public void initSaysWhatKeepsTheScannerFromStarting() {
        UsbDevice fm220 = TestApp.fm220();
        UsbDevice noInterface = TestApp.device(3018, 33312, 0);
        UsbDevice otherMaker = TestApp.device(1234, 33312, 1);
        shadowOf(usb).addOrUpdateUsbDevice(fm220, false);
        shadowOf(usb).addOrUpdateUsbDevice(noInterface, true);
        shadowOf(usb).addOrUpdateUsbDevice(otherMaker, true);

        // No device gives 100, no manager 101, and the device without permission 102. The devices
        // named noInterface and otherMaker, both with permission, give 201 and 203.
        assertEquals("100", initError(usb, null));
        assertEquals("101", initError(null, fm220));
        assertEquals("102", initError(usb, fm220));
        assertEquals("201", initError(usb, noInterface));
        assertEquals("203", initError(usb, otherMaker));
        // Each failed init leaves the SDK uninitialised; once permission is granted on the same
        // device, init succeeds.
        assertFalse(sdk.FM220Initialized());

        shadowOf(usb).addOrUpdateUsbDevice(fm220, true);
        assertTrue(sdk.InitScannerFM220(usb, fm220, "").getResult());
        assertTrue(sdk.FM220Initialized());
        sdk.unInitFM220();
        assertFalse(sdk.FM220Initialized());
    }

    @Test
    public void timeoutHasAFloorAndRegistrationBitsStandApart() throws Exception {
        // A value under the floor is raised to 10, so 3 becomes 10, while 25 is kept.
        sdk.Settimeout(3);
        assertEquals(10, sdk.Gettimeout());
        sdk.Settimeout(25);
        assertEquals(25, sdk.Gettimeout());

        sdk.SetRegistration(5);
        assertTrue(sdk.GetRegistration(5));
        assertFalse(sdk.GetRegistration(6));
        sdk.ResetRegistration(5);
        assertFalse(sdk.GetRegistration(5));

        // The second call, with a null plugin and the other flag, still returns the same object as
        // the first.
        assertSame(acpl_FM220_SDK.getInstance(context, plugin, false), acpl_FM220_SDK.getInstance(context, null, true));
        // Matching against a null second template gives false rather than throwing.
        assertFalse(sdk.MatchFM220(new byte[] {1, 2, 3}, null));
    }
}

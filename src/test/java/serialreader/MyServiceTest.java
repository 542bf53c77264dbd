/*
 * Starts MyService under Robolectric and reads its FM220SDK field. This shows how the service
 * handles the USB devices present at start and later USB broadcasts. The scanner type found is
 * saved as FM220type in the last_FM220_type preferences, which two tests set to false beforehand.
 */
package serialreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.NIPL.kuldhara.TestApp;
import com.pritetec.access_computech_fm220_sdk.acpl_FM220_SDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    /**
     * Action the tests broadcast for permission answers; it must equal the action the service's
     * receiver handles.
     */
    private static final String PERMISSION = "com.access.testappfm220.USB_PERMISSION";
    private UsbManager usb;
    private SharedPreferences lastType;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        lastType = app.getSharedPreferences("last_FM220_type", Context.MODE_PRIVATE);
    }

    private acpl_FM220_SDK startService() {
        // create() alone runs onCreate, where the device search happens; no start command is sent.
        MyService service = Robolectric.buildService(MyService.class).create().get();
        return ReflectionHelpers.getField(service, "FM220SDK");
    }

    @Test
    public void startFindsANormalScannerAsksPermissionAndSavesItsType() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(TestApp.device(1234, 1, 1), true);
        shadowOf(usb).addOrUpdateUsbDevice(TestApp.fm220(), false);

        acpl_FM220_SDK sdk = startService();

        assertTrue(TestApp.todaysLog().contains("FM220 requesting permission"));
        assertFalse(sdk.FM220isTelecom());
        assertFalse(sdk.FM220Initialized());
        // The default of true means a false here can only be a value the service wrote.
        assertFalse(lastType.getBoolean("FM220type", true));
    }

    @Test
    public void startInitialisesATelecomScannerWithPermission() {
        lastType.edit().putBoolean("FM220type", false).commit();
        // With permission already given, this device is set up at once as telecom, and true
        // replaces the stored false.
        shadowOf(usb).addOrUpdateUsbDevice(TestApp.device(3018, 33317, 1), true);

        acpl_FM220_SDK sdk = startService();

        assertTrue(sdk.FM220isTelecom());
        assertTrue(sdk.FM220Initialized());
        assertTrue(lastType.getBoolean("FM220type", false));
    }

    @Test
    public void receiverHandlesAttachPermissionAndDetach() throws Exception {
        lastType.edit().putBoolean("FM220type", false).commit();
        acpl_FM220_SDK sdk = startService();
        // With no device attached, the service only logs and then waits for broadcasts.
        assertTrue(TestApp.todaysLog().contains("Pl connect FM220"));
        UsbDevice fm220 = TestApp.fm220();
        shadowOf(usb).addOrUpdateUsbDevice(fm220, true);

        TestApp.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, fm220, null);
        assertTrue(sdk.FM220Initialized());

        TestApp.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, fm220, null);
        assertFalse(sdk.FM220Initialized());
        assertTrue(TestApp.todaysLog().contains("FM220 disconnected"));

        TestApp.broadcast(PERMISSION, fm220, true);
        assertTrue(sdk.FM220Initialized());

        TestApp.broadcast(PERMISSION, fm220, false);
        assertTrue(TestApp.todaysLog().contains("User Blocked USB connection"));

        // With false stored, attaching the device the previous test finds to be telecom gives a
        // toast rather than initialising it.
        TestApp.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, TestApp.device(3018, 33317, 1), null);
        assertEquals("Wrong device type application restart required!", ShadowToast.getTextOfLatestToast());
    }
}

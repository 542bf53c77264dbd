package com.NIPL.kuldhara;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Robolectric's connection throws when an interface is released before it was claimed, as the FM220 SDK does
 * before it claims; Android answers false there. Set for every test in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowClaimedUsbConnection extends ShadowUsbDeviceConnection {
    /**
     * One flag for the whole connection, not one per interface.
     */
    private boolean claimed;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        claimed = true;
        return super.claimInterface(intf, force);
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        // Without a prior claim, super is never reached, so Robolectric's own check never runs.
        if (!claimed) return false;
        claimed = false;
        return super.releaseInterface(intf);
    }
}

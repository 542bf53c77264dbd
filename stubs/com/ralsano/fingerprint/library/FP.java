/*
 * Stand-in for the FM220 fingerprint scanner and its vendor library (com.ralsano.fingerprint.library.FP),
 * which can't be had here. The finger on the sensor is the image file named by the system property
 * fm220.finger; template extraction and matching hand on to SourceAFIS.
 */
package com.ralsano.fingerprint.library;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class FP {
    private static final int FM220_VENDOR = 3018;
    private static final int PLACE_FINGER = 0x2000;

    private static boolean connected = false;
    private static byte[] serialNumber = new byte[16];
    private static byte[] preAllocatedKey = new byte[8];//the key memory holds no key
    private static long registration = 0;
    private static int width, height;
    private static byte[] pixels = null;//the finger captured last, 8-bit gray

    public static void SetFPLibraryPath(String libPath) {
        //no native library to load
    }

    public static void InitialSDK() {
        //no native library to initialise
    }

    public static int ConnectCaptureDriver(UsbDeviceConnection conn, UsbDevice dev) {
        // The stub sends nothing over the connection: it only checks for an open file descriptor
        // and the FM220 vendor id, then flags the driver connected, whereas the vendor library
        // drives the scanner through that USB connection.
        connected = conn != null && conn.getFileDescriptor() != -1 && dev != null && dev.getVendorId() == FM220_VENDOR;
        return connected ? 0 : -1;
    }

    public static int ConnectCaptureDriver2(UsbDeviceConnection conn, UsbDevice dev) {
        return ConnectCaptureDriver(conn, dev);
    }

    public static void DisconnectCaptureDriver(UsbDeviceConnection conn, UsbInterface usbIf) {
        connected = false;
    }

    public static int GetSerialNumber(byte[] srno) {
        System.arraycopy(serialNumber, 0, srno, 0, Math.min(srno.length, serialNumber.length));
        return 0;
    }

    public static int SetSerialNumber(byte[] srno) {
        System.arraycopy(srno, 0, serialNumber, 0, Math.min(srno.length, serialNumber.length));
        return 0;
    }

    public static int GetPreAllocatedKey(byte[] pak) {
        System.arraycopy(preAllocatedKey, 0, pak, 0, Math.min(pak.length, preAllocatedKey.length));
        return 0;
    }

    public static int SetRegistration(int offset) {
        if (offset < 0 || offset > 63) return -1;
        registration |= 1L << offset;
        return 0;
    }

    public static boolean GetRegistration(int offset) {
        return offset >= 0 && offset <= 63 && (registration & (1L << offset)) != 0;
    }

    public static int ResetRegistration(int offset) {
        if (offset < 0 || offset > 63) return -1;
        registration &= ~(1L << offset);
        return 0;
    }

    public static int Capture() {
        if (!connected) return -2;
        pixels = null;
        String finger = System.getProperty("fm220.finger");
        if (finger == null) return PLACE_FINGER;
        try {
            BufferedImage image = ImageIO.read(new File(finger));
            if (image == null) return PLACE_FINGER;
            width = image.getWidth();
            height = image.getHeight();
            byte[] gray = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgb = image.getRGB(x, y);
                    gray[y * width + x] = (byte) ((((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF)) / 3);
                }
            }
            pixels = gray;
            return 0;
        } catch (IOException ex) {
            return PLACE_FINGER;
        }
    }

    //1 (best) to 5 from the contrast of the captured finger; 0 without one
    public static int GetNFIQ() {
        if (pixels == null) return 0;
        double sum = 0, squares = 0;
        for (byte p : pixels) {
            sum += p & 0xFF;
            squares += (p & 0xFF) * (p & 0xFF);
        }
        double mean = sum / pixels.length;
        double deviation = Math.sqrt(squares / pixels.length - mean * mean);
        return Math.max(1, 5 - (int) (deviation / 16));
    }

    //the captured finger as an 8-bit grayscale BMP
    public static void GetImageBuffer(byte[] imageBuffer) {
        if (pixels == null) return;
        int rowSize = (width + 3) & ~3;
        ByteBuffer bmp = ByteBuffer.wrap(imageBuffer).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(1078 + rowSize * height).putInt(0).putInt(1078);
        bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 8).putInt(0)
                .putInt(rowSize * height).putInt(19685).putInt(19685).putInt(256).putInt(0);
        for (int i = 0; i < 256; i++) bmp.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
        for (int y = height - 1; y >= 0; y--) {
            bmp.put(pixels, y * width, width);
            for (int pad = width; pad < rowSize; pad++) bmp.put((byte) 0);
        }
    }

    //the captured finger's ISO/IEC 19794-2:2005 template, as many minutiae as fit the buffer
    public static int GetTemplate(byte[] template) {
        if (pixels == null) return -1;
        byte[] iso = FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005,
                new FingerprintTemplate(new FingerprintImage(width, height, pixels)));
        int count = Math.min(iso[27] & 0xFF, (template.length - 30) / 6);
        Arrays.fill(template, (byte) 0);
        System.arraycopy(iso, 0, template, 0, 28 + count * 6);
        template[27] = (byte) count;
        ByteBuffer.wrap(template, 8, 4).putInt(28 + count * 6 + 2);//record length; no extended data
        return 0;
    }

    //the match score less SourceAFIS's usual threshold of 40: 0 or more is the same finger
    public static int ISOminutiaMatch360Ex(byte[] iso1, byte[] iso2) {
        try {
            FingerprintTemplate probe = FingerprintCompatibility.importTemplate(iso1);
            return (int) Math.floor(new FingerprintMatcher(probe).match(FingerprintCompatibility.importTemplate(iso2)) - 40);
        } catch (RuntimeException ex) {
            return -1;
        }
    }
}

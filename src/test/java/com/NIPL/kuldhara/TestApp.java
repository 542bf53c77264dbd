package com.NIPL.kuldhara;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import serialreader.Serialreader;

/** What the tests share: the app started as Android starts it, USB devices, fingers, the day's log. */
public class TestApp {

    /**
     * Runs MainActivity through its whole lifecycle, so the plugin is created the way Cordova
     * loads it.
     */
    public static Serialreader startPlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        return (Serialreader) appView.getPluginManager().getPlugin("Serialreader");
    }

    /**
     * One configuration holding the given number of interfaces, each of class 255. The name
     * depends on vendor, product and interface count, so devices built with different arguments
     * never share a name.
     */
    public static UsbDevice device(int vendor, int product, int interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        Parcelable[] usbInterfaces = new Parcelable[interfaces];
        for (int i = 0; i < interfaces; i++) usbInterfaces[i] = new UsbInterface(i, 0, "fp", 255, 0, 0);
        config.setInterfaces(usbInterfaces);
        return new UsbDevice.Builder("/dev/bus/usb/" + vendor + "/" + product + "-" + interfaces, vendor, product, 0, 0, 0, "ACPL", "FM220", "1.0",
                new UsbConfiguration[] {config}, "", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) { return ""; }
                });
    }

    public static UsbDevice fm220() {
        return device(3018, 33312, 1);
    }

    /** Delivers a broadcast the way Android does: to the manifest's and the registered receivers, on the main looper. */
    public static void broadcast(String action, UsbDevice device, Boolean granted) {
        Intent intent = new Intent(action).putExtra("device", device);
        // With granted null the extra is left out, as on attach and detach broadcasts.
        if (granted != null) intent.putExtra("permission", granted.booleanValue());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the receivers before this returns, so callers can assert
        // straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a synthetic finger on the sensor: rings broken by ridge endings and forks that the seed places. */
    public static void putFinger(int seed) throws Exception {
        // The same seed always gives the same finger, so two scans after one putFinger give
        // matching templates.
        Random random = new Random(seed);
        double[][] forks = new double[14][];
        // Each fork has x in 30..225, y in 30..289, and a sign that sets which way the ridges wind
        // around it.
        for (int i = 0; i < forks.length; i++) forks[i] = new double[] {30 + random.nextInt(196), 30 + random.nextInt(260), random.nextBoolean() ? 1 : -1};
        // The ring centre falls in x 108..147, y 140..179.
        double cx = 108 + random.nextInt(40), cy = 140 + random.nextInt(40);
        BufferedImage image = new BufferedImage(256, 320, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 256; x++) {
                // Rings are 9 pixels apart: the phase grows by 2π for every 9 pixels of distance
                // from the centre.
                double phase = Math.hypot(x - cx, y - cy) * 2 * Math.PI / 9;
                // Adding ±atan2 around a point winds the phase one full turn around it, which ends
                // or splits a ridge there.
                for (double[] fork : forks) phase += fork[2] * Math.atan2(y - fork[1], x - fork[0]);
                // Grey levels stay within 18..238, that is 128 ± 110.
                image.getRaster().setSample(x, y, 0, (int) (128 + 110 * Math.cos(phase)));
            }
        }
        File file = File.createTempFile("finger" + seed, ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        // Tests clear this property to leave the sensor empty.
        System.setProperty("fm220.finger", file.getPath());
    }

    public static File logDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Kuldhara");
    }

    public static String todaysLog() {
        try {
            // The day's file is named PM_ followed by day, month and four-digit year.
            return new String(Files.readAllBytes(new File(logDir(), "PM_" + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + ".txt").toPath()));
        } catch (IOException none) {
            // A missing log reads as empty, so contains checks fail instead of throwing.
            return "";
        }
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up silently after 30 s, and the caller's asserts then fail. It idles the main
        // looper each round so that work posted there can run.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A plugin callback that keeps what the plugin sends back: status, msgno and msgtext of each result. */
    public static class Recorder extends CallbackContext {
        public final List<String[]> results = new ArrayList<>();

        public Recorder() {
            // Results never reach the null web view, because sendPluginResult is overridden.
            super("Serialreader1", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult pluginResult) {
            JSONObject msg = new JSONObject();
            try {
                // A plain-text result leaves msg empty: msgno is then "" and the text is the
                // string message.
                msg = new JSONObject(pluginResult.getMessage());
            } catch (JSONException plainText) {
            }
            results.add(new String[] {"" + pluginResult.getStatus(), msg.optString("msgno"),
                    msg.has("msgtext") ? msg.optString("msgtext") : pluginResult.getStrMessage()});
        }

        /** The msgtext of the first result with that msgno that starts so; null while none came. */
        public synchronized String text(String msgno, String start) {
            for (String[] result : results) {
                if (result[1].equals(msgno) && result[2].startsWith(start)) return result[2];
            }
            return null;
        }
    }
}

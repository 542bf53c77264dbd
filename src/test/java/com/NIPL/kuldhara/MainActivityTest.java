/*
 * Starts MainActivity under Robolectric and checks its start-up in one pass: the web view holds
 * the Serialreader plugin and has loaded the packaged index.html. The two services are started in
 * the order onCreate asks for them.
 */
package com.NIPL.kuldhara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.dialogs.BackgroundServices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import serialreader.MyService;
import serialreader.Serialreader;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsConfigAndLaunchPageAndStartsBothServices() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // appView is a protected field of CordovaActivity with no getter here, so it is read by
        // reflection.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        assertTrue(appView.getPluginManager().getPlugin("Serialreader") instanceof Serialreader);
        assertEquals("file:///android_asset/www/index.html", shadowOf((android.webkit.WebView) appView.getView()).getLastLoadedUrl());
        // open throws if www/index.html is not packaged, so this line fails the test without an
        // assert.
        activity.getAssets().open("www/index.html").close();

        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // getNextStartedService hands back started intents in order, so these two lines also check
        // that BackgroundServices starts before MyService.
        assertEquals(BackgroundServices.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(MyService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }
}

package com.NIPL.kuldhara;

import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.dialogs.BackgroundServices;

import serialreader.MyService;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);

        // the sync with the bank and the FM220 watcher run beside the app
        startService(new Intent(this, BackgroundServices.class));
        startService(new Intent(this, MyService.class));
    }
}

/*
 * Launch activity that registers the ApkUpdater plugin before super.onCreate builds the Capacitor
 * bridge.
 */
package com.allania.pana;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ApkUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

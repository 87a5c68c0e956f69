package com.google.android.gms.internal.play_billing;

import android.content.Context;
import android.content.Intent;

import com.renroren.obnovan.vpn.AdVpnService;

/**
 * The app's own "stop the web filter" helper (the build placed it in this package). It asks the
 * tunnel loop to end and stops the VPN service; whether protection is wanted ("want_protection")
 * is left to the caller.
 */
public final class v0_2 {
    private v0_2() {}

    public static void C(Context context) {
        AdVpnService.stopRequested = true;
        AdVpnService.isRunning = false;
        try {
            context.stopService(new Intent(context, AdVpnService.class));
        } catch (Exception e) {
        }
    }
}

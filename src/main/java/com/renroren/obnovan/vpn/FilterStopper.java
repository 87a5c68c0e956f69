package com.renroren.obnovan.vpn;

import android.content.Context;
import android.content.Intent;

/**
 * Stops the web filter: asks the tunnel loop to end and stops the VPN service; whether protection
 * is wanted ("want_protection") is left to the caller.
 */
public final class FilterStopper {
    private FilterStopper() {}

    public static void stop(Context context) {
        AdVpnService.stopRequested = true;
        AdVpnService.isRunning = false;
        try {
            context.stopService(new Intent(context, AdVpnService.class));
        } catch (Exception e) {
        }
    }
}

/*
 * Handles the broadcast that ends a drive pause. It resets the stored pause end time to 0 and logs
 * the resume. It then starts AdVpnService as a foreground service, unless protection is unwanted,
 * protection is turned off, the service is already running, or VpnService.prepare returns an
 * intent (meaning user consent is still needed). A start failure is logged, not thrown.
 */
package com.renroren.obnovan;

import app.actions.ObnoVanApi;

import kotlin.jvm.internal.Intrinsics;

import app.rules.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.renroren.obnovan.vpn.AdVpnService;

public final class DrivingPauseReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context ctx, Intent intent) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(intent, "intent");
        AppUtils.setDrivePauseUntil(ctx, 0L);
        ObnoVanApi logger = ObnoVanApi.logger;
        logger.appendLog(ctx, "VPN: drive pause expired — resuming web filter");
        // prepare returning non-null means the system would first need to show a consent dialog,
        // which a receiver cannot do, so the restart is skipped.
        if (!AppUtils.getPrefs(ctx).getBoolean("want_protection", true) || AppUtils.isProtectionOff(ctx) || AdVpnService.isRunning || VpnService.prepare(ctx) != null) {
            return;
        }
        try {
            ctx.startForegroundService(new Intent(ctx, AdVpnService.class));
        } catch (Exception e) {
            logger.appendLog(ctx, "VPN: could not auto-resume from alarm: " + e.getMessage());
        }
    }
}

package com.renroren.obnovan;

import A.c_2;

import app.listeners.ZoneSwitchListener;

import app.tasks.MultiTaskRunnable;

import D2.g;

import E2.e_2;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.C_2;

import c.f_2;

import com.google.android.gms.internal.play_billing.v0_2;
import com.google.android.material.materialswitch.MaterialSwitch;

import f.i_2;

import java.util.Arrays;
import java.util.List;

import app.ui.LocationResultCallback;
import app.ui.RadiusClickListener;
import app.ui.SafeZoneClickListener;

public final class SafeZoneActivity extends i_2 {

    public static final int DEFAULT_VALUE = 0;

    /**
     * True only while refreshState runs. Its setChecked fires the switch's change listener
     * synchronously inside this window.
     */
    public boolean updatingUi;
    public boolean pendingLocation;
    public final int activeColor = Color.parseColor("#35D66F");
    public final int inactiveColor = Color.parseColor("#929EAD");
    public final f_2 vpnPermissionLauncher = m(new C_2(4), new LocationResultCallback(this));

    // Each entry: (button id, radius in meters, label)
    public static List radiusOptions() {
        // Labels are rounded feet: 30 m is 98.4 ft ("100 ft"), 76 m is 249.3 ft and 1000 m is
        // 3280.8 ft. A new list is built on every call.
        return e_2.M0(new g[]{new g(2131230886, 30, "100 ft"), new g(2131230883, 76, "250 ft"),
                new g(2131230885, 152, "500 ft"), new g(2131230887, 305, "1000 ft"), new g(2131230884, 1000, "3281 ft")});
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131427362);
        findViewById(2131230836).setOnClickListener(new SafeZoneClickListener(this, 0));
        ((MaterialSwitch) findViewById(2131231270)).setOnCheckedChangeListener(new ZoneSwitchListener(this, 2));
        ((TextView) findViewById(2131230840)).setOnClickListener(new SafeZoneClickListener(this, 1));
        ((TextView) findViewById(2131230841)).setOnClickListener(new SafeZoneClickListener(this, 2));
        // Each radius button's listener carries that option's meter value.
        for (g option : (List<g>) radiusOptions()) {
            int buttonId = ((Integer) option.c).intValue();
            int meters = ((Integer) option.d).intValue();
            ((TextView) findViewById(buttonId)).setOnClickListener(new RadiusClickListener(this, meters, 0));
        }
        refreshState();
    }

    public final void refreshState() {
        this.updatingUi = true;
        boolean enabled = v0_2.t(this);
        ((MaterialSwitch) findViewById(2131231270)).setChecked(enabled);
        // 0 is VISIBLE, 8 is GONE.
        findViewById(2131230831).setVisibility(enabled ? 0 : 8);
        TextView statusView = (TextView) findViewById(2131231352);
        String status;
        if (!enabled) {
            status = "Off";
        } else {
            // Radius is stored in meters, shown in feet
            String radius = Math.round(v0_2.A(this) * 3.28084) + " ft";
            // Rounding here can differ from the button labels: a radius of 76 shows as 249 ft
            // against the "250 ft" button. %.4f follows the default locale, so some locales print
            // a decimal comma.
            status = v0_2.r(this)
                    ? c_2.o("On \u2014 ", radius, " around ",
                    String.format("%.4f, %.4f",
                    Arrays.copyOf(new Object[]{Double.valueOf(v0_2.u(this)), Double.valueOf(v0_2.w(this))}, 2)))
                    : "On \u2014 center not set yet";
        }
        statusView.setText(status);
        for (g option : (List<g>) radiusOptions()) {
            int buttonId = ((Integer) option.c).intValue();
            int meters = ((Integer) option.d).intValue();
            String label = (String) option.e;
            TextView textView = (TextView) findViewById(buttonId);
            // Only an exact match with a listed value is marked, so a stored radius outside the
            // list marks none. With nothing stored, the 1000 m option is marked. Nothing is marked
            // while the zone is disabled.
            boolean selected = enabled && getSharedPreferences("obnovan_rules", 0).getInt("geo_radius", 1000) == meters;
            textView.setTextColor(selected ? this.activeColor : this.inactiveColor);
            if (selected) {
                label = label.concat(" \u2713");
            }
            textView.setText(label);
        }
        this.updatingUi = false;
    }

    public final void syncAccount() {
        SharedPreferences sp = getSharedPreferences("obnovan_rules", 0);
        String string = sp.getString("token", "");
        // No thread starts unless a stored token passes this check.
        if (string == null || Y2.e_2.e0(string)) {
            string = null;
        }
        if (string == null) {
            return;
        }
        new Thread(new MultiTaskRunnable(string, 19, this)).start();
    }
}

/*
 * Settings screen for a location-based zone: a switch turns it on and off, one button sets the
 * centre, another opens a log, and five buttons pick the radius. radiusOptions is the one table
 * read by both onCreate, which gives each button a listener carrying its meter value, and
 * refreshState, which labels and colours those buttons. refreshState re-reads everything from
 * GeofenceStore and shared preferences and keeps updatingUi set to true while it changes the
 * views. syncAccount starts a background task only when a non-blank token is stored.
 */
package com.renroren.obnovan;

import app.listeners.ZoneSwitchListener;

import app.tasks.MultiTaskRunnable;

import kotlin.Triple;

import kotlin.collections.CollectionsKt;

import kotlin.text.StringsKt;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.renroren.obnovan.data.GeofenceStore;
import com.google.android.material.materialswitch.MaterialSwitch;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;

import app.ui.LocationResultCallback;
import app.ui.SafeZoneClickListener2;
import app.ui.SafeZoneClickListener;

public final class SafeZoneActivity extends AppCompatActivity {

    public static final int DEFAULT_VALUE = 0;
    public static final int flags = 0;

    public boolean updatingUi;
    public boolean pendingLocation;
    /**
     * Green for the selected radius and grey for the rest, parsed once per activity instance.
     */
    public final int activeColor = Color.parseColor("#35D66F");
    public final int inactiveColor = Color.parseColor("#929EAD");
    /**
     * Registered in a field initializer so registration happens before the activity is started, as
     * the Activity Result API requires.
     */
    public final ActivityResultLauncher<String> locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new LocationResultCallback(this));

    // Each entry: (button id, radius in meters, label)
    public static List radiusOptions() {
        // Labels are rounded feet, e.g. 76 m × 3.28084 ≈ 249 shows "250 ft" and 1000 m ≈ 3280.8
        // shows "3281 ft".
        return CollectionsKt.listOf(new Triple[]{new Triple(R.id.radius30, 30, "100 ft"), new Triple(R.id.radius76, 76, "250 ft"),
                new Triple(R.id.radius152, 152, "500 ft"), new Triple(R.id.radius305, 305, "1000 ft"), new Triple(R.id.radius1000, 1000, "3281 ft")});
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_safe_zone);
        findViewById(R.id.btnBack).setOnClickListener(new SafeZoneClickListener(this, 0));
        ((MaterialSwitch) findViewById(R.id.swGeo)).setOnCheckedChangeListener(new ZoneSwitchListener(this, 2));
        ((TextView) findViewById(R.id.btnSetCentre)).setOnClickListener(new SafeZoneClickListener(this, 1));
        ((TextView) findViewById(R.id.btnGeoLog)).setOnClickListener(new SafeZoneClickListener(this, 2));
        // Each radius button's listener receives this activity, its meter value and selector 0.
        for (Triple option : (List<Triple>) radiusOptions()) {
            int buttonId = ((Integer) option.getFirst()).intValue();
            int meters = ((Integer) option.getSecond()).intValue();
            ((TextView) findViewById(buttonId)).setOnClickListener(new SafeZoneClickListener2(this, meters, 0));
        }
        refreshState();
    }

    public final void refreshState() {
        // Set before setChecked, which fires the switch's checked-change listener, and cleared
        // only at the end of the method.
        this.updatingUi = true;
        boolean enabled = GeofenceStore.isGeoOn(this);
        ((MaterialSwitch) findViewById(R.id.swGeo)).setChecked(enabled);
        // 0 is View.VISIBLE and 8 is View.GONE, so the zone settings show only while the zone is
        // on.
        findViewById(R.id.zoneSettings).setVisibility(enabled ? 0 : 8);
        TextView statusView = (TextView) findViewById(R.id.txtZoneStatus);
        String status;
        if (!enabled) {
            status = "Off";
        } else {
            // Radius is stored in meters, shown in feet
            String radius = Math.round(GeofenceStore.getRadius(this) * 3.28084) + " ft";
            // Coordinates are shown to four decimals with the default locale, so the decimal
            // separator can be a comma.
            status = GeofenceStore.isCentreSet(this)
                    ? "On \u2014 ".concat(radius + " around " +
                    String.format("%.4f, %.4f",
                    Arrays.copyOf(new Object[]{Double.valueOf(GeofenceStore.getLatitude(this)), Double.valueOf(GeofenceStore.getLongitude(this))}, 2)))
                    : "On \u2014 center not set yet";
        }
        statusView.setText(status);
        for (Triple option : (List<Triple>) radiusOptions()) {
            int buttonId = ((Integer) option.getFirst()).intValue();
            int meters = ((Integer) option.getSecond()).intValue();
            String label = (String) option.getThird();
            TextView textView = (TextView) findViewById(buttonId);
            // Reads geo_radius directly with a default of 1000, so with nothing stored the 1000 m
            // button is marked; nothing is marked while the zone is off.
            boolean selected = enabled && getSharedPreferences("obnovan_rules", MODE_PRIVATE).getInt("geo_radius", 1000) == meters;
            textView.setTextColor(selected ? this.activeColor : this.inactiveColor);
            if (selected) {
                label = label.concat(" \u2713");
            }
            textView.setText(label);
        }
        this.updatingUi = false;
    }

    public final void syncAccount() {
        SharedPreferences sp = getSharedPreferences("obnovan_rules", MODE_PRIVATE);
        String string = sp.getString("token", "");
        // A missing, empty or whitespace-only token is treated as no token and the method returns
        // without starting a thread.
        if (string == null || StringsKt.isBlank(string)) {
            string = null;
        }
        if (string == null) {
            return;
        }
        // The task receives the token, selector 19 and this activity, and runs off the UI thread.
        new Thread(new MultiTaskRunnable(string, 19, this)).start();
    }
}

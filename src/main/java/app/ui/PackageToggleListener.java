package app.ui;

import android.widget.CompoundButton;

/**
 * Forwards one package's switch state to the adapter's setBlocked. The adapter detaches it while it
 * sets the switch, so it fires only for user changes.
 */
public final class PackageToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final AppListAdapter adapter;
    public final String packageName;

    public PackageToggleListener(AppListAdapter adapter, String packageName) {
        this.adapter = adapter;
        this.packageName = packageName;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.adapter.setBlocked.invoke(this.packageName, Boolean.valueOf(isChecked));
    }
}

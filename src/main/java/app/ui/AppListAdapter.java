/*
 * Binds a list of installed applications into rows that each show the app's label and icon, a
 * switch for its blocked state and a lock button. onCreateViewHolder inflates item_app into an
 * AppViewHolder, and onBindViewHolder reads the current blocked and locked state from AppUtils for
 * the row's package on every bind. User actions go out through the two callbacks: the switch
 * reports to setBlocked through PackageToggleListener, and the lock button reports to setLocked
 * through ItemClickListener kind 0.
 */
package app.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renroren.obnovan.R;

import app.rules.AppUtils;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Context context;
    /**
     * Untyped list whose elements are cast to ApplicationInfo on bind; its size is the item count.
     */
    public final List items;
    /**
     * Receives a package name and the new blocked flag each time the user flips that row's switch.
     */
    public final RulesResultCallback setBlocked;
    public final RulesResultCallback setLocked;

    public AppListAdapter(Context context, List items, RulesResultCallback setBlocked, RulesResultCallback setLocked) {
        this.context = context;
        this.items = items;
        this.setBlocked = setBlocked;
        this.setLocked = setLocked;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates AppViewHolder instances.
        AppViewHolder appViewHolder = (AppViewHolder) holder;
        TextView lockButton = appViewHolder.lockButton;
        SwitchCompat blockSwitch = appViewHolder.blockSwitch;
        ApplicationInfo applicationInfo = (ApplicationInfo) this.items.get(position);
        Context context = this.context;
        PackageManager packageManager = context.getPackageManager();
        String label = applicationInfo.loadLabel(packageManager).toString();
        String packageName = applicationInfo.packageName;
        appViewHolder.nameView.setText(label);
        ImageView iconView = appViewHolder.iconView;
        Drawable icon = null;
        // A failed icon load leaves icon null, so the ImageView is cleared rather than keeping the
        // icon of a recycled row.
        try {
            icon = applicationInfo.loadIcon(packageManager);
        } catch (Exception e) {
        }
        iconView.setImageDrawable(icon);
        boolean isBlocked = AppUtils.getBlockedApps(context).contains(packageName);
        Intrinsics.checkNotNull(packageName);
        boolean isLocked = AppUtils.isAppLocked(context, packageName);
        // Detaching the listener before setChecked stops this programmatic update from firing
        // setBlocked, whether for the state just read or for the package a recycled row showed
        // before.
        blockSwitch.setOnCheckedChangeListener(null);
        blockSwitch.setChecked(isBlocked);
        blockSwitch.setOnCheckedChangeListener(new PackageToggleListener(this, packageName));
        // A locked row shows "LOCKED" with red text and background; an unlocked one shows the
        // btn_lock string with muted ghost styling.
        lockButton.setText(isLocked ? "LOCKED" : context.getString(R.string.btn_lock));
        lockButton.setTextColor(ContextCompat.getColor(context, isLocked ? R.color.red : R.color.muted));
        lockButton.setBackground(ContextCompat.getDrawable(context, isLocked ? R.drawable.bg_btn_red_small : R.drawable.bg_btn_ghost_small));
        lockButton.setOnClickListener(new ItemClickListener(this, 0, packageName));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false));
    }
}

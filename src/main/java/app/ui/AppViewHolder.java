/*
 * Caches the four child views of one inflated item_app row so AppListAdapter can rebind them
 * without repeated lookups.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renroren.obnovan.R;

public final class AppViewHolder extends RecyclerView.ViewHolder {

    public final TextView nameView;
    public final ImageView iconView;
    public final TextView lockButton;
    public final SwitchCompat blockSwitch;

    public AppViewHolder(View view) {
        super(view);
        // The casts assume item_app declares these ids with matching widget types; a mismatch
        // throws ClassCastException when the holder is created.
        View nameResult = view.findViewById(R.id.appName);
        this.nameView = (TextView) nameResult;
        View iconResult = view.findViewById(R.id.appIcon);
        this.iconView = (ImageView) iconResult;
        View lockButtonResult = view.findViewById(R.id.lockBtn);
        this.lockButton = (TextView) lockButtonResult;
        // The toggleLock view is the block switch, while lockBtn above is the lock button.
        View switchResult = view.findViewById(R.id.toggleLock);
        this.blockSwitch = (SwitchCompat) switchResult;
    }
}

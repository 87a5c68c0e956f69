package listeners;

import android.app.Activity;
import android.view.View;

/**
 * The "BACK" row of a screen built in code (kind 5, GeoLogActivity): closes the screen.
 */
public final class BackClickListener implements View.OnClickListener {

    public final int kind;
    public final Activity activity;

    public BackClickListener(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.finish();
    }
}

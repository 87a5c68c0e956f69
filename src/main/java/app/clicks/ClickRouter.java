package app.clicks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Click listener of the account screen's "Contact support" button (kind 4, AccountActivity): opens
 * the support ticket page, where the ObnoVan ID shown above the button is asked for. A phone with
 * no browser leaves the click without effect.
 */
public final class ClickRouter implements View.OnClickListener {

    public final int kind;
    public final Activity activity;

    public ClickRouter(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        try {
            this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://vendor.example/ticket.html")));
        } catch (Exception ignored) {
        }
    }
}

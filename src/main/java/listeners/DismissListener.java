package listeners;

import android.view.View;

/** Kind 6 hides the given view (the home screen's announcement banner) when clicked. */
public final class DismissListener implements View.OnClickListener {
    public final int kind;
    public final View view;

    public DismissListener(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        // 8 is View.GONE.
        this.view.setVisibility(View.GONE);
    }
}

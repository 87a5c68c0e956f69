package app.ui;

import android.view.View;

/**
 * Long-click listener that consumes every long click.
 */
public final class LongClickBlocker implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View view) {
        // Returning true marks the long click as handled, so no other long-press action follows.
        return true;
    }
}

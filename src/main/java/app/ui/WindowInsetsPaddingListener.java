package app.ui;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

import com.renroren.obnovan.MainActivity;

/**
 * Pads the view by a fixed amount at the top, and by the same amount plus the navigation-bar
 * and display-cutout inset at the bottom.
 */
public final class WindowInsetsPaddingListener implements View.OnApplyWindowInsetsListener {

    public final int basePadding;

    public WindowInsetsPaddingListener(int i) {
        this.basePadding = i;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int i = this.basePadding;
        boolean gatePassed = MainActivity.gatePassed;
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(insets, "insets");
        Insets barInsets = insets.getInsets(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
        Intrinsics.checkNotNullExpressionValue(barInsets, "getInsets(...)");
        // Left and right padding are kept, and the top inset is not added. For example, with 24
        // and a 48 px bottom inset, the top is 24 and the bottom 72.
        v.setPadding(v.getPaddingLeft(), i, v.getPaddingRight(), barInsets.bottom + i);
        // Insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}

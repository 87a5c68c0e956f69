package com.renroren.obnovan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import org.robolectric.RuntimeEnvironment;
import app.ui.LongClickBlocker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void longClickBlockerConsumesTheLongClick() {
        View view = new View(RuntimeEnvironment.getApplication());
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(view);
        view.setLongClickable(true);
        boolean[] other = {false};
        view.setOnLongClickListener(v -> { other[0] = true; return false; });
        assertFalse(view.performLongClick());
        view.setOnLongClickListener(new LongClickBlocker());
        assertTrue(view.performLongClick());
        assertTrue(RuntimeEnvironment.getApplication().getString(R.string.app_name).length() > 0);
    }
}

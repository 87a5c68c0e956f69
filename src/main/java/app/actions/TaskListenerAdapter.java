package app.actions;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

/**
 * A Play services Task success listener that hands the task's result (kind 14: the location fix)
 * to a Kotlin callback.
 */
public final class TaskListenerAdapter implements OnSuccessListener {
    public final int kind;
    public final Function1 callback;

    public TaskListenerAdapter(int kind, Function1 callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object result) {
        this.callback.invoke(result);
    }
}

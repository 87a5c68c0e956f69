package dialogs;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

/**
 * A dialog button that runs a function when tapped; MainActivity.showSignInAgain uses it for its
 * "Sign in" button.
 */
public final class FunctionClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Function0<?> action;

    public FunctionClickListener(int kind, Function0<?> action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.action.invoke();
    }
}

// Moved unchanged from src/main/java/com/renroren/obnovan/RulesActivity.java: the import of G0.v_2 (line 26), askPin lines 185-191 and showSetPinDialog lines 196-199, 202-204 of the first commit, androidx.appcompat AlertDialog.Builder/AlertController.AlertParams internals (G0.v_2, f.b_2); the app now calls the public AlertDialog.Builder.
import G0.v_2;
        v_2 builder = new v_2(this);
        f.b_2 params = (f.b_2) builder.d;
        params.d = title;
        params.q = field;
        builder.e("OK", new ActionClickListener(onPin, 3, field));
        builder.d("Cancel", null);
        builder.f();
        v_2 builder = new v_2(this);
        f.b_2 params = (f.b_2) builder.d;
        params.d = "Set app-lock PIN";
        params.q = field;
        builder.e("Save", new PinDialogListener(field, this));
        builder.d("Cancel", null);
        builder.f();

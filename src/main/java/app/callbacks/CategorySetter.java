package app.callbacks;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * The category setters of the Rules screen, paired in RulesActivity.categories with the getters of
 * RuleFunction (7 video, 8 gambling, 9 dating, default social). kind 2 writes cat_video, 3
 * cat_gambling, 4 cat_dating and any other kind (5) cat_social, in the "obnovan_rules" prefs that
 * the DNS filter reads.
 */
public final class CategorySetter implements Function2 {
    public final int kind;

    public CategorySetter(int i) {
        this.kind = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object context, Object enabled) {
        Context c = (Context) context;
        boolean on = ((Boolean) enabled).booleanValue();
        Intrinsics.checkNotNullParameter(c, "c");
        String key;
        switch (this.kind) {
            case 2:
                key = "cat_video";
                break;
            case 3:
                key = "cat_gambling";
                break;
            case 4:
                key = "cat_dating";
                break;
            default:
                key = "cat_social";
                break;
        }
        c.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE).edit().putBoolean(key, on).apply();
        return Unit.INSTANCE;
    }
}

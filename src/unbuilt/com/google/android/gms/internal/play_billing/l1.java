/*
 * Holds five fields, each with a static setter that writes the field and ORs a presence bit into
 * zzd: zze is 1, zzf is 2, zzg is 4, zzh is 8 and zzi is 16. A shared default instance zzb is
 * created in the static block and passed to y0_2.k. The s method builds a k1_2 from zzb, and d
 * hands out objects by selector.
 */
package com.google.android.gms.internal.play_billing;

import app.util.StringBuilderUtil;

public final class l1 extends y0_2 {
    private static final l1 zzb;
    private int zzd;
    private String zzf = "";
    private int zze;
    private int zzg;
    private String zzh = "";
    private int zzi;

    static {
        l1 l1Var = new l1();
        zzb = l1Var;
        y0_2.k(l1.class, l1Var);
    }

    public static void n(l1 l1Var, String str) {
        l1Var.zzd |= 8;
        l1Var.zzh = str;
    }

    public static void o(l1 l1Var, String str) {
        // getClass on a null argument throws NullPointerException, so o rejects null before
        // touching the bits. n has no such check.
        str.getClass();
        l1Var.zzd |= 2;
        l1Var.zzf = str;
    }

    public static void p(l1 l1Var, int i) {
        l1Var.zzd |= 16;
        l1Var.zzi = i;
    }

    public static void q(l1 l1Var, int i) {
        l1Var.zzg = StringBuilderUtil.toOrdinal(i);
        l1Var.zzd |= 4;
    }

    public static void r(l1 l1Var, int i) {
        l1Var.zzd |= 1;
        l1Var.zze = i;
    }

    public static k1_2 s() {
        return (k1_2) zzb.f();
    }

    @Override // com.google.android.gms.internal.play_billing.y0_2
    public final Object d(int i) {
        // The selector is shifted down by one. Values 1, 3, 4, 5 and 6 return the byte 1, a T0_2
        // descriptor, a new instance, a new k1_2 or the default instance, and any other value
        // throws.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", "", "", "", h0_2.d, "", ""};
                l1 l1Var = zzb;
                return new T0_2(l1Var, "", objArr);
            case 3:
                return new l1();
            case 4:
                return new k1_2(zzb);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}

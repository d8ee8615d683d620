/*
 * Holds three integer resource ID constants for the recyclerview fast-scroll dimensions.
 */
package androidx.recyclerview;

public abstract class R$dimen {

    public static int fastscroll_default_thickness = 0x7f0600a4;

    public static int fastscroll_margin = 0x7f0600a5;

    public static int fastscroll_minimum_range = 0x7f0600a6;
}

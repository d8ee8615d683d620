/*
 * Holds a single integer resource ID constant for the recyclerview package.
 */
package androidx.recyclerview;

public abstract class R$attr {
    public static int recyclerViewStyle = 0x7f030355;
}

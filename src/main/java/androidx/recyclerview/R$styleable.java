/*
 * Lists styleable attribute ID arrays for the recyclerview package, together with index constants
 * that name positions in the RecyclerView array. The index constants are plain array positions,
 * not resource IDs.
 */
package androidx.recyclerview;

public abstract class R$styleable {

    public static int RecyclerView_android_clipToPadding = 0x00000001;

    public static int RecyclerView_android_descendantFocusability = 0x00000002;

    /**
     * The index constants run from 0 to 11 with no gaps, one for each of the twelve entries in the
     * RecyclerView array. Their declaration order here does not follow index order.
     */
    public static int RecyclerView_android_orientation = 0x00000000;

    public static int RecyclerView_fastScrollEnabled = 0x00000003;

    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 0x00000004;

    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 0x00000005;

    public static int RecyclerView_fastScrollVerticalThumbDrawable = 0x00000006;

    public static int RecyclerView_fastScrollVerticalTrackDrawable = 0x00000007;

    public static int RecyclerView_layoutManager = 0x00000008;

    public static int RecyclerView_reverseLayout = 0x00000009;

    public static int RecyclerView_spanCount = 0x0000000a;

    public static int RecyclerView_stackFromEnd = 0x0000000b;
    /**
     * Entries are in ascending numeric order, as in each array in this class, so new IDs should
     * keep that order.
     */
    public static int[] ColorStateListItem = {
            0x010101a5,
            0x101031f,
            0x1010647,
            0x7f03002e,
            0x7f030238
    };
    public static int[] FontFamily = {
            0x7f0301d3,
            0x7f0301d4,
            0x7f0301d5,
            0x7f0301d6,
            0x7f0301d7,
            0x7f0301d8,
            0x7f0301d9
    };
    public static int[] FontFamilyFont = {
            0x1010532,
            0x1010533,
            0x101053f,
            0x101056f,
            0x1010570,
            0x7f0301d1,
            0x7f0301da,
            0x7f0301db,
            0x7f0301dc,
            0x7f03045b
    };
    public static int[] GradientColor = {
            0x101019d,
            0x101019e,
            0x10101a1,
            0x10101a2,
            0x10101a3,
            0x10101a4,
            0x1010201,
            0x101020b,
            0x1010510,
            0x1010511,
            0x1010512,
            0x1010513
    };
    public static int[] GradientColorItem = {
            0x10101a5,
            0x1010514
    };
    /**
     * Position matters here. RecyclerView_spanCount is 10, so it selects the eleventh entry,
     * 0x7f03038a. Inserting or reordering entries shifts the target of every index constant unless
     * they are renumbered too.
     */
    public static int[] RecyclerView = {
            0x10100c4,
            0x10100eb,
            0x10100f1,
            0x7f0301ac,
            0x7f0301ad,
            0x7f0301ae,
            0x7f0301af,
            0x7f0301b0,
            0x7f030241,
            0x7f03035a,
            0x7f03038a,
            0x7f030395
    };

}

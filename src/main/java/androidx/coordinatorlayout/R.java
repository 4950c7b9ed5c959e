package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int coordinatorLayoutStyle = 0x7f0300c1;

    public static int keylines = 0x7f030143;

    public static int layout_anchor = 0x7f03014f;

    public static int layout_anchorGravity = 0x7f030150;

    public static int layout_behavior = 0x7f030151;

    public static int layout_dodgeInsetEdges = 0x7f030180;

    public static int layout_insetEdge = 0x7f03018a;

    public static int layout_keyline = 0x7f03018b;

    public static int statusBarBackground = 0x7f03023a;
  }

  public static final class id {
    private id() {}

    public static int bottom = 0x7f080061;

    public static int end = 0x7f080128;

    public static int left = 0x7f08015c;

    public static int none = 0x7f080189;

    public static int right = 0x7f0801aa;

    public static int start = 0x7f0801d9;

    public static int top = 0x7f08020b;
  }

  public static final class style {
    private style() {}

    public static int Widget_Support_CoordinatorLayout = 0x7f0f0232;
  }

  public static final class styleable {
    private styleable() {}

    public static int CoordinatorLayout_Layout_android_layout_gravity = 0x00000000;

    public static int CoordinatorLayout_Layout_layout_anchor = 0x00000001;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 0x00000002;

    public static int CoordinatorLayout_Layout_layout_behavior = 0x00000003;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 0x00000004;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 0x00000005;

    public static int CoordinatorLayout_Layout_layout_keyline = 0x00000006;

    public static int CoordinatorLayout_keylines = 0x00000000;

    public static int CoordinatorLayout_statusBarBackground = 0x00000001;

    public static int[] CoordinatorLayout = {
      0x7f030143, 0x7f03023a
    };

    public static int[] CoordinatorLayout_Layout = {
      0x010100b3, 0x7f03014f, 0x7f030150, 0x7f030151, 0x7f030180, 0x7f03018a,
      0x7f03018b
    };
  }
}

package androidx.coordinatorlayout;

public final class R {

    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int coordinatorLayoutStyle = 2130968971;
        public static int keylines = 2130969261;
        public static int layout_anchor = 2130969273;
        public static int layout_anchorGravity = 2130969274;
        public static int layout_behavior = 2130969275;
        public static int layout_dodgeInsetEdges = 2130969320;
        public static int layout_insetEdge = 2130969329;
        public static int layout_keyline = 2130969330;
        public static int statusBarBackground = 2130969701;
    }

    public static final class id {
        private id() {
        }

        public static int bottom = 2131361908;
        public static int end = 2131362010;
        public static int left = 2131362132;
        public static int none = 2131362277;
        public static int right = 2131362327;
        public static int start = 2131362403;
        public static int top = 2131362464;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] CoordinatorLayout = {2130969261, 2130969701};
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout_Layout = {16842931, 2130969273, 2130969274, 2130969275, 2130969320, 2130969329, 2130969330};
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
    }

    public static final class style {
        private style() {
        }

        public static int Widget_Support_CoordinatorLayout = 2131952849;
    }
}

package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 2130903572;
        public static int fastScrollHorizontalThumbDrawable = 2130903573;
        public static int fastScrollHorizontalTrackDrawable = 2130903574;
        public static int fastScrollVerticalThumbDrawable = 2130903575;
        public static int fastScrollVerticalTrackDrawable = 2130903576;
        public static int layoutManager = 2130903763;
        public static int recyclerViewStyle = 2130904093;
        public static int reverseLayout = 2130904099;
        public static int spanCount = 2130904158;
        public static int stackFromEnd = 2130904170;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131099801;
        public static int fastscroll_margin = 2131099802;
        public static int fastscroll_minimum_range = 2131099803;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131099812;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131099813;
        public static int item_touch_helper_swipe_escape_velocity = 2131099814;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131296638;

        private id() {
        }
    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
        public static int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130903572, 2130903573, 2130903574, 2130903575, 2130903576, 2130903763, 2130904099, 2130904158, 2130904170};

        private styleable() {
        }
    }
}

package com.norvemex.segmentview;

public final class R {
    private R() {}

    public static final class attr {
        public static final int innerPadding = 0x7f04010a;
        public static final int numSegments = 0x7f04017c;
        public static final int selectedBackgroundColor = 0x7f0401a4;
        public static final int selectedIndex = 0x7f0401a5;
        public static final int selectedTextColor = 0x7f0401a6;
        public static final int separateLineColor = 0x7f0401a7;
        public static final int textAppearance = 0x7f0401e8;
        public static final int unselectedBackgroundColor = 0x7f040223;
        public static final int unselectedTextColor = 0x7f040224;

        private attr() {}
    }

    public static final class styleable {
        public static final int SegmentView_innerPadding = 0x00000000;
        public static final int SegmentView_numSegments = 0x00000001;
        public static final int SegmentView_selectedBackgroundColor = 0x00000002;
        public static final int SegmentView_selectedIndex = 0x00000003;
        public static final int SegmentView_selectedTextColor = 0x00000004;
        public static final int SegmentView_separateLineColor = 0x00000005;
        public static final int SegmentView_textAppearance = 0x00000006;
        public static final int SegmentView_unselectedBackgroundColor = 0x00000007;
        public static final int SegmentView_unselectedTextColor = 0x00000008;
        public static final int[] SegmentView = {
            0x7f04010a, 0x7f04017c, 0x7f0401a4, 0x7f0401a5,
            0x7f0401a6, 0x7f0401a7, 0x7f0401e8, 0x7f040223,
            0x7f040224
        };

        private styleable() {}
    }
}

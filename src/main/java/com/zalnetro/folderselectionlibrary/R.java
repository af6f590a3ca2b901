package com.zalnetro.folderselectionlibrary;

public final class R {

    public static final class attr {
        public static final int metaButtonBarButtonStyle = 2130771969;
        public static final int metaButtonBarStyle = 2130771968;
    }

    public static final class color {
        public static final int black_overlay = 2130968576;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131034112;
        public static final int activity_vertical_margin = 2131034113;
        public static final int tree_text_size = 2131034114;
    }

    public static final class drawable {
        public static final int arrow_closed = 2130837504;
        public static final int arrow_open = 2130837505;
        public static final int folder = 2130837532;
        public static final int ic_launcher = 2130837534;
        public static final int tree_selected_node_bg = 2130837547;
    }

    public static final class id {
        public static final int new_folder = 2131230742;
        public static final int ok_button = 2131230743;
        public static final int scroll_view = 2131230740;
        public static final int treeView1 = 2131230741;
    }

    public static final class layout {
        public static final int activity_folder_selection = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2131099648;
        public static final int enter_folder_name = 2131099650;
        public static final int failed_to_create_folder = 2131099651;
        public static final int new_folder = 2131099649;
    }

    public static final class styleable {
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
        public static final int[] ButtonBarContainerTheme = {2130771968, 2130771969};
    }
}

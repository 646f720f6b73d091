package com.alvivio.media;

/**
 * ملف توليد الإحالات (R) الأساسي
 */
public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int item_row = 2131558440;
        public static int widget_player = 2131558460;
        public static int widget_rss = 2131558461;
        private layout() {}
    }

    public static final class id {
        public static int recyclerView = 2131361975;
        public static int searchBox = 2131361986;
        public static int downloadBtn = 2131361875;
        public static int offlineBtn = 2131361966;
        public static int statusText = 2131362009;
        public static int itemImage = 2131361946;
        public static int itemName = 2131361947;
        public static int itemSub = 2131361948;
        public static int playerContainer = 2131361970;
        
        public static int widget_title = 2131362054;
        public static int widget_play = 2131362052;
        public static int widget_next = 2131362051;
        public static int widget_prev = 2131362053;
        public static int widget_loop = 2131362050;
        public static int rss_header = 2131361980;
        public static int rss_title = 2131361981;
        public static int rss_description = 2131361979;
        public static int rss_date = 2131361978;
        private id() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int search_hint = 2131689558;
        public static int no_results = 2131689556;
        public static int loading = 2131689555;
        public static int back = 2131689501;
        public static int rss_widget_desc = 2131689557;
        private string() {}
    }

    public static final class drawable {
        public static int search_bg = 2131230899;
        public static int ic_launcher = 2131230886;
        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        private style() {}
    }

    public static final class xml {
        public static int widget_info = 2131886080;
        public static int widget_rss_info = 2131886081;
        private xml() {}
    }
}

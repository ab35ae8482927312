package com.alnedex.hmreader.skin;

/** @noinspection all*/
public final class R {
    public static final class color {
        public static final int bg_bookmark_list_header = 0x7F010000;
        public static final int bookmark_date_color = 0x7F010001;
        public static final int catalog_title_color = 0x7F010002;
        public static final int color_night_shadow = 0x7F010003;
        public static final int common_divider_color = 0x7F010004;
        public static final int detail_black = 0x7F010005;
        public static final int divider_color = 0x7F010006;
        public static final int fragment_night_mode_cover = 0X7F010007;
        public static final int gray_10 = 0x7F010008;
        public static final int gray_3 = 0x7F010009;
        public static final int gray_6 = 0x7F01000A;
        public static final int gray_9 = 0x7F01000B;
        public static final int pickerview_bg_topbar = 0x7F01000C;
        public static final int read_font_setting_text_color = 0x7F01000D;
        public static final int read_menu_view_rotate_screen_text_color = 0x7F01000E;
        public static final int read_menu_view_seek_chapter_name = 0x7F01000F;
        public static final int read_menu_view_seek_chapter_progress = 0x7F010010;
        public static final int read_setting_divider_color = 0x7F010011;
        public static final int read_settings_flip = 0x7F010012;
        public static final int read_settings_screen_rotate_background = 0x7F010013;
        public static final int read_settings_text_color_disable = 0x7F010014;
        public static final int read_settings_text_color_normal = 0x7F010015;
        public static final int search_hot_red = 0x7F010016;
        public static final int theme_color = 0x7F010017;
        public static final int white = 0x7F010018;
        public static final int white_one = 0x7F010019;
        public static final int white_pressed = 0x7F01001A;
    }

    public static final class drawable {
        public static final int btn_book_catalog_normal = 0x7F020000;
        public static final int btn_book_schedule_normal = 0x7F020001;
        public static final int btn_day_mode_normal = 0x7F020002;
        public static final int btn_download_text_normal = 0x7F020003;
        public static final int btn_night_mode_normal = 0x7F020004;
        public static final int btn_read_settings_flip = 0x7F020005;
        public static final int btn_round_disable = 0x7F020006;
        public static final int btn_round_normal = 0x7F020007;
        public static final int btn_round_pressed = 0x7F020008;
        public static final int btn_round_selected = 0x7F020009;
        public static final int btn_settings_read_normal = 0x7F02000A;
        public static final int chapter_lock = 0x7F02000B;
        public static final int checkbox = 0x7F02000C;
        public static final int checkbox_checked = 0x7F02000D;
        public static final int checkbox_normal = 0x7F02000E;
        public static final int default_local_book_bg = 0x7F02000F;
        public static final int default_local_book_bg_in_catalog = 0x7F020010;
        public static final int download_local_book1 = 0x7F020011;
        public static final int download_local_book10 = 0x7F020012;
        public static final int download_local_book11 = 0x7F020013;
        public static final int download_local_book12 = 0x7F020014;
        public static final int download_local_book13 = 0x7F020015;
        public static final int download_local_book2 = 0x7F020016;
        public static final int download_local_book3 = 0x7F020017;
        public static final int download_local_book4 = 0x7F020018;
        public static final int download_local_book5 = 0x7F020019;
        public static final int download_local_book6 = 0x7F02001A;
        public static final int download_local_book7 = 0x7F02001B;
        public static final int download_local_book8 = 0x7F02001C;
        public static final int download_local_book9 = 0x7F02001D;
        public static final int download_local_book_animation = 0x7F02001E;
        public static final int ic_action_more_normal = 0x7F02001F;
        public static final int ic_menu_text_grep = 0x7F020020;
        public static final int list_selector = 0x7F020021;
        public static final int local_book_scan_divider = 0x7F020022;
        public static final int read_menu_view_direction_h = 0x7F020023;
        public static final int read_menu_view_direction_p = 0x7F020024;
        public static final int rotate_screen_layout_mask = 0x7F020025;
        public static final int text_catalog_divider = 0x7F020026;
        public static final int text_grep_next = 0x7F020027;
        public static final int text_grep_prev = 0x7F020028;
        public static final int text_grep_show = 0x7F020029;
        public static final int title_layout_selector = 0x7F02002A;
        public static final int white_bottom_bg = 0x7F02002B;
    }
}

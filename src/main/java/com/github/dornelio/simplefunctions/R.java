package com.github.dornelio.simplefunctions;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 0x7f050021;
        public static int white = 0x7f0503b2;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bottom_border = 0x7f070079;
        public static int rounded_alert_dialog_background = 0x7f0700e7;
        public static int rounded_alert_dialog_button_background = 0x7f0700e8;
        public static int simple_list_item_background = 0x7f0700eb;
        public static int top_border = 0x7f0700ef;
    }

    public static final class id {
        private id() {
        }

        public static int rounded_alert_dialog_left_button = 0x7f08017f;
        public static int rounded_alert_dialog_right_button = 0x7f080180;
        public static int rounded_alert_dialog_title = 0x7f080181;
        public static int rounded_alert_dialog_view = 0x7f080182;
        public static int simple_list_item_id = 0x7f0801a2;
    }

    public static final class layout {
        private layout() {
        }

        public static int rounded_alert_dialog_layout = 0x7f0b006b;
        public static int simple_list_item = 0x7f0b006f;
    }
}

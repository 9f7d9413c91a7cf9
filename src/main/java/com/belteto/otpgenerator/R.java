package com.belteto.otpgenerator;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050060;
        public static int white = 0x7f0503b2;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bottom_border = 0x7f070079;
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;
        public static int rounded_password_24 = 0x7f0700e9;
        public static int rounded_upload_file_24 = 0x7f0700ea;
    }

    public static final class id {
        private id() {
        }

        public static int main = 0x7f0800fc;
        public static int simpleList = 0x7f0801a1;
        public static int toolbar = 0x7f0801e9;
        public static int upload = 0x7f0801fd;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_home = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int toolbar = 0x7f0b0071;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class raw {
        private raw() {
        }

        public static int pythonanywhere_com = 0x7f0f0000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_OTPGenerator = 0x7f110077;
        public static int Theme_OTPGenerator = 0x7f1102b9;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130006;
    }
}

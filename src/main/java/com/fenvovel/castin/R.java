package com.fenvovel.castin;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_ink = 2130903042;
        public static int brand_red = 2130903043;
        public static int launcher_icon_background = 2130903053;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131034199;
        public static int ic_notification = 2131034200;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131492867;
        public static int notification_channel_name = 2131492936;
        public static int notification_text = 2131492937;
        public static int notification_title = 2131492938;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Castin = 2131558439;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131689472;

        private xml() {
        }
    }
}

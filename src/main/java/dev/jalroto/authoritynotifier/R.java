package dev.jalroto.authoritynotifier;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        public static int widget_button_container = 0x7f020009;
        public static int widget_button_content = 0x7f02000a;
        public static int widget_clear_container = 0x7f02000b;
        public static int widget_clear_content = 0x7f02000c;
        public static int widget_patrol_container = 0x7f02000d;
        public static int widget_patrol_content = 0x7f02000e;
        public static int widget_unknown_container = 0x7f02000f;
        public static int widget_unknown_content = 0x7f020010;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_stat_patrol = 0x7f040007;
        public static int widget_bg_clear = 0x7f040015;
        public static int widget_bg_patrol = 0x7f040016;
        public static int widget_bg_unknown = 0x7f040017;
        public static int widget_button_bg = 0x7f040018;

        private drawable() {
        }
    }

    public static final class layout {
        public static int widget_vote = 0x7f070009;
        public static int widget_vote_compact = 0x7f07000a;

        private layout() {
        }
    }

    public static final class xml {
        public static int widget_vote_info = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0000;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int channel_alarm_name = 0x7f09000a;
        public static int channel_alarm_desc = 0x7f090009;
        public static int channel_alerts_name = 0x7f09000c;
        public static int channel_alerts_desc = 0x7f09000b;
        public static int channel_monitor_name = 0x7f09000e;
        public static int channel_monitor_desc = 0x7f09000d;
        public static int widget_description = 0x7f09005d;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_AuthorityNotifier = 0x7f0a000a;

        private style() {
        }
    }

    public static final class id {
        public static int widget_root = 0x7f05005a;
        public static int widget_header = 0x7f050059;
        public static int widget_count = 0x7f050058;
        public static int widget_status = 0x7f05005b;
        public static int widget_vote_button = 0x7f05005c;

        private id() {
        }
    }
}

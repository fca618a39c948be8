package cn.alrorio.pittytts;

public final class R {
    private R() {
    }

    public static final class array {
        public static int param_mode_entries = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int primary = 2131100400;
        public static int primary_dark = 2131100401;

        private color() {
        }
    }

    public static final class id {
        public static int btn_export = 2131296354;
        public static int btn_system_tts = 2131296355;
        public static int btn_test = 2131296356;
        public static int empty_hint = 2131296434;
        public static int fab_import = 2131296443;
        public static int rb_active = 2131296621;
        public static int rv_voices = 2131296631;
        public static int seek_pitch = 2131296652;
        public static int seek_speed = 2131296653;
        public static int seek_volume = 2131296654;
        public static int spinner_param_mode = 2131296675;
        public static int tv_locale = 2131296746;
        public static int tv_name = 2131296747;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int item_voice = 2131492911;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int btn_export = 2131755044;
        public static int btn_system_tts = 2131755045;
        public static int btn_test = 2131755046;
        public static int cancel = 2131755054;
        public static int confirm_delete = 2131755059;
        public static int export_empty = 2131755062;
        public static int export_fail = 2131755063;
        public static int export_ok = 2131755064;
        public static int import_fail = 2131755070;
        public static int import_fail_title = 2131755071;
        public static int import_ok = 2131755072;
        public static int invalid_zip = 2131755073;
        public static int label_param_mode = 2131755075;
        public static int label_pitch = 2131755076;
        public static int label_speed = 2131755077;
        public static int label_volume = 2131755078;
        public static int no_active_voice = 2131755179;
        public static int no_ms_voices = 2131755180;
        public static int no_voices = 2131755181;
        public static int ok = 2131755182;
        public static int test_text = 2131755195;
        public static int tts_settings_unavailable = 2131755196;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PittyTTS = 2131821172;

        private style() {
        }
    }

    public static final class xml {
        public static int tts_engine = 2131951616;

        private xml() {
        }
    }
}

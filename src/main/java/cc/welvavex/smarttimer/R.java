package cc.welvavex.smarttimer;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black;
        public static int white;

        private color() {
        }

        static {
            black = 2131034145;
            white = 2131035072;
        }
    }

    public static final class drawable {
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;

        private drawable() {
        }

        static {
            ic_launcher_background = 2131165331;
            ic_launcher_foreground = 2131165332;
        }
    }

    public static final class id {
        public static int main;

        private id() {
        }

        static {
            main = 2131230975;
        }
    }

    public static final class layout {
        public static int activity_main;

        private layout() {
        }

        static {
            activity_main = 2131427356;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int ic_launcher_monochrome;
        public static int ic_launcher_round;

        private mipmap() {
        }

        static {
            ic_launcher = 2131558400;
            ic_launcher_background = 2131558401;
            ic_launcher_foreground = 2131558402;
            ic_launcher_monochrome = 2131558403;
            ic_launcher_round = 2131558404;
        }
    }

    public static final class raw {
        public static int alarm_clock;
        public static int alarm_siren;
        public static int bedside_clock_alarm;
        public static int emergency_alarm;
        public static int generic_alarm;
        public static int loud_buzzer;
        public static int random_alarm;
        public static int security_alarm;
        public static int siren;
        public static int warning_alarm;

        private raw() {
        }

        static {
            alarm_clock = 2131689472;
            alarm_siren = 2131689473;
            bedside_clock_alarm = 2131689474;
            emergency_alarm = 2131689475;
            generic_alarm = 2131689476;
            loud_buzzer = 2131689477;
            random_alarm = 2131689478;
            security_alarm = 2131689479;
            siren = 2131689480;
            warning_alarm = 2131689481;
        }
    }

    public static final class string {
        public static int app_name;

        private string() {
        }

        static {
            app_name = 2131755036;
        }
    }

    public static final class style {
        public static int Base_Theme_SmartTimer;
        public static int Theme_SmartTimer;

        private style() {
        }

        static {
            Base_Theme_SmartTimer = 2131820671;
            Theme_SmartTimer = 2131821393;
        }
    }

    public static final class xml {
        public static int backup_rules;
        public static int data_extraction_rules;

        private xml() {
        }

        static {
            backup_rules = 2131951616;
            data_extraction_rules = 2131951617;
        }
    }
}

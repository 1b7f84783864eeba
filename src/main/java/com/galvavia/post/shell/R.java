package com.galvavia.post.shell;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_icon_background;

        private color() {
        }

        static {
            brand_icon_background = 2130968608;
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground;

        private drawable() {
        }

        static {
            ic_launcher_foreground = 2131099748;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_round;

        private mipmap() {
        }

        static {
            ic_launcher = 2131427328;
            ic_launcher_round = 2131427329;
        }
    }

    public static final class style {
        public static int WorkbenchDialog;
        public static int WorkbenchDialogDark;

        private style() {
        }

        static {
            WorkbenchDialog = 2131558749;
            WorkbenchDialogDark = 2131558750;
        }
    }
}

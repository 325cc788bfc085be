package com.dradatro.netops;

public final class R {
    private R() {}

    public static final class color {
        public static int accent_amber = 0x7f050019;
        public static int accent_cyan = 0x7f05001a;
        public static int accent_green = 0x7f05001b;
        public static int accent_red = 0x7f05001e;
        public static int bg_card = 0x7f050025;
        public static int bg_primary = 0x7f050026;
        public static int bg_secondary = 0x7f050027;
        public static int border = 0x7f050028;
        public static int text_primary = 0x7f05005f;
        public static int text_secondary = 0x7f050060;
        public static int text_tertiary = 0x7f050061;

        private color() {}
    }

    public static final class drawable {
        public static int btn_bg = 0x7f07004f;
        public static int btn_bg_red = 0x7f070050;
        public static int card_bg = 0x7f070059;
        public static int ic_launcher_foreground = 0x7f070060;
        public static int ic_stat_netops = 0x7f070061;
        public static int output_bg = 0x7f07006f;

        private drawable() {}
    }

    public static final class id {
        public static int btnApnSettings = 0x7f08005c;
        public static int btnAppHelper = 0x7f08005d;
        public static int btnAppLite = 0x7f08005e;
        public static int btnAppNetGuard = 0x7f08005f;
        public static int btnAppOS = 0x7f080060;
        public static int btnAppPro = 0x7f080061;
        public static int btnAppProPlus = 0x7f080062;
        public static int btnAppSlots = 0x7f080063;
        public static int btnBattRequest = 0x7f080064;
        public static int btnBattShizuku = 0x7f080065;
        public static int btnBuyBundle = 0x7f080066;
        public static int btnBuyHelper = 0x7f080067;
        public static int btnBuyNetGuard = 0x7f080068;
        public static int btnBuyNetOps = 0x7f080069;
        public static int btnBuyOs = 0x7f08006a;
        public static int btnBuyPro = 0x7f08006b;
        public static int btnBuyProPlus = 0x7f08006c;
        public static int btnBuyUpgrade = 0x7f08006d;
        public static int btnClearOutput = 0x7f08006e;
        public static int btnDataCycle = 0x7f08006f;
        public static int btnDonate = 0x7f080070;
        public static int btnFullRepair = 0x7f080071;
        public static int btnGuardianToggle = 0x7f080072;
        public static int btnHelperBattery = 0x7f080073;
        public static int btnHelperCaches = 0x7f080074;
        public static int btnHelperRam = 0x7f080075;
        public static int btnLiveRadio = 0x7f080076;
        public static int btnLockLte = 0x7f080077;
        public static int btnOpenShizukuGuide = 0x7f080078;
        public static int btnOpenSite = 0x7f080079;
        public static int btnOpenUpdates = 0x7f08007a;
        public static int btnOpsRefresh = 0x7f08007b;
        public static int btnOpsRequestShizuku = 0x7f08007c;
        public static int btnPresetAuto = 0x7f08007d;
        public static int btnPresetLte = 0x7f08007e;
        public static int btnPresetNr = 0x7f08007f;
        public static int btnPresetNrLte = 0x7f080080;
        public static int btnQuickApn = 0x7f080081;
        public static int btnQuickConn = 0x7f080082;
        public static int btnQuickIms = 0x7f080083;
        public static int btnQuickMode = 0x7f080084;
        public static int btnQuickRadio = 0x7f080085;
        public static int btnQuickTelephony = 0x7f080086;
        public static int btnRadioRestart = 0x7f080087;
        public static int btnSecCells = 0x7f080088;
        public static int btnSecCore = 0x7f080089;
        public static int btnSecDns = 0x7f08008a;
        public static int btnSecFull = 0x7f08008b;
        public static int btnSecRepair = 0x7f08008c;
        public static int btnSecSpy = 0x7f08008d;
        public static int btnSecTls = 0x7f08008e;
        public static int btnSecVpn = 0x7f08008f;
        public static int btnShellClear = 0x7f080090;
        public static int btnShellRun = 0x7f080091;
        public static int btnSlot0 = 0x7f080092;
        public static int btnSlot1 = 0x7f080093;
        public static int btnUnlockAll = 0x7f080094;
        public static int btnViewApn = 0x7f080095;
        public static int btnWatchClear = 0x7f080096;
        public static int btnWatchExport = 0x7f080097;
        public static int btnWifiCycle = 0x7f080098;
        public static int chkAutoRepair = 0x7f0800a4;
        public static int chkKeepAlive = 0x7f0800a5;
        public static int chkKeepConn = 0x7f0800a6;
        public static int chkLteLock = 0x7f0800a7;
        public static int chkRadioRestart = 0x7f0800a8;
        public static int chkWifiKeep = 0x7f0800a9;
        public static int etShellInput = 0x7f0800d2;
        public static int ledGuardian = 0x7f0800f3;
        public static int ledShizuku = 0x7f0800f4;
        public static int pager = 0x7f080111;
        public static int tab0 = 0x7f080151;
        public static int tab1 = 0x7f080152;
        public static int tab2 = 0x7f080153;
        public static int tab3 = 0x7f080154;
        public static int tab4 = 0x7f080155;
        public static int tab5 = 0x7f080156;
        public static int tvAppsOutput = 0x7f080173;
        public static int tvFixOutput = 0x7f080174;
        public static int tvOps = 0x7f080175;
        public static int tvSecOutput = 0x7f080176;
        public static int tvShellOutput = 0x7f080177;
        public static int tvWatchLog = 0x7f080178;
        public static int tvWatchState = 0x7f080179;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int tab_apps = 0x7f0b002a;
        public static int tab_fix = 0x7f0b002b;
        public static int tab_ops = 0x7f0b002c;
        public static int tab_sec = 0x7f0b002d;
        public static int tab_shell = 0x7f0b002e;
        public static int tab_watch = 0x7f0b002f;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class string {
        public static int admin_line = 0x7f0d001b;
        public static int app_name = 0x7f0d001d;
        public static int guardian_status = 0x7f0d0025;
        public static int shizuku_status = 0x7f0d0027;

        private string() {}
    }

    public static final class style {
        public static int DRADATROButton = 0x7f0e00a1;
        public static int DRADATROButtonRed = 0x7f0e00a2;
        public static int DRADATROCard = 0x7f0e00a3;
        public static int DRADATRODialog = 0x7f0e00a4;
        public static int DRADATROLabel = 0x7f0e00a5;
        public static int DRADATROText = 0x7f0e00a6;
        public static int Theme_DRADATRO = 0x7f0e0110;

        private style() {}
    }
}

package com.jaldezo.motorista;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int assets_categorycomfort = 2131230844;
        public static int assets_categorymoto = 2131230845;
        public static int assets_dirivebrandicon = 2131230846;
        public static int assets_dirivecityart = 2131230847;
        public static int assets_diriveloginmap = 2131230848;
        public static int assets_drivercityjourney0184 = 2131230849;
        public static int assets_driverlivecar = 2131230850;
        public static int assets_drivermapmarker = 2131230851;
        public static int assets_drivermapmarkermedium = 2131230852;
        public static int assets_drivermapmarkersmall = 2131230853;
        public static int assets_drivermapmarkertiny = 2131230854;
        public static int assets_googleg = 2131230855;
        public static int ic_launcher_background = 2131230990;
        public static int rn_edit_text_material = 2131231157;
        public static int splashscreen_logo = 2131231158;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131951647;
        public static int firebase_database_url = 2131951808;
        public static int gcm_defaultSenderId = 2131951809;
        public static int google_api_key = 2131951813;
        public static int google_app_id = 2131951814;
        public static int google_crash_reporting_api_key = 2131951815;
        public static int google_storage_bucket = 2131951816;
        public static int project_id = 2131951954;
        public static int react_native_dev_server_ip = 2131951956;
    }

    public static final class color {
        private color() {
        }

        public static int colorPrimary = 2131099698;
        public static int iconBackground = 2131099770;
        public static int splashscreen_background = 2131100613;
    }

    public static final class raw {
        private raw() {
        }

        public static int assets_jaldezo_chamada = 2131886080;
        public static int assets_incomingride = 2131886081;
        public static int jaldezo_chamada = 2131886082;
        public static int keep = 2131886084;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131886085;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131886086;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131886087;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131886088;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131886089;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131886090;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131886091;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131886092;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131886093;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131886094;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131886095;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131886096;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131886097;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131886098;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131886099;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131886100;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131886101;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131886102;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131886103;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2132017165;
        public static int Theme_App_SplashScreen = 2132017791;
    }

    public static final class integer {
        private integer() {
        }

        public static int react_native_dev_server_port = 2131427400;
    }
}

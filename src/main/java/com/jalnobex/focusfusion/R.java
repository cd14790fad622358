package com.jalnobex.focusfusion;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int border = 2131034147;
        public static int card = 2131034158;
        public static int destructive = 2131034201;
        public static int destructive_foreground = 2131034202;
        public static int foreground = 2131034209;
        public static int muted = 2131034868;
        public static int muted_foreground = 2131034869;
        public static int primary = 2131034872;
        public static int primary_foreground = 2131034875;
        public static int secondary = 2131034884;
        public static int success = 2131034889;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;

        public static int ic_nav_camera = 2131165337;
        public static int ic_nav_gallery = 2131165338;
        public static int ic_nav_info = 2131165339;
        public static int ic_nav_settings = 2131165340;
        public static int pill_bg = 2131165415;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottomNavigation = 2131230819;
        public static int cameraRadioGroup = 2131230827;
        public static int captureButton = 2131230829;
        public static int emptyStateText = 2131230904;
        public static int exposureFusionSwitch = 2131230913;
        public static int galleryRecyclerView = 2131230935;
        public static int gallerySubtitle = 2131230936;
        public static int galleryTitle = 2131230937;
        public static int header = 2131230946;
        public static int highQualitySwitch = 2131230950;
        public static int infoContainer = 2131230966;
        public static int langDe = 2131230975;
        public static int langEn = 2131230976;
        public static int langEs = 2131230977;
        public static int langFr = 2131230978;
        public static int langHi = 2131230979;
        public static int langZh = 2131230980;
        public static int languageRadioGroup = 2131230981;

        public static int nav_camera = 2131231051;
        public static int nav_gallery = 2131231052;
        public static int nav_info = 2131231053;
        public static int nav_settings = 2131231054;
        public static int previewView = 2131231110;
        public static int progressBar = 2131231111;

        public static int radioDark = 2131231115;
        public static int radioLight = 2131231116;
        public static int radioSystem = 2131231117;
        public static int recordingDot = 2131231119;
        public static int resetButton = 2131231122;
        public static int resultImage = 2131231123;
        public static int statusText = 2131231187;
        public static int subtitleText = 2131231192;
        public static int themeRadioGroup = 2131231224;
        public static int thumbnailImage = 2131231225;
        public static int viewPager = 2131231252;
        public static int zoomFusionSwitch = 2131231271;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int fragment_camera = 2131427373;

        public static int fragment_gallery = 2131427374;
        public static int fragment_info = 2131427375;
        public static int fragment_settings = 2131427376;
        public static int item_gallery = 2131427379;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int camera_autofocus_fallback = 2131820587;
        public static int camera_button = 2131820588;
        public static int camera_done = 2131820589;
        public static int camera_error_title = 2131820590;
        public static int camera_ev_bright = 2131820591;
        public static int camera_ev_dark = 2131820592;
        public static int camera_focus_far = 2131820593;
        public static int camera_focus_mid = 2131820594;
        public static int camera_focus_near = 2131820595;
        public static int camera_fusion_running = 2131820596;
        public static int camera_manual_supported = 2131820597;

        public static int camera_permission_required = 2131820598;
        public static int camera_processing = 2131820599;
        public static int camera_ready = 2131820600;
        public static int camera_reset = 2131820601;
        public static int camera_save_error = 2131820602;
        public static int camera_saved = 2131820603;
        public static int camera_saving = 2131820604;
        public static int camera_start_error = 2131820605;
        public static int camera_status_capture = 2131820606;
        public static int camera_title = 2131820607;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820612;
        public static int com_google_firebase_crashlytics_version_control_info = 2131820613;
        public static int gallery_cancel = 2131820620;
        public static int gallery_delete_error = 2131820621;
        public static int gallery_delete_message = 2131820622;
        public static int gallery_delete_title = 2131820623;
        public static int gallery_empty = 2131820624;

        public static int gallery_permission_required = 2131820625;
        public static int gallery_subtitle = 2131820626;
        public static int gallery_title = 2131820627;
        public static int gcm_defaultSenderId = 2131820628;
        public static int google_api_key = 2131820629;
        public static int google_app_id = 2131820630;
        public static int google_crash_reporting_api_key = 2131820631;
        public static int google_storage_bucket = 2131820632;
        public static int info_android = 2131820635;
        public static int info_aperture = 2131820636;
        public static int info_camera_chip_title = 2131820637;
        public static int info_chipset = 2131820638;
        public static int info_color_filter = 2131820639;
        public static int info_facing_back = 2131820640;
        public static int info_facing_front = 2131820641;
        public static int info_focal_length = 2131820642;
        public static int info_generic = 2131820643;
        public static int info_iso_range = 2131820644;
        public static int info_manufacturer = 2131820645;
        public static int info_masked = 2131820646;
        public static int info_model = 2131820647;
        public static int info_na = 2131820648;
        public static int info_not_readable = 2131820649;
        public static int info_pixels = 2131820650;
        public static int info_section_system = 2131820651;
        public static int info_sensor_model = 2131820652;
        public static int info_sensor_size = 2131820653;
        public static int info_sensor_size_format = 2131820654;
        public static int info_subtitle = 2131820655;
        public static int info_title = 2131820656;
        public static int info_unknown = 2131820657;
        public static int info_visit_website = 2131820658;

        public static int nav_camera = 2131820760;
        public static int nav_gallery = 2131820761;
        public static int nav_info = 2131820762;
        public static int nav_settings = 2131820763;
        public static int project_id = 2131820769;
        public static int settings_appearance = 2131820774;
        public static int settings_camera_label = 2131820775;
        public static int settings_exposure_fusion = 2131820776;
        public static int settings_exposure_fusion_desc = 2131820777;
        public static int settings_facing_back = 2131820778;
        public static int settings_facing_external = 2131820779;
        public static int settings_facing_front = 2131820780;
        public static int settings_high_quality = 2131820781;
        public static int settings_high_quality_desc = 2131820782;
        public static int settings_lang_de = 2131820783;
        public static int settings_lang_en = 2131820784;
        public static int settings_lang_es = 2131820785;
        public static int settings_lang_fr = 2131820786;
        public static int settings_lang_hi = 2131820787;
        public static int settings_lang_zh = 2131820788;
        public static int settings_language = 2131820789;
        public static int settings_select_camera = 2131820790;
        public static int settings_subtitle = 2131820791;
        public static int settings_theme_dark = 2131820792;
        public static int settings_theme_light = 2131820793;
        public static int settings_theme_system = 2131820794;
        public static int settings_title = 2131820795;
        public static int settings_zoom_fusion = 2131820796;

        public static int settings_zoom_fusion_desc = 2131820797;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_FocusFusion = 2131886631;

        private style() {
        }
    }
}

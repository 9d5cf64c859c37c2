package com.lg.appadvisor;

public final class R {
    public static final class anim {
        public static final int lg_splash_animation=0x7f040000;
        public static final int loading_splash_text=0x7f040001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int background=0x7f060001;
        public static final int gray_text=0x7f060003;
        public static final int line=0x7f060002;
        public static final int text=0x7f060000;
        public static final int text_shadow=0x7f060004;
        public static final int text_white=0x7f060005;
    }
    public static final class drawable {
        public static final int adviselist_cell_alpha_gradient=0x7f020000;
        public static final int adviselist_header_gradient=0x7f020001;
        public static final int adviselist_history_gradient=0x7f020002;
        public static final int app_icon=0x7f020003;
        public static final int banner=0x7f020004;
        public static final int bannerwidth=0x7f020005;
        public static final int browse=0x7f020006;
        public static final int download=0x7f020007;
        public static final int flag_place_holder=0x7f020008;
        public static final int help=0x7f020009;
        public static final int history=0x7f02000a;
        public static final int icon_place_holder=0x7f02000b;
        public static final int lg_logo=0x7f02000c;
        public static final int lgtop10=0x7f02000d;
        public static final int list_selector_background=0x7f02000e;
        public static final int list_selector_background_transition=0x7f02000f;
        public static final int settings=0x7f020010;
        public static final int splash_320x480=0x7f020011;
        public static final int splash_320x480_80=0x7f020012;
        public static final int star_active_16x16=0x7f020013;
        public static final int star_active_half_16x16=0x7f020014;
        public static final int star_inactive_16x16=0x7f020015;
        public static final int trans_drawable=0x7f020016;
        public static final int ukicon=0x7f020017;
    }
    public static final class id {
        public static final int adviseinfo_HistoryBar=0x7f090000;
        public static final int adviselist_AppList=0x7f090006;
        public static final int adviselist_HistoryBar=0x7f090005;
        public static final int adviselist_banner=0x7f09000e;
        public static final int adviselist_banner_layout=0x7f09000d;
        public static final int adviselist_cell_AppName=0x7f090009;
        public static final int adviselist_cell_DevName=0x7f09000a;
        public static final int adviselist_cell_Icon=0x7f090008;
        public static final int adviselist_cell_Price=0x7f09000b;
        public static final int adviselist_cell_Rating=0x7f09000c;
        public static final int adviselist_cell_TableRow=0x7f090007;
        public static final int appInfo_description=0x7f090003;
        public static final int appInfo_downloadButton=0x7f090004;
        public static final int appInfo_scrollview=0x7f090002;
        public static final int countriesDialogCell_Icon=0x7f090011;
        public static final int countriesDialogCell_Name=0x7f090012;
        public static final int countriesDialog_CancelButton=0x7f090010;
        public static final int countriesDialog_ListView=0x7f09000f;
        public static final int error_close_button=0x7f09002b;
        public static final int header=0x7f090001;
        public static final int helpscreen_VersionTextBox=0x7f09001d;
        public static final int helpscreen_ok_Button=0x7f09001e;
        public static final int helpscreen_text1=0x7f090014;
        public static final int helpscreen_text2=0x7f090015;
        public static final int helpscreen_text3=0x7f090016;
        public static final int helpscreen_text4=0x7f090017;
        public static final int helpscreen_text5=0x7f090018;
        public static final int helpscreen_text6=0x7f090019;
        public static final int helpscreen_text7=0x7f09001a;
        public static final int helpscreen_text8=0x7f09001b;
        public static final int helpscreen_text9=0x7f09001c;
        public static final int historyDialogCell_Name=0x7f090021;
        public static final int historyDialog_CancelButton=0x7f090020;
        public static final int historyDialog_ListView=0x7f09001f;
        public static final int install_retry_close_button=0x7f09002e;
        public static final int install_retry_message=0x7f09002c;
        public static final int install_retry_retry_button=0x7f09002d;
        public static final int layout_root=0x7f090029;
        public static final int linearlayout_row1=0x7f090032;
        public static final int splashscreen_error_message=0x7f09002a;
        public static final int star1=0x7f090022;
        public static final int star2=0x7f090023;
        public static final int star3=0x7f090024;
        public static final int star4=0x7f090025;
        public static final int star5=0x7f090026;
        public static final int update_dialog_close_button=0x7f090030;
        public static final int update_dialog_ok_button=0x7f09002f;
        public static final int videoAnnimation=0x7f090028;
        public static final int video_container=0x7f090027;
        public static final int welcomeDialog_CancelButton=0x7f090035;
        public static final int welcomeDialog_ListView=0x7f090031;
        public static final int welcomeDialog_scrollview=0x7f090013;
        public static final int welcomescreen_dontShowCheckbox=0x7f090033;
        public static final int welcomescreen_dontTextView=0x7f090034;
    }
    public static final class layout {
        public static final int advise_info=0x7f030000;
        public static final int adviselist=0x7f030001;
        public static final int adviselist_cell=0x7f030002;
        public static final int banner=0x7f030003;
        public static final int countries_dialog=0x7f030004;
        public static final int countries_dialog_cell=0x7f030005;
        public static final int helpscreen=0x7f030006;
        public static final int history_dialog=0x7f030007;
        public static final int history_dialog_cell=0x7f030008;
        public static final int rating=0x7f030009;
        public static final int splashscreen_absolute_video=0x7f03000a;
        public static final int splashscreen_error_dialog=0x7f03000b;
        public static final int splashscreen_install_retry_dialog=0x7f03000c;
        public static final int splashscreen_optional_update_dialog=0x7f03000d;
        public static final int splashscreen_update_dialog=0x7f03000e;
        public static final int welcomescreen=0x7f03000f;
    }
    public static final class raw {
        public static final int android_crop_v2=0x7f050000;
    }
    public static final class string {
        public static final int adviseinfo_download=0x7f070016;
        public static final int adviselist_choose_default_country=0x7f07001c;
        public static final int adviselist_default_country_set_text=0x7f07001b;
        public static final int adviselist_loading_advise_list=0x7f070029;
        public static final int app_name=0x7f070000;
        public static final int app_price=0x7f07002a;
        public static final int helpscreen_text_description=0x7f070026;
        public static final int helpscreen_text_function1=0x7f070022;
        public static final int helpscreen_text_function2=0x7f070023;
        public static final int helpscreen_text_function3=0x7f070024;
        public static final int helpscreen_text_function4=0x7f070025;
        public static final int helpscreen_text_heading_description=0x7f07001d;
        public static final int helpscreen_text_heading_functions=0x7f07001f;
        public static final int helpscreen_text_heading_tos=0x7f07001e;
        public static final int helpscreen_text_heading_version=0x7f070020;
        public static final int helpscreen_text_tos=0x7f070021;
        public static final int historylist_current_list=0x7f070017;
        public static final int menu_browse=0x7f070012;
        public static final int menu_help=0x7f070014;
        public static final int menu_history=0x7f070013;
        public static final int menu_settings=0x7f070015;
        public static final int splashscreen_close_button=0x7f070004;
        public static final int splashscreen_close_text=0x7f070027;
        public static final int splashscreen_download_connectionerror_message=0x7f07000a;
        public static final int splashscreen_download_dialog_message_extended=0x7f070010;
        public static final int splashscreen_download_dialog_title=0x7f07000f;
        public static final int splashscreen_download_error_title=0x7f07000b;
        public static final int splashscreen_error_no_connection=0x7f07000c;
        public static final int splashscreen_error_title=0x7f07000d;
        public static final int splashscreen_info_message=0x7f070006;
        public static final int splashscreen_install_update_retry_message=0x7f070007;
        public static final int splashscreen_install_update_retry_title=0x7f070009;
        public static final int splashscreen_loading_message=0x7f070028;
        public static final int splashscreen_mandatory_update_message=0x7f070001;
        public static final int splashscreen_notice_title=0x7f070011;
        public static final int splashscreen_ok_button=0x7f070003;
        public static final int splashscreen_optional_update_message=0x7f070002;
        public static final int splashscreen_retry_button=0x7f070008;
        public static final int splashscreen_successfull_update=0x7f07000e;
        public static final int splashscreen_update_dialog_title=0x7f070005;
        public static final int welcomescreen_dontshow_text=0x7f070019;
        public static final int welcomescreen_title=0x7f07001a;
        public static final int welcomescreen_welcome_text=0x7f070018;
    }
    public static final class style {
        public static final int HistoryBar=0x7f080000;
    }
}

package com.cmcm.adsdk.dummy;

public final class R {
    public static final class style {
        public static final int cm_interstital = 2131558877;
    }

    public static final class string {
        public static final int app_name = 2131231263;
        public static final int cancel = 2131231264;
        public static final int download = 2131230971;
        public static final int downloading = 2131231265;
        public static final int gps_prompt_context = 2131231266;
        public static final int gps_prompt_title = 2131231267;
    }

    public static final class layout {
        public static final int activity_picks_browser = 2130968624;
        public static final int activity_picks_loading = 2130968625;
        public static final int cm_activity_full_screen_video = 2130968637;
        public static final int cm_activity_picks_interstitial = 2130968638;
        public static final int cm_splash_time = 2130968639;
        public static final int cm_vast_ad_layout = 2130968640;
        public static final int cm_vast_small_view = 2130968641;
        public static final int gps_dialog = 2130968721;
        public static final int origin_picks_banner_mid = 2130968759;
        public static final int origin_picks_banner_smail = 2130968760;
    }

    public static final class id {
        public static final int browser_back = 2131755295;
        public static final int browser_close = 2131755298;
        public static final int browser_forward = 2131755296;
        public static final int browser_refresh = 2131755297;
        public static final int btn_calltoaction = 2131755352;
        public static final int cm_icon = 2131755538;
        public static final int cover_top = 2131755363;
        public static final int framelayout = 2131755540;
        public static final int full_screen_video = 2131755338;
        public static final int img_icon = 2131755535;
        public static final int img_mainbackground = 2131755537;
        public static final int iv_close = 2131755345;
        public static final int iv_coverimage = 2131755350;
        public static final int iv_icon = 2131755348;
        public static final int jump_to_main = 2131755356;
        public static final int ll_ad_body = 2131755344;
        public static final int ll_ad_detail = 2131755346;
        public static final int ll_parentGroup = 2131755534;
        public static final int main_rl = 2131755293;
        public static final int number = 2131755354;
        public static final int panel_ll = 2131755294;
        public static final int rl_contentview = 2131755357;
        public static final int rl_time_layout = 2131755353;
        public static final int root_view = 2131755343;
        public static final int tv_ad_detail = 2131755347;
        public static final int tv_btn = 2131755539;
        public static final int tv_cancel = 2131755481;
        public static final int tv_des = 2131755351;
        public static final int tv_description = 2131755536;
        public static final int tv_download = 2131755482;
        public static final int tv_title = 2131755349;
        public static final int vast_ad = 2131755359;
        public static final int vast_detail = 2131755366;
        public static final int vast_full_img_stranch = 2131755341;
        public static final int vast_full_img_volume = 2131755342;
        public static final int vast_img_stranch = 2131755360;
        public static final int vast_img_volume = 2131755361;
        public static final int vast_install = 2131755365;
        public static final int vast_progress = 2131755362;
        public static final int vast_rl = 2131755358;
        public static final int vast_small_ad = 2131755367;
        public static final int vast_small_view_close = 2131755368;
        public static final int vast_watch_again = 2131755364;
        public static final int vertical_line = 2131755355;
        public static final int video_full_screen = 2131755340;
        public static final int video_full_screen_progress = 2131755339;
        public static final int wait_progressbar = 2131755301;
        public static final int webview = 2131755300;
        public static final int webview_rl = 2131755299;
    }

    public static final class drawable {
        public static final int browser_background = 2130837583;
        public static final int browser_close = 2130837584;
        public static final int browser_left_arrow = 2130837585;
        public static final int browser_refresh = 2130837586;
        public static final int browser_right_arrow = 2130837587;
        public static final int browser_unleft_arrow = 2130837588;
        public static final int browser_unright_arrow = 2130837589;
        public static final int btn_ad_bg = 2130837596;
        public static final int btnstyle = 2130837599;
        public static final int cmasdk_market_top_gp = 2130837601;
        public static final int ico_banner_mid_cm = 2130837868;
        public static final int ico_cm = 2130837869;
        public static final int icon = 2130837870;
        public static final int img_interstitial_ads_cm_icon = 2130837872;
        public static final int img_interstitial_ads_icon = 2130837873;
        public static final int img_interstitial_adsby_bg = 2130837874;
        public static final int img_interstitial_close_icon = 2130837875;
        public static final int interstital_ad_body_bg = 2130837876;
        public static final int progressbar = 2130837907;
        public static final int vast_close = 2130838069;
        public static final int vast_install = 2130838070;
        public static final int vast_progress_style = 2130838071;
        public static final int vast_shrink = 2130838072;
        public static final int vast_stranch = 2130838073;
        public static final int vast_volume_off = 2130838074;
        public static final int vast_volume_on = 2130838075;
        public static final int vast_watchagain = 2130838076;
    }


    public static final class anim {
        public static final int advertisement = 2131034126;
        public static final int loading_animation = 2131034153;

    }
}

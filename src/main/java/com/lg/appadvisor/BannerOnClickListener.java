/*
 * Handles taps on a top-list banner. Every tap is first logged through MisLogger, and then the
 * banner's click action decides where its page opens. The open-in-browser action sends an
 * ACTION_VIEW intent for the page URL. The webview action starts BannerActivity with the banner
 * stored under its class name. Any other action is only logged.
 */
package com.lg.appadvisor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lg.appadvisor.util.Banner;
import com.lg.appadvisor.util.MisLogger;

public class BannerOnClickListener implements View.OnClickListener {

    private Banner banner;
    private Activity activity;

    public BannerOnClickListener(Banner banner, Activity activity) {
        this.activity = activity;
        this.banner = banner;
    }

    public void onClick(View v) {

        MisLogger.getInstance(activity).logBannerClick(banner);

        if (banner.getClickAction() == Banner.CLICK_ACTION_OPEN_IN_BROWSER) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getPageUrl())));
        } else if (banner.getClickAction() == Banner.CLICK_ACTION_OPEN_IN_WEBVIEW) {
            Intent bannerIntent = new Intent(activity, BannerActivity.class);
            Bundle bannerBundle = new Bundle();
            // This key must match the one BannerActivity reads from its extras.
            bannerBundle.putSerializable(Banner.class.getName(), banner);
            bannerIntent.putExtras(bannerBundle);
            activity.startActivity(bannerIntent);
        }
    }

}

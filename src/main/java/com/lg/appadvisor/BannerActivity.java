/*
 * Opens a banner's page in a full-screen WebView with JavaScript enabled. The Banner comes from
 * the intent extras under its class name, as BannerOnClickListener stores it. The page loads in
 * onPostCreate, after onCreate has set the view.
 */
package com.lg.appadvisor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.lg.appadvisor.util.Banner;

/**
 * Shows the banner's pageUrl in a WebView
 */
public class BannerActivity extends Activity {

    private WebView bannerView;
    private Banner banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bannerView = new WebView(this);
        bannerView.getSettings().setJavaScriptEnabled(true);
        banner = (Banner) getIntent().getExtras().get(Banner.class.getName());

        setContentView(bannerView);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        bannerView.loadUrl(banner.getPageUrl());
    }

}

/*
 * Shows one country's top list of apps, optionally headed by a banner. The options menu lets the
 * user browse another country, open a past list from history, set a default country or read help.
 * The TopList, country list, language code and model arrive in a bundle that is kept whole and
 * saved back for recreation. Choosing a country or history item calls getAdviseList with
 * mTopListHandler and shows a blocking spinner. The handler then opens a new AdviseListActivity
 * with the result, or shows a connection-error toast, and dismisses the spinner. Tapping a row
 * opens AdviseInfoActivity through ListOnClickListener and showAdviseInfo.
 */
package com.lg.appadvisor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lg.appadvisor.dialogs.CountriesDialog;
import com.lg.appadvisor.dialogs.HistoryDialog;
import com.lg.appadvisor.util.App;
import com.lg.appadvisor.util.Banner;
import com.lg.appadvisor.util.Country;
import com.lg.appadvisor.util.HistoryItem;
import com.lg.appadvisor.util.ImageCache;
import com.lg.appadvisor.util.MisLogger;
import com.lg.appadvisor.util.Settings;
import com.lg.appadvisor.util.TopList;

import java.util.ArrayList;

/**
 * Displays a top list of the most popular apps for the specified country.
 * 
 */
public class AdviseListActivity extends AdviseActivity {
    /**
     * Supplies the apps, country, language, banner and history state. It is assigned only in
     * populateApplications; a newly fetched list opens a new activity rather than replacing this
     * field.
     */
    private TopList topList;
    private ListItemAdapter arrayAdapter;
    /**
     * The full country list. It is used by the browse and settings dialogs and passed on unchanged
     * to every list activity opened from here.
     */
    private ArrayList<Country> countries;
    private Window window;
    private ListView appList;
    private Bundle adviseListBundle;
    /**
     * Shared by the browse and settings dialogs, so setCountryDialogResult dismisses whichever of
     * them was created last.
     */
    private CountriesDialog countriesDialog;
    private HistoryDialog historyDialog;
    private AlertDialog helpDialog;
    /**
     * Created just before each request and dismissed in mTopListHandler. It cannot be cancelled,
     * so the user waits for the handler's answer.
     */
    private ProgressDialog loadingSpinner;
    private LinearLayout bannerView;

    private String languageCode;

    private String model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        window = getWindow();
        window.requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.adviselist);
        populateApplications(savedInstanceState != null ? savedInstanceState : getIntent().getExtras());

        // A banner view is logged on every creation, including recreation from saved state.
        if (topList.getBanner() != null) {
            MisLogger.getInstance(AdviseListActivity.this).logBannerView(topList.getBanner());
        }
    }

    public void setIcon(Window window, Drawable drawable) {
        if (drawable == null) {
            // A null drawable falls back to the bundled ukicon resource.
            window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ukicon);
        } else {
            window.setFeatureDrawable(Window.FEATURE_LEFT_ICON, drawable);
        }
    }

    public void loadActivitySettings(Bundle savedInstanceState) {
        adviseListBundle = savedInstanceState;
    }

    public void onSaveInstanceState(Bundle outState) {
        // Writes back the bundle the screen was built from, so recreation runs
        // populateApplications on the same data.
        outState.putAll(adviseListBundle);
    }

    private void setCountryFromArray(ArrayList<Country> countries) {
        for (Country tempCountry : countries) {
            // Swaps the toplist's country for the list entry with the same code, so the title uses
            // that entry's name. If several entries match, the last one wins; if none match, the
            // toplist keeps its own country.
            if (tempCountry.getCode().equals(topList.getCountry().getCode())) {
                topList.setCountry(tempCountry);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resizes the banner for the new orientation.
        super.onConfigurationChanged(newConfig);
        // The banner image lives in the list header, so it is looked up through the list;
        // updateBannerVisiblity accepts null when it is not found.
        ImageView banner = (ImageView) appList.findViewById(R.id.adviselist_banner);
        updateBannerVisiblity(banner);
    }

    /**
     * Hide banner when in landscape mode
     */
    private void updateBannerVisiblity(View banner) {
        if (banner != null) {
            // In portrait with a banner, the height is 120dp converted by display density, e.g.
            // 120 × 1.5 = 180 px. Otherwise the height is 0, which hides the image while the
            // header stays in the list.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                    && topList.hasBanner()) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        (int) (120 * getResources().getDisplayMetrics().density));
                banner.setLayoutParams(lp);

            } else {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
                banner.setLayoutParams(lp);
            }

        }
    }

    /**
     * Populates the list view with all of the applications in the array list
     */
    private void populateApplications(Bundle adviseListBundle) {
        // Kept so onSaveInstanceState can save the same bundle back.
        this.adviseListBundle = adviseListBundle;
        topList = (TopList) adviseListBundle.getSerializable("toplist");
        ArrayList<App> appArray = topList.getAppList();
        countries = (ArrayList<Country>) adviseListBundle.getSerializable("countries");
        languageCode = adviseListBundle.getString("languageCode");
        model = adviseListBundle.getString("model");
        // Must run after countries is read and before the title, which reads the country name.
        setCountryFromArray(countries);
        // The language code is upper-cased for the title, so "sv" shows as "SV".
        setTitle(getString(R.string.app_name) + " - " + topList.getCountry().getName() + " ("
                + topList.getLanguage().toUpperCase() + ")");

        // is this a historical list item
        if (topList.isHistoricList()) {
            ((TextView) findViewById(R.id.adviselist_HistoryBar)).setText("History ("
                    + topList.getCurrentHistoryItem().getDate() + ")");
        } else {
            findViewById(R.id.adviselist_HistoryBar).setVisibility(View.GONE);
        }

        appList = (ListView) findViewById(R.id.adviselist_AppList);
        // The banner goes in as a list header, so it scrolls with the apps. It is added before
        // setAdapter, which older platform versions require.
        if (topList.hasBanner()) {
            Banner banner = topList.getBanner();

            bannerView = (LinearLayout) LayoutInflater.from(AdviseListActivity.this).inflate(R.layout.banner, null);

            ImageCache iCache = ImageCache.getInstance();
            iCache.set9PatchBitmapToView(banner.getImageUrl(),
                    (ImageView) bannerView.findViewById(R.id.adviselist_banner), getResources());

            bannerView.setOnClickListener(new BannerOnClickListener(banner, AdviseListActivity.this));
            // A banner marked not clickable keeps its listener but cannot be clicked or focused,
            // and its header is added as not selectable.
            if (banner.getClickAction() == Banner.CLICK_ACTION_NOT_CLICKABLE) {
                bannerView.setClickable(false);
                bannerView.setFocusable(false);
                bannerView.setFocusableInTouchMode(false);
            }

            appList.addHeaderView(bannerView, null,
                    /* enable clicks on banner */banner.getClickAction() != Banner.CLICK_ACTION_NOT_CLICKABLE);

            updateBannerVisiblity(bannerView.findViewById(R.id.adviselist_banner));
        }
        // The adapter shows the toplist's app list as it is, in its stored order.
        arrayAdapter = new ListItemAdapter(this, R.layout.adviselist_cell, appArray);
        appList.setAdapter(arrayAdapter);
        appList.setOnItemClickListener(new ListOnClickListener(this));
        appList.setSelector(R.drawable.list_selector_background);

    }

    /**
     * Displays information for the selected app.
     * 
     * @param app
     */
    public void showAdviseInfo(App app) {
        if (app != null) {
            Intent adviseInfoIntent = new Intent(this, AdviseInfoActivity.class);
            Bundle adviseBundle = new Bundle();
            adviseBundle.putSerializable("InfoApp", app);
            adviseBundle.putSerializable("countries", topList.getCountry());
            // Upper-cased here so AdviseInfoActivity can put it straight into its title.
            adviseBundle.putString("languageCode", topList.getLanguage().toUpperCase());
            // History extras are sent only for historic lists; AdviseInfoActivity treats a missing
            // flag as false.
            if (topList.isHistoricList()) {
                adviseBundle.putBoolean("isHistoric", topList.isHistoricList());
                adviseBundle.putSerializable("HistoryItem", topList.getCurrentHistoryItem());
            }
            adviseInfoIntent.putExtras(adviseBundle);
            startActivity(adviseInfoIntent);
        }
    }

    /**
     * Creates the options menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids are Settings constants, the same ones onOptionsItemSelected switches on.
        menu.add(0, Settings.menuBrowse, 0, R.string.menu_browse).setIcon(R.drawable.browse);
        menu.add(0, Settings.menuHistory, 0, R.string.menu_history).setIcon(R.drawable.history);
        menu.add(0, Settings.menuSetttings, 0, R.string.menu_settings).setIcon(R.drawable.settings);
        menu.add(0, Settings.menuHelp, 0, R.string.menu_help).setIcon(R.drawable.help);
        return true;
    }

    public void setCountryDialogResult(Country countryResult, boolean asSettingsDialog) {
        // Browse mode requests the chosen country's live list and blocks with a spinner until
        // mTopListHandler answers. Settings mode only stores the default country and shows a
        // toast.
        if (!asSettingsDialog) {
            getAdviseList(mTopListHandler, countryResult.getCode(), languageCode, model, false, null);
            countriesDialog.dismiss();
            loadingSpinner = new ProgressDialog(AdviseListActivity.this);
            loadingSpinner.setMessage(getString(R.string.adviselist_loading_advise_list));
            loadingSpinner.setCancelable(false);
            loadingSpinner.show();
        } else {
            countriesDialog.dismiss();
            // Writes both a flag that a default exists and the country code itself;
            // showCountrySettingsDialog reads both back.
            Settings.setSetting(AdviseListActivity.this, "AppAdvisorHasDefaultCountry", true);
            Settings.setSetting(AdviseListActivity.this, "AppAdvisorDefaultCountry", countryResult.getCode());
            Toast.makeText(
                    AdviseListActivity.this,
                    getString(R.string.adviselist_default_country_set_text) + " " + countryResult.getName()
                            + ".",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void showCountrySettingsDialog() {
        Country defaultCountry = null;
        // A default country is passed only when the flag is set and its stored code matches an
        // entry in countries; otherwise null is passed.
        if (Settings.getBooleanSetting(this, "AppAdvisorHasDefaultCountry", false)) {
            String defaultCountryCode = Settings.getStringSetting(this, "AppAdvisorDefaultCountry", "eng");
            // set default country from list
            for (Country tempCountry : countries) {
                if (tempCountry.getCode().equals(defaultCountryCode)) {
                    defaultCountry = tempCountry;
                    break;
                }
            }
        }
        countriesDialog = new CountriesDialog(AdviseListActivity.this, null,
                getString(R.string.adviselist_choose_default_country), countries, defaultCountry);
        // The browse dialog skips this call; this flag is what separates the two uses of
        // CountriesDialog on this screen.
        countriesDialog.setForSettings(true);
        countriesDialog.show();
    }

    /**
     * Called when a item in the menu is clicked.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case Settings.menuBrowse:
            showCountrysDialog(countries, topList.getCountry());
            return true;
        case Settings.menuHistory:
            // The current history item is passed for a historic list and null for a live list.
            if (topList.isHistoricList()) {
                showHistoryDialog(topList.getHistoryList(), topList.getCurrentHistoryItem());
            } else {
                showHistoryDialog(topList.getHistoryList(), null);
            }
            return true;
        case Settings.menuSetttings:
            showCountrySettingsDialog();
            return true;
        case Settings.menuHelp:
            showHelpDialog();
            return true;
        }
        // Unknown ids return false so the platform can handle them.
        return false;
    }

    private void showCountrysDialog(ArrayList<Country> countries, Country currentCountry) {
        countriesDialog = new CountriesDialog(AdviseListActivity.this, null, getString(R.string.menu_browse),
                countries, currentCountry);
        countriesDialog.show();
    }

    private void showHistoryDialog(ArrayList<HistoryItem> list, HistoryItem currentHistoryItem) {
        historyDialog = new HistoryDialog(AdviseListActivity.this, list, currentHistoryItem);
        historyDialog.show();
    }

    public void setHistoryDialogResult(HistoryItem historyItemToLoad) {
        // A null selection requests the country's live list. Otherwise the item's id is sent as a
        // historic request for the same country.
        if (historyItemToLoad == null) {
            getAdviseList(mTopListHandler, topList.getCountry().getCode(), languageCode, model, false, null);
        } else {
            getAdviseList(mTopListHandler, topList.getCountry().getCode(), languageCode, model, true,
                    historyItemToLoad.getID());
        }
        // The spinner is created after the request is sent and stays up until mTopListHandler
        // dismisses it.
        historyDialog.dismiss();
        loadingSpinner = new ProgressDialog(AdviseListActivity.this);
        loadingSpinner.setMessage(getString(R.string.adviselist_loading_advise_list));
        loadingSpinner.setCancelable(false);
        loadingSpinner.show();
    }

    private void showHelpDialog() {

        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.helpscreen, (ViewGroup) findViewById(R.id.layout_root));
        View.OnClickListener buttonAction = new View.OnClickListener() {
            public void onClick(View v) {
                helpDialog.dismiss();
            }
        };
        view.findViewById(R.id.helpscreen_ok_Button).setOnClickListener(buttonAction);
        ((TextView) view.findViewById(R.id.helpscreen_VersionTextBox)).setText(getString(R.string.helpscreen_text_heading_version)
                + " " + Settings.getVersion(this));
        AlertDialog.Builder builder = new AlertDialog.Builder(AdviseListActivity.this);
        builder.setView(view);
        helpDialog = builder.create();
        helpDialog.setTitle(getString(R.string.menu_help));
        helpDialog.setIcon(R.drawable.app_icon);
        helpDialog.show();
    }

    /**
     * A Handler created with no arguments is bound to the looper of the thread that creates the
     * activity, the main thread. That makes it safe to start activities and dismiss dialogs here.
     */
    private Handler mTopListHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            // If the downloadError key is missing, the result is treated as a success.
            if (!data.getBoolean("downloadError", false)) {
                TopList topList = (TopList) data.getSerializable("toplist");

                // A successful download opens a new list activity instead of refreshing this one.
                // It carries over this screen's countries, language code and model.
                showAdviseListActivity(topList, countries, languageCode, model);

                // The spinner is dismissed in both branches, so a failed download does not leave
                // the screen blocked.
                if (loadingSpinner.isShowing()) {
                    loadingSpinner.dismiss();
                }
            } else {
                showToast(getString(R.string.splashscreen_error_no_connection));
                if (loadingSpinner.isShowing()) {
                    loadingSpinner.dismiss();
                }
            }
        }
    };
}

/*
 * Shows the detail screen for one app, passed as a serialized App under "InfoApp" together with
 * its Country and language code. The launching extras, or the saved state on recreation, are kept
 * whole in adviseInfoBundle. They are read once in onCreate and written back unchanged by
 * onSaveInstanceState, so a recreated screen rebuilds from the same data. populateAdviseInfo fills
 * the views, shows the history bar only for historic lists, and wires the download button to
 * GMarketDownloader. Each creation also starts LogService with a "viewApp" intent that carries the
 * app.
 */
package com.lg.appadvisor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.lg.appadvisor.services.LogService;
import com.lg.appadvisor.util.App;
import com.lg.appadvisor.util.Country;
import com.lg.appadvisor.util.GMarketDownloader;
import com.lg.appadvisor.util.HistoryItem;
import com.lg.appadvisor.util.ImageCache;

/**
 * Displays detailed information about a specific app.
 * 
 */
public class AdviseInfoActivity extends Activity {
    private App app;
    private Country country;
    private String appLanguageCode;
    /**
     * Holds every key this screen needs. It is both the input to populateAdviseInfo and the whole
     * output of onSaveInstanceState.
     */
    private Bundle adviseInfoBundle;
    private HistoryItem historyItem;
    private Window window;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        window = getWindow();
        // requestFeature must be called before setContentView, or the platform throws.
        window.requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.advise_info);
        findViewById(R.id.header).setSelected(true);

        // Saved state takes priority over the launching intent; it holds the same keys because
        // onSaveInstanceState copied them.
        loadActivitySettings(savedInstanceState != null ? savedInstanceState : getIntent().getExtras());
        app = (App) adviseInfoBundle.getSerializable("InfoApp");
        // Under this key the sender stores a single Country, not a list, as
        // AdviseListActivity.showAdviseInfo does.
        country = (Country) adviseInfoBundle.getSerializable("countries");
        populateAdviseInfo(adviseInfoBundle);

        Intent serviceIntent = new Intent(this, LogService.class);
        serviceIntent.putExtra("misIntent", "viewApp");
        serviceIntent.putExtra("app", app);
        startService(serviceIntent);

    }

    public void loadActivitySettings(Bundle savedInstanceState) {
        adviseInfoBundle = savedInstanceState;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putAll(adviseInfoBundle);
    }

    private void populateAdviseInfo(Bundle adviseInfoBundle) {

        // Without an app, only the header row background below is set.
        if (app != null) {
            appLanguageCode = adviseInfoBundle.getString("languageCode");
            ((TextView) findViewById(R.id.adviselist_cell_AppName)).setText(app.getName());
            ((TextView) findViewById(R.id.adviselist_cell_DevName)).setText(app.getDeveloper());
            // The flag defaults to false, so the history bar stays hidden unless the sender marked
            // the list historic and supplied a HistoryItem.
            if (adviseInfoBundle.getBoolean("isHistoric", false)) {
                historyItem = (HistoryItem) adviseInfoBundle.getSerializable("HistoryItem");
                ((TextView) findViewById(R.id.adviseinfo_HistoryBar)).setText("History (" + historyItem.getDate() + ")");
            } else {
                findViewById(R.id.adviseinfo_HistoryBar).setVisibility(View.GONE);
            }

            if (country != null) {
                setTitleBar(country, app, getWindow());
            }
            ImageCache iCache = ImageCache.getInstance();
            iCache.setIconToView(app.getIconURL(), ((ImageView) findViewById(R.id.adviselist_cell_Icon)));

            TextView priceBox = ((TextView) findViewById(R.id.adviselist_cell_Price));
            RatingView ratingBox = ((RatingView) findViewById(R.id.adviselist_cell_Rating));

            // Only the exact string "0" becomes "Free"; any other string, such as "0.00", is shown
            // as given.
            if (app.getPrice().equals("0")) {
                priceBox.setText("Free");
            } else {
                priceBox.setText(app.getPrice());
            }

            if (app.isPriceShowing()) {
                priceBox.setVisibility(View.VISIBLE);
            } else {
                priceBox.setVisibility(View.GONE);
            }

            ratingBox.setRating(app.getRating());

            if (app.isRatingShowing()) {
                ratingBox.setVisibility(View.VISIBLE);
            } else {
                ratingBox.setVisibility(View.GONE);
            }

            ((TextView) findViewById(R.id.appInfo_description)).setText(app.getDescription());

            ((Button) findViewById(R.id.appInfo_downloadButton)).setOnClickListener(new GMarketDownloader(this, app));

        }
        ((TableRow) findViewById(R.id.adviselist_cell_TableRow))
                .setBackgroundResource(R.drawable.adviselist_header_gradient);

    }

    private void setTitleBar(Country country, App app, Window window) {
        // appLanguageCode is filled in populateAdviseInfo before this runs. For example, with
        // country Sweden and code "SV" the title reads "<app name> - Sweden (SV)".
        setTitle(getString(R.string.app_name) + " - " + country.getName() + " (" + appLanguageCode + ")");
    }
}

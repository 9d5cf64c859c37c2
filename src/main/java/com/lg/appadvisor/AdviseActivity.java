/*
 * Base class for the app's list screens. It binds to AdviseListService while the activity is
 * started and sends data requests to that service as Bundles. Subclasses call getAdviseList or
 * getCountryData with a Handler, which is given to the service before startThreads runs. If the
 * service is not bound yet, the request is dropped without notice. showAdviseListActivity packs a
 * downloaded top list into extras under the keys that AdviseListActivity reads back. onStart binds
 * and onStop unbinds, so the service field can only be used after onServiceConnected and before
 * onStop.
 */
package com.lg.appadvisor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.lg.appadvisor.services.AdviseListService;
import com.lg.appadvisor.util.Country;
import com.lg.appadvisor.util.TopList;

import java.util.ArrayList;

/**
 * Abstraction of common actions for activities displaying an advice list.
 * 
 */
public abstract class AdviseActivity extends Activity {
    /**
     * Set only by the binder callback. It is null until the connection completes and again after
     * onStop, which is why every request checks it first.
     */
    private AdviseListService adviseService;

    private ServiceConnection mAdviseListConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            adviseService = ((AdviseListService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            adviseService.setHandler(null);
            adviseService = null;
        }
    };

    /**
     * Method for displaying the advise list.
     */
    protected void showAdviseListActivity(TopList _topList, ArrayList<Country> _countries, String _appLanguageCode,
            String _model) {
        // These keys must match the ones read in AdviseListActivity.populateApplications.
        Intent adviseListIntent = new Intent(this, AdviseListActivity.class);
        Bundle adviseListBundle = new Bundle();
        adviseListBundle.putSerializable("countries", _countries);
        adviseListBundle.putSerializable("toplist", _topList);
        adviseListBundle.putString("languageCode", _appLanguageCode);
        adviseListBundle.putString("model", _model);
        adviseListIntent.putExtras(adviseListBundle);
        startActivity(adviseListIntent);
    }

    protected void getAdviseList(Handler handler, String countryCode, String language, String model, boolean isHistoric,
            String historyID) {
        Bundle topListBundle = new Bundle();
        // A false value here marks a top-list request; getCountryData sends true and no other
        // keys.
        topListBundle.putBoolean("forCountrys", false);
        topListBundle.putString("countryCode", countryCode);
        topListBundle.putString("languageCode", language);
        topListBundle.putString("model", Build.MODEL);
        topListBundle.putBoolean("historiclist", isHistoric);

        // The history id is added only for historic requests, and a null id is left out rather
        // than stored.
        if (isHistoric && historyID != null) {
            topListBundle.putString("historyID", historyID);
        }

        if (adviseService != null) {
            // The handler is installed before startThreads, so it is already in place for this
            // request.
            adviseService.setHandler(handler);
            adviseService.startThreads(topListBundle);
        }
    }

    protected void getCountryData(Handler handler) {
        Bundle countriesBundle = new Bundle();
        countriesBundle.putBoolean("forCountrys", true);
        if (adviseService != null) {
            adviseService.setHandler(handler);
            adviseService.startThreads(countriesBundle);
        }
    }

    /**
     * Displays text to the user in a pop-up box
     */
    protected void showToast(String text) {
        Toast.makeText(AdviseActivity.this, text, Toast.LENGTH_LONG).show();
    }

    public abstract void setCountryDialogResult(Country country, boolean forSettiings);

    public void onStart() {
        super.onStart();
        bindService(new Intent(this, AdviseListService.class), mAdviseListConnection, Context.BIND_AUTO_CREATE);
    }

    public void onStop() {
        // Detaches the handler before stopping the service, so the service keeps no reference to
        // this activity's handler.
        if (adviseService != null) {
            adviseService.setHandler(null);
            adviseService.stopSelf();
            adviseService = null;
        }
        // Unbinding pairs with the bindService call in onStart and runs whether or not the
        // connection ever completed.
        unbindService(mAdviseListConnection);
        super.onStop();
    }

}

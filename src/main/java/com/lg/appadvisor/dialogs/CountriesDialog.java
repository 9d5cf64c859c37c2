/*
 * Shows the countries in a list with the current one in bold and passes a tapped country to the
 * owning AdviseActivity through CountryListOnClickListener. The forSettings flag, set after
 * construction by setForSettings, is shared with that listener so the parent knows where the pick
 * came from, and the cancel button reads it too.
 */
package com.lg.appadvisor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lg.appadvisor.AdviseActivity;
import com.lg.appadvisor.R;
import com.lg.appadvisor.SplashScreenActivity;
import com.lg.appadvisor.util.Country;
import com.lg.appadvisor.util.Settings;

import java.util.ArrayList;
import java.util.Iterator;

public class CountriesDialog extends Dialog  { 

	private AdviseActivity parent;
	private CountryListOnClickListener clickListener;
	private Button cancelButton;
	private ListView countriesListView;
	private ArrayList<Country> countries;
	private Country currentCountry;
	private boolean forSettings;


	public CountriesDialog(AdviseActivity context, DialogInterface.OnCancelListener cancelListener, String title,
			ArrayList<Country> _countries, Country _currentCountry) {
		super(context);
		parent = context;
		countries = _countries;
		setContentView(R.layout.countries_dialog);
		
		// A null current country means no row is drawn bold.
		if (_currentCountry != null) {
			currentCountry = _currentCountry;
		}

				
		cancelButton = (Button) findViewById(R.id.countriesDialog_CancelButton);
		countriesListView = (ListView) findViewById(R.id.countriesDialog_ListView);
		
		if (cancelListener!=null) {
			setOnCancelListener(cancelListener);
		}

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel is refused only in settings mode with no AppAdvisorHasDefaultCountry flag
				// saved and a splash-screen parent; the user then sees a toast and the dialog
				// stays open.
				if (forSettings) {
					if (!Settings.getBooleanSetting(parent, "AppAdvisorHasDefaultCountry", false)) {
						if (parent instanceof SplashScreenActivity) {
							Toast.makeText(parent, "Please choose a default country", Toast.LENGTH_LONG).show();
						} else {
							cancel();
						}
					} else {
						cancel();  //if we are in the settings but we have a default country
					}
				} else {
					cancel();
				}
			}
		});

		CountriesListAdapter arrayAdapter = new CountriesListAdapter(getContext(), R.layout.countries_dialog_cell, countries);
		
		if (currentCountry!=null) {
			arrayAdapter.setCurrentToBold(currentCountry, true);
		}
				
		countriesListView.setAdapter(arrayAdapter);
		setTitle(title);

		clickListener = new CountryListOnClickListener(parent);
		countriesListView.setOnItemClickListener(clickListener);
	}
	
	/**
	 * Drops every entry whose code matches, then puts the country at index 0, so [US, FR, DE] with
	 * FR becomes [FR, US, DE]; the list is changed in place.
	 */
	public void setCurrentCountryToFirst(ArrayList<Country> array, Country country) {
		for (Iterator<Country> iterator = array.iterator(); iterator.hasNext();) {
			Country tempCountry =  iterator.next();
			if (tempCountry.getCode().equals(country.getCode())) {
				iterator.remove();
			}
		}
		array.add(0, country);
	}
	
	public CountriesDialog(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * Needs a dialog from the first constructor, as the theme constructor leaves clickListener
	 * null.
	 */
	public void setForSettings(boolean _forSettings) { 
		this.forSettings = _forSettings;
		this.clickListener.setForSettings(_forSettings);
	}

}

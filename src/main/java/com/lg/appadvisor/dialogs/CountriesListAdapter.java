/*
 * Renders each Country as a row with its name and a flag set through ImageCache, drawing the row
 * whose code matches the current country in bold once setCurrentToBold has been called.
 */
package com.lg.appadvisor.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lg.appadvisor.R;
import com.lg.appadvisor.util.Country;
import com.lg.appadvisor.util.ImageCache;

import java.util.List;

public class CountriesListAdapter extends ArrayAdapter<Country> {

	private Country currentCountry;
	private boolean firstToBold;
	

	public CountriesListAdapter(Context context, int textViewResourceId,
			List<Country> objects) {
		super(context, textViewResourceId, objects);
		firstToBold = false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		// A null convertView is the only case that inflates a new cell; otherwise the recycled row
		// is reused.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.countries_dialog_cell, null);
		}

		Country country = getItem(position);
		if (country != null) {			
			TextView indicationName = (TextView) row.findViewById(R.id.countriesDialogCell_Name);
			
			// The typeface is set on both branches because a recycled row may still be bold from
			// an earlier country; countries are compared by code, not as objects.
			if (firstToBold && currentCountry.getCode().equals(country.getCode())) {
				indicationName.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				indicationName.setTypeface(Typeface.DEFAULT);
			}
			
			ImageView flagIcon = (ImageView) row.findViewById(R.id.countriesDialogCell_Icon);
			indicationName.setText(country.getName());
			ImageCache.getInstance().setIconToView(country.getIconURL(), flagIcon, R.drawable.flag_place_holder);
		}
		return row;
	}
	
	/**
	 * When firstToBold is true the country must be non-null, as getView reads its code for every
	 * row.
	 */
	public void setCurrentToBold(Country _currentCountry, boolean firstToBold) {
		this.firstToBold = firstToBold;
		this.currentCountry = _currentCountry;
	}
	
}

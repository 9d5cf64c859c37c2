/*
 * Forwards a tapped country, together with the forSettings flag its dialog last set, to the parent
 * activity's setCountryDialogResult.
 */
package com.lg.appadvisor.dialogs;

import android.view.View;
import android.widget.AdapterView;

import com.lg.appadvisor.AdviseActivity;
import com.lg.appadvisor.util.Country;

public class CountryListOnClickListener implements AdapterView.OnItemClickListener {
	
	
	private AdviseActivity parent;
	private boolean forSettings = false;

	public CountryListOnClickListener(AdviseActivity _parent) {
		this.parent = _parent;
	}
	
	public void setForSettings(boolean _forSettings) { 
		this.forSettings = _forSettings;
	}

	@Override
	public void onItemClick(AdapterView<?> view, View item, int pos, long id) {
		// The dialog is not dismissed here; closing it is left to the parent's handler.
		Country country = (Country)view.getItemAtPosition(pos);
		parent.setCountryDialogResult(country, forSettings);
	}

}

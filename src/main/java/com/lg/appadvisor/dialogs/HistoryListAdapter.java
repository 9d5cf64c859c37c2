/*
 * Renders each HistoryItem's date as a row, bolding only the row at the position given to
 * setCurrentDateToBold; rows come from history_dialog_cell whatever resource id the constructor
 * received.
 */
package com.lg.appadvisor.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lg.appadvisor.R;
import com.lg.appadvisor.util.HistoryItem;

import java.util.List;

public class HistoryListAdapter extends ArrayAdapter<HistoryItem> {

	private int positionOfCurrentHistory;
	private boolean currentHistoryToBold;
	

	public HistoryListAdapter(Context context, int textViewResourceId,
			List<HistoryItem> objects) {
		super(context, textViewResourceId, objects);
		currentHistoryToBold = false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		// A null convertView is the only case that inflates a new cell; otherwise the recycled row
		// is reused.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			row = inflater.inflate(R.layout.history_dialog_cell, null);
		}

		HistoryItem historyItem = getItem(position);
		if (historyItem != null) {			
			TextView historyText = (TextView) row.findViewById(R.id.historyDialogCell_Name);
			
			// Matching is by position, not by item, so the bold row stays right only while the
			// list order is unchanged; a position of -1 bolds nothing.
			if (currentHistoryToBold && positionOfCurrentHistory == position) {
				historyText.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				historyText.setTypeface(Typeface.DEFAULT);
			}
			
			historyText.setText(historyItem.getDate());
		}
		return row;
	}
	
	public void setCurrentDateToBold(boolean firstToBold, int position) {
		this.currentHistoryToBold = firstToBold;
		this.positionOfCurrentHistory = position;
	}
	
}

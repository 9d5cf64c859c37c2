/*
 * Lists saved history entries by date behind a leading "current list" entry, bolds the entry being
 * shown, and sends a tap to HistoryListOnClickListener. The constructor inserts that leading entry
 * into the caller's own list and onStop takes index 0 back out, so the list is shared with the
 * caller while the dialog is open.
 */
package com.lg.appadvisor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lg.appadvisor.AdviseActivity;
import com.lg.appadvisor.R;
import com.lg.appadvisor.util.HistoryItem;

import java.util.ArrayList;

public class HistoryDialog extends Dialog  { 

	private AdviseActivity parent;
	private Button cancelButton;
	private ListView historyListView;
	private ArrayList<HistoryItem> history;
	private HistoryItem currentHistoryItem;


	public HistoryDialog(AdviseActivity context,
			ArrayList<HistoryItem> _history, HistoryItem _currentHistoryItem) {
		super(context);
		parent = context;
		history = _history;
		currentHistoryItem = _currentHistoryItem;
		
		setContentView(R.layout.history_dialog);
		
		// The entry with id "0", labelled with historylist_current_list, is added at the front
		// unless the first entry already carries that label.
		if (history.size() > 0) {
			if (!history.get(0).getDate().equals(context.getString(R.string.historylist_current_list))) {
				history.add(0, new HistoryItem("0", context.getString(R.string.historylist_current_list)));
			} 
		} else {
			history.add(0, new HistoryItem("0", context.getString(R.string.historylist_current_list)));
		}
				
		cancelButton = (Button) findViewById(R.id.historyDialog_CancelButton);
		historyListView = (ListView) findViewById(R.id.historyDialog_ListView);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		HistoryListAdapter arrayAdapter = new HistoryListAdapter(getContext(), R.layout.countries_dialog_cell, history);
		
		// With no current item the leading entry at index 0 is bolded; if the current item's date
		// matches no entry, -1 is passed and no row is bold.
		if (currentHistoryItem!=null) {
			arrayAdapter.setCurrentDateToBold(true, getPositionOfHistoryItem(history, currentHistoryItem));
		} else {
			arrayAdapter.setCurrentDateToBold(true, 0);
		}
				
		historyListView.setAdapter(arrayAdapter);
		setTitle(context.getString(R.string.menu_history));

		HistoryListOnClickListener clickListener = new HistoryListOnClickListener(parent);
		historyListView.setOnItemClickListener(clickListener);
	}
	
	private int getPositionOfHistoryItem(ArrayList<HistoryItem> historyList, HistoryItem current) {
		for (int x = 0; x < historyList.size(); x++) {
			HistoryItem tempHistory =  historyList.get(x);
			if (tempHistory.getDate().equals(current.getDate())) {
				return x;
			}
		}
		return -1;
	}
	
	public HistoryDialog(Context context, int theme) {
		super(context, theme);
	}
	
	@Override
	protected void onStop() {
		historyListView.setAdapter(null);
		history.remove(0);
		
	}

}

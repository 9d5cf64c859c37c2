/*
 * Turns a tapped history row into a call on the parent's setHistoryDialogResult, which needs the
 * parent to be an AdviseListActivity or the cast fails.
 */
package com.lg.appadvisor.dialogs;

import android.view.View;
import android.widget.AdapterView;

import com.lg.appadvisor.AdviseActivity;
import com.lg.appadvisor.AdviseListActivity;
import com.lg.appadvisor.R;
import com.lg.appadvisor.util.HistoryItem;

public class HistoryListOnClickListener implements AdapterView.OnItemClickListener {
	
	
	private AdviseActivity parent;

	public HistoryListOnClickListener(AdviseActivity _parent) {
		this.parent = _parent;
	}

	@Override
	public void onItemClick(AdapterView<?> view, View item, int pos, long id) {
		HistoryItem historyItem = (HistoryItem)view.getItemAtPosition(pos);
		// The leading entry is recognised by its label text, and picking it reports null rather
		// than the item.
		if (historyItem.getDate().equals(view.getContext().getString(R.string.historylist_current_list))) {
			((AdviseListActivity)parent).setHistoryDialogResult(null);
		} else {
			((AdviseListActivity)parent).setHistoryDialogResult(historyItem);
		}
	}

}

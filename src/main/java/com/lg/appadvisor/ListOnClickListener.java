package com.lg.appadvisor;

import android.view.View;
import android.widget.AdapterView;

import com.lg.appadvisor.util.App;

/**
 * Forwards a tap on a top-list row to showAdviseInfo with the item at that position. A banner
 * header's data is null, and showAdviseInfo ignores null.
 */
public class ListOnClickListener implements AdapterView.OnItemClickListener {
    private AdviseListActivity parent;

    public ListOnClickListener(AdviseListActivity _parent) {
        parent = _parent;
    }

    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        parent.showAdviseInfo((App) a.getItemAtPosition(position));
    }
}

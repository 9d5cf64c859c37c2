package com.lg.appadvisor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lg.appadvisor.util.App;
import com.lg.appadvisor.util.ImageCache;

import java.util.List;

/**
 * Renders each App of the top list into an adviselist_cell row showing name, developer, price,
 * rating and icon. Rows are recycled, so every text, rating, visibility flag and icon is set again
 * on each call. This keeps a reused row from showing an earlier app's values.
 */
public class ListItemAdapter extends ArrayAdapter<App> {
    public ListItemAdapter(Context context, int textViewResourceId, List<App> list) {
        super(context, textViewResourceId, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A new row is inflated only when the list offers no recycled row.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.adviselist_cell, null);
        }
        App item = getItem(position);
        if (item != null) {
            TextView appName = ((TextView) v.findViewById(R.id.adviselist_cell_AppName));
            TextView devName = ((TextView) v.findViewById(R.id.adviselist_cell_DevName));
            TextView price = ((TextView) v.findViewById(R.id.adviselist_cell_Price));
            RatingView ratingNumber = ((RatingView) v.findViewById(R.id.adviselist_cell_Rating));
            ImageView icon = ((ImageView) v.findViewById(R.id.adviselist_cell_Icon));

            appName.setText(item.getName());
            devName.setText(item.getDeveloper());
            // Unlike the detail screen, the raw price string is shown here, so a price of "0"
            // appears as "0" rather than "Free".
            price.setText(item.getPrice());
            ratingNumber.setRating(item.getRating());

            if (item.isRatingShowing()) {
                ratingNumber.setVisibility(View.VISIBLE);
            } else {
                ratingNumber.setVisibility(View.GONE);
            }

            if (item.isPriceShowing()) {
                price.setVisibility(View.VISIBLE);
            } else {
                price.setVisibility(View.GONE);
            }

            ImageCache iCache = ImageCache.getInstance();
            // Rows pass a placeholder icon resource, while the detail screen uses the call without
            // one.
            iCache.setIconToView(item.getIconURL(), icon, R.drawable.icon_place_holder);

        }
        return v;
    }
}

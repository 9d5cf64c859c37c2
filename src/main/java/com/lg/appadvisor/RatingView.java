/*
 * Shows a rating as a row of five star images inflated from the rating layout. Both constructors
 * inflate that layout and then collect its star views, so setRating can run once construction
 * finishes. setRating parses a decimal string into a whole part and a fractional part, then marks
 * each star as active, half or inactive.
 */
package com.lg.appadvisor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class RatingView extends LinearLayout {
	/**
	 * Whole part of the last rating, capped at 5 by setRating.
	 */
	private int intRating = 0;
	/**
	 * Digits after the decimal point, read as an integer, so only a fraction written exactly as 5
	 * draws a half star.
	 */
	private int decRating = 0;

	/**
	 * Star views indexed 0 to 4 in the order star1 to star5.
	 */
	private ImageView stars[];
	
	private int activeStarDrawable = R.drawable.star_active_16x16;
	private int inactiveStarDrawable = R.drawable.star_inactive_16x16;
	private int halfStarDrawable = R.drawable.star_active_half_16x16;
	
	public RatingView(Context context) {
		super(context);
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
		li.inflate(R.layout.rating, this, true);
		initIconArray();
	}
	
	public RatingView(Context context, AttributeSet attribs) {
		super(context, attribs);
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
		li.inflate(R.layout.rating, this, true);
		initIconArray();
	}
	
	private void initIconArray() {
		stars = new ImageView[5];
		stars[0] = (ImageView) findViewById(R.id.star1);
		stars[1] = (ImageView) findViewById(R.id.star2);
		stars[2] = (ImageView) findViewById(R.id.star3);
		stars[3] = (ImageView) findViewById(R.id.star4);
		stars[4] = (ImageView) findViewById(R.id.star5);
	}
	
	/**
	 * Fills the first intRating stars with the active image, adds a half star next when decRating
	 * is 5, and sets the rest to inactive. For "3.5": stars 0 to 2 are active, star 3 is half and
	 * star 4 is inactive.
	 */
	public void setRating(String _rating) {
		
		// An empty string is shown as zero stars.
		if (_rating.equals("")) {
			_rating = "0.0";
		}
		
		String[] ratingParts = _rating.split("\\.");
		
		if (ratingParts.length == 2) {
			intRating = Integer.parseInt(ratingParts[0]);
			decRating = Integer.parseInt(ratingParts[1]);
		}
		else {
			intRating = Integer.parseInt(_rating);
			decRating = 0;
		}
		
		// Capping at 5 and dropping the fraction keeps stars[intRating] out of reach when
		// intRating is 5, because the half star needs decRating 5.
		if (intRating >= 5) {
			intRating = 5;
			decRating = 0;
		}
		
		for (int actStarLoop = 0;actStarLoop < intRating;actStarLoop++) {
			stars[actStarLoop].setImageResource(activeStarDrawable);
		}
		int inactStar = 0;
		if (decRating == 5) {
			inactStar = intRating + 1;
			stars[intRating].setImageResource(halfStarDrawable);
		}
		else {
			inactStar = intRating;
		}
		for (int inactStarLoop = inactStar;inactStarLoop < 5;inactStarLoop++) {
			stars[inactStarLoop].setImageResource(inactiveStarDrawable);
		}
	}
}

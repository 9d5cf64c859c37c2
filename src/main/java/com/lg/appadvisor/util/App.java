/*
 * Holds one advised app's text fields, filled through typed setters or by key name through
 * setFeild, and cleared by prepareForReuse so it can be refilled. Rating and price also carry
 * display flags: an empty or null value hides that field, and the getters then return an empty
 * string.
 */
package com.lg.appadvisor.util;

import java.io.Serializable;

public class App implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String id, name, description, developer, price, rating, marketURL,iconURL; 

	/**
	 * Both flags start true and change only through the show methods or when setRating or setPrice
	 * gets empty input.
	 */
	private boolean showRating = true, showPrice = true;

	//keys for the map
	private String idKey="id", nameKey="name", descriptionKey="description", developerKey="developer", priceKey="price", ratingKey="rating", marketURLKey="market_link", iconURLKey="icon";

	/**
	 * Clears only the eight data fields; the display flags keep their values, so a hidden rating
	 * stays hidden for the next app.
	 */
	public void prepareForReuse()
	{
		id = null; name = null; description = null; developer = null;
		price = null; rating = null; marketURL = null; iconURL = null;
	}

	public void setID(String _id){id = _id;}
	public void setName(String _name){name = _name;}
	public void setDescription(String _description){description = _description;}
	public void setDeveloper(String _developer){developer = _developer;}
	public void setIconURL(String url){iconURL = url;}
	public void setMarketURL(String url){marketURL = url;}
	/**
	 * Null becomes "" so that equals cannot throw; an empty value hides the rating, but a
	 * non-empty one does not set the flag back to true.
	 */
	public void setRating(String _rating){
		if(_rating == null){
			_rating="";
		}
		if(_rating.equals("")){showRating(false);}
		rating = _rating;
	}
	public void setPrice(String _price)
	{
		if(_price == null){
			_price="";
		}
		if(_price.equals("")){showPrice(false);}
		price = _price;
	}

	public String getID(){return id;}
	public String getName(){return name;}
	public String getDescription(){return description;}
	public String getDeveloper(){return developer;}
	public String getMarketURL(){return marketURL;}
	public String getIconURL(){return iconURL;}
	public boolean isRatingShowing(){return showRating;}
	public boolean isPriceShowing(){return showPrice;}
	/**
	 * While the rating is hidden, this returns "" even if a rating is stored.
	 */
	public String getRating(){return showRating?rating:"";}
	public String getPrice(){return showPrice?price:"";}

	public void showRating(boolean show){showRating = show;}
	public void showPrice(boolean show){showPrice = show;}

	public String toString(){
		return "App:" +
		"\nID: "+getID() +
		"\nName: "+getName() +
		"\nDesc: "+getDescription() +
		"\nDeveloper: "+getDeveloper() +
		"\nIconURL:"+getIconURL() +
		"\nMarketURL:"+getMarketURL() +
		"\nRating:"+getRating() +
		"\nPrice:"+getPrice();
	}

	/**
	 * Maps a key to its setter, e.g. "market_link" goes to setMarketURL; unknown names are
	 * ignored, and a null feildName throws NullPointerException.
	 */
	public void setFeild(String feildName, String feildValue)
	{
		if(feildName.equals(idKey))
			setID(feildValue);
		else if(feildName.equals(nameKey))
			setName(feildValue);
		else if(feildName.equals(descriptionKey))
			setDescription(feildValue);
		else if(feildName.equals(developerKey))
			setDeveloper(feildValue);
		else if(feildName.equals(priceKey))
			setPrice(feildValue);
		else if(feildName.equals(ratingKey))
			setRating(feildValue);
		else if(feildName.equals(marketURLKey))
			setMarketURL(feildValue);
		else if(feildName.equals(iconURLKey))
			setIconURL(feildValue);
	}
}

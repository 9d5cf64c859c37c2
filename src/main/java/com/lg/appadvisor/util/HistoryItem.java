/*
 * Holds a history entry's id and its date; setDate turns a day/month/year string into a formatted
 * date and keeps any other string as it is.
 */
package com.lg.appadvisor.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.Serializable;
import java.util.Calendar;

public class HistoryItem implements Serializable
{
	private static final long serialVersionUID = -7422730119560610939L;
	private String id, date;
	private String idKey="id", dateKey="date";
	private Context context;
	/**
	 * Only this constructor sets a context; the (id, date) constructor formats dates in the JVM's
	 * default style.
	 */
	public HistoryItem(Context _context) {this.context = _context;}
	public HistoryItem(String _id, String _date)
	{
		id = _id;
		setDate(_date);
	}
	
	public void setID(String _id){id = _id;}

	/**
	 * Each part is parsed as an integer, so fewer than three parts or text that is not a number
	 * throws; the month is reduced by one because Calendar months start at 0, e.g. month 3 becomes
	 * 2.
	 */
	public void setDate(String _date)
	{
		//checking to see if the date is in day/month/year form
		if(_date.contains("/"))
		{
			//transforming it into a formatted date string
			String arrayDate[] = _date.split("/");
			Calendar calender = Calendar.getInstance();
			calender.set(Calendar.DATE, Integer.parseInt(arrayDate[0]));
			calender.set(Calendar.MONTH, Integer.parseInt(arrayDate[1])-1);
			calender.set(Calendar.YEAR, Integer.parseInt(arrayDate[2]));

			//setting up the date based on locale
			if(context != null){
				date = DateFormat.getDateFormat(context).format(calender.getTime());
			}else {
				date = java.text.DateFormat.getDateInstance().format(calender.getTime());
			}
			
			
			// The context is dropped after one conversion, so any later slash date uses the
			// default java.text format.
			context = null;
		}else{
			date = _date;
		}
		
	}
	
	public String getID(){return id;}
	public String getDate(){return date;}
	
	public void setFeild(String feildName, String feildValue)
	{
		if(feildName.equals(idKey)){
			setID(feildValue);
		}else if(feildName.equals(dateKey)){
			setDate(feildValue);
		}
	}
}

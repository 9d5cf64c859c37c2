/*
 * Holds a country's name, code and icon URL, set through the constructor, the typed setters or by
 * key name through setValue.
 */
package com.lg.appadvisor.util;

import java.io.Serializable;

public class Country implements Serializable
{
	private static final long serialVersionUID = -4016607705727836865L;
	private String name, code, iconURL;
	
	//keys used when setting values by name
	private String nameKey = "name", codeKey="code", iconURLKey="icon";
	
	public Country(){}
	public Country(String _name, String _code, String _iconURL){
		name = _name;
		code = _code;
		iconURL = _iconURL;
	}
	
	public void setName(String _name){name = _name;}
	public void setCode(String _code){code = _code;}
	public void setIconURL(String _iconURL){iconURL = _iconURL;}
	
	public String getName(){return name;}
	public String getCode(){return code;}
	public String getIconURL(){return iconURL;}

	/**
	 * Each key is checked on its own, so "code" sets only the code; unknown keys change nothing,
	 * and a null key throws NullPointerException.
	 */
	public void setValue(String key, String value)
	{
		if(key.equals(nameKey)){
			setName(value);
		}
		if(key.equals(codeKey)){
			setCode(value);
		}
		if(key.equals(iconURLKey)){
			setIconURL(value);
		}
	}
}

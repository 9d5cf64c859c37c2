/*
 * Exception that stores an integer response code and its own message; getMessage returns that
 * stored message.
 */
package com.lg.appadvisor.util;

public class OnlineResourceErrorException extends Exception
{
	private String message;
	private int responseCode;
	private static final long serialVersionUID = 1L;
	
	public OnlineResourceErrorException(int _responseCode, String _message)
	{
		message = _message;
		responseCode = _responseCode;
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public String getMessage()
	{
		return message;
	}
}

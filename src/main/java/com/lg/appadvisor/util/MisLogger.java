/*
 * Builds event-logging URLs for a remote servlet and sends them as plain HTTP requests. Each log
 * method joins the device ID, an action name, parameter keys and values, and an MD5 checksum over
 * the secret key and those same fields. It appends the URL to the shared logQueue and then calls
 * makeLogRequests to drain it. logStartup has to succeed first, because it stores the JSESSIONID
 * cookie that sendRequest attaches to every queued request. Until a cookie is held, queued URLs
 * are not sent and stay queued, and any that fail are retried on the next log call or when run()
 * executes. getInstance hands out one shared instance and gives it the caller's Context each time.
 */
package com.lg.appadvisor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MisLogger extends Thread{
    /**
     * Running this as a thread drains the queue once on that thread; the log methods otherwise
     * drain it on the calling thread.
     */
    public void run() {
        makeLogRequests();
    }
    
    
	/**
	 * Already holds a query string, so every later parameter is appended with a leading '&'.
	 */
	static private String misLoggingURL = "http://mis.example:8180/MisServer/MisServlet?service=lg_appadvisor&source=android";
	public static MisLogger misLogger = null;
	
	public static final String sucess = "true";
	public static final String failed = "false";
	/**
	 * Cleared by disableMISLogging; every queued log method checks it, but logStartup does not.
	 */
	private boolean misLoggingEnabled = true;
	/**
	 * While false, displayErrorMessage shows nothing, so failures in makeLogRequests pass
	 * silently.
	 */
	private boolean displayErrorMessages = false;
	
	/**
	 * Query prefixes, always appended in this order: userkey, action, paramkeys, paramvalues,
	 * checksum.
	 */
	private final String mis_userKey = "&userkey=";
	private final String mis_action = "&action=";
	private final String mis_paramKeys = "&paramkeys=";
	private final String mis_paramValues = "&paramvalues=";
	private final String mis_checksum = "&checksum=";
	/**
	 * Used only as the first part of the checksum input and never placed in a URL.
	 */
	private final String mis_secretKey = "MIS_SECRET_KEY_PLACEHOLDER";
	
	private final String aparam_version = "version";
	private final String aparam_store = "store";
	private final String aparam_countryCode = "cc";
	private final String aparam_vendor = "vendor";
	private final String aparam_model = "model";
	private final String aparam_success = "success";
	private final String aparam_app = "app";
	private final String aparam_translation_id = "id";
	
	private final String action_Startup = "startup";
	private final String action_Download = "download";
	private final String action_Install = "install";
	private final String action_View = "view";
	private final String action_MarketDownload = "marketdownload";
	private final String action_UpdateCheck = "updatecheck";
	private final String action_BannerView = "bannerview";
	private final String action_BannerClick = "bannerclick";
	
	/**
	 * Cookie name searched for in the Set-Cookie header and sent back in the Cookie header.
	 */
	private final String jSessionID = "JSESSIONID";
	private final String androidStoreName = "s2m";
	
	/**
	 * The device fields are read once at construction by populateDeviceSettings and reused in
	 * every URL.
	 */
	private String brand;
	private String model;
	private String countryISO;
	private String deviceID;
	/**
	 * Holds only the cookie value, without the "JSESSIONID=" prefix; it stays null until
	 * logStartup succeeds or setSessionID is called.
	 */
	private String sessionCookie;
	private ConnectivityManager connectivityManager;
	private TelephonyManager phoneManager;
	/**
	 * Pending URLs in insertion order; log methods append to it, and only a 200 response removes
	 * an entry.
	 */
	private ArrayList<String> logQueue;
	
	private Context context;
	
	
	public MisLogger(Context _context)
	{
		sessionCookie = null;
		// The context must be set before initSettings, which looks up system services through it.
		setContext(_context);
		initSettings();
		logQueue = new ArrayList<String>();
	}
	
	/**
	 * Synchronized so that concurrent first calls create a single instance. The context is
	 * replaced on every call, while the device fields keep the values read on first construction.
	 */
	public static synchronized MisLogger getInstance(Context _context)
	{
		if(misLogger == null)
		{
			misLogger = new MisLogger(_context);
		}
		misLogger.setContext(_context);
		return misLogger;
	}
	
	
	// Public functions
	public boolean hasSessionID()
	{
		return (sessionCookie != null);
	}
	
	public String getSessionID()
	{
		return sessionCookie;
	}
	
	/**
	 * Passing null makes later queued requests wait, because sendRequest then skips sending them.
	 */
	public void setSessionID(String cookie)
	{
		sessionCookie = cookie;
	}
	
	public void disableMISLogging()
	{
		misLoggingEnabled = false;
	}
	
	
	private void setContext(Context _context)
	{
		context = _context;
	}
	/**
	 * The country comes from the SIM only when it is ready, so a missing or locked SIM reports
	 * "NA-NO-SIM". Spaces become underscores, so a model "Nexus One" is sent as "Nexus_One".
	 */
	private void populateDeviceSettings()
	{
		if(phoneManager.getSimState() == TelephonyManager.SIM_STATE_READY)
		{
			countryISO = phoneManager.getSimCountryIso().replace(' ', '_');
		}
		else
		{
			countryISO = "NA-NO-SIM";
		}
		deviceID = phoneManager.getDeviceId();
		model = Build.MODEL.replace(' ', '_');
		brand = "LG";
	}
	
	private void initSettings()
	{
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		phoneManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		populateDeviceSettings();
	}
	
	
	/**
	 * Sends directly rather than through the queue and returns whether a session cookie was
	 * obtained. Exceptions reach the caller.
	 */
	public boolean logStartup() throws Exception
	{
		String paramKeys = "version:store:cc:vendor:model";
		// Each value is encoded on its own before the values are joined, so the ':' separators
		// stay literal. For example, version 12 and SIM country "de" give "12:s2m:de:" followed by
		// the encoded brand and model.
		String paramValues = String.valueOf(Settings.getVersion(context)) + ":" + urlEncode(androidStoreName) + ":" + urlEncode(countryISO) + ":" + urlEncode(brand) + ":" + urlEncode(model);
		// The checksum input concatenates secret, device ID, action, keys and values with no
		// separators between them.
		String startupUrl = misLoggingURL + mis_userKey + deviceID + mis_action + action_Startup +
				mis_paramKeys + paramKeys +
				mis_paramValues + paramValues +
				mis_checksum + createMD5CheckSum(mis_secretKey + deviceID + action_Startup + paramKeys + paramValues);
		sessionCookie = sendRequest(startupUrl, true);
		return (sessionCookie != null);
	}
	
	private String createMD5CheckSum(String data) throws NoSuchAlgorithmException
	{
		MessageDigest m;
		
		m = MessageDigest.getInstance("MD5");
		
		m.update(data.getBytes(), 0, data.length());
		// A signum of 1 makes the digest positive, and "%032x" zero-pads it, so the result is
		// always 32 hex digits.
		return String.format("%032x", new BigInteger(1, m.digest()));
	}
	
	/**
	 * The log methods share one pattern: build the URL and checksum, queue the URL, then try to
	 * drain the whole queue. Synchronization keeps two log calls from walking the queue at once.
	 */
	public synchronized void logUpdateCheck(String verison)
	{
		if(misLoggingEnabled)
		{
			String paramKeys = aparam_version;
			String paramValues = verison;
			try
			{
				String selectionUrl = misLoggingURL + mis_userKey + deviceID + mis_action + action_UpdateCheck +
						mis_paramKeys + paramKeys + 
						mis_paramValues + paramValues +
						mis_checksum + createMD5CheckSum(mis_secretKey + deviceID + action_UpdateCheck + paramKeys + urlEncode(paramValues));
				logQueue.add(selectionUrl);
				makeLogRequests();
			}
			catch (NoSuchAlgorithmException e)
			{
				Log.e("AppAdvisorMisLog", "No MD5 Alorithm, Cannot send MIS Log");
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	public synchronized void logDownload(String sucess)
	{
		if(misLoggingEnabled)
		{
			String paramKeys = aparam_success;
			String paramValues = sucess;
			try
			{
				String selectionUrl = misLoggingURL + mis_userKey + deviceID + mis_action + action_Download +
						mis_paramKeys + paramKeys + 
						mis_paramValues + paramValues +
						mis_checksum + createMD5CheckSum(mis_secretKey + deviceID + action_Download + paramKeys + urlEncode(paramValues));
				logQueue.add(selectionUrl);
				makeLogRequests();
			}
			catch (NoSuchAlgorithmException e)
			{
				Log.e("AppAdvisorMisLog", "No MD5 Alorithm, Cannot send MIS Log");
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	public synchronized void logApplicationSelction(App app)
	{
		if(misLoggingEnabled)
		{
			String paramKeys = aparam_app;
			// Spaces become underscores before encoding, so "My App" is sent as "My_App". The URL
			// and the checksum both carry the encoded value.
			String paramValues = app.getName().replace(' ', '_');
			try
			{
				String selectionUrl = misLoggingURL + mis_userKey + deviceID + mis_action + action_View +
						mis_paramKeys + paramKeys + 
						mis_paramValues + urlEncode(paramValues) +
						mis_checksum + createMD5CheckSum(mis_secretKey + deviceID + action_View + paramKeys + urlEncode(paramValues));
				logQueue.add(selectionUrl);
				makeLogRequests();
			}
			catch (NoSuchAlgorithmException e)
			{
				Toast.makeText(context, "No MD5 Alorithm, Cannot send MIS Log", Toast.LENGTH_LONG).show();
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	public synchronized void logApplicationDownload(App app)
	{
		if(misLoggingEnabled)
		{
			String paramKeys = aparam_app;
			String paramValues = app.getName().replace(' ', '_');
			try
			{
				String downloadUrl = misLoggingURL + mis_userKey + deviceID + mis_action + action_MarketDownload +
						mis_paramKeys + paramKeys + 
						mis_paramValues + urlEncode(paramValues) +
						mis_checksum + createMD5CheckSum(mis_secretKey + deviceID + action_MarketDownload + paramKeys + urlEncode(paramValues));
				logQueue.add(downloadUrl);
				makeLogRequests();
			}
			catch (NoSuchAlgorithmException e)
			{
				Toast.makeText(context, "No MD5 Alorithm, Cannot send MIS Log", Toast.LENGTH_LONG).show();
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	public synchronized void logInstall()
	{
		if(misLoggingEnabled)
		{
			// Install has no parameters, so its URL ends in "&paramkeys=&paramvalues=" before the
			// checksum.
			String paramKeys = "";
			String paramValues = "";
			try
			{
				String selectionUrl = misLoggingURL + mis_userKey + deviceID + mis_action + action_Install +
						mis_paramKeys + paramKeys + 
						mis_paramValues + paramValues +
						mis_checksum + createMD5CheckSum(mis_secretKey + deviceID + action_Install + paramKeys + urlEncode(paramValues));
				logQueue.add(selectionUrl);
				makeLogRequests();
			}
			catch (NoSuchAlgorithmException e)
			{
				Log.e("AppAdvisorMisLog", "No MD5 Alorithm, Cannot send MIS Log");
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	
	/**
	 * The service is looked up again on each call. It returns false when there is no active
	 * network or it is only connecting, which leaves the queue untouched.
	 */
	private boolean isConnected()
	{
		connectivityManager =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network means there is nothing to send over
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED ); 
	}
	
	public void displayLogQueueState()
	{
		Toast.makeText(context, logQueue.size() + " logs in queue", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * This has three outcomes. With requiresSessionKey true, it returns the JSESSIONID value from
	 * a 200 response, or null. With no key requested and no cookie held, it connects nothing and
	 * returns null, so a queued URL stays queued. Otherwise it sends with the cookie and returns
	 * "200" on HTTP 200.
	 */
	private String sendRequest(String sUrl, boolean requiresSessionKey) throws Exception
	{
		URL url;
		HttpURLConnection con;
		
		url = new URL(sUrl);
		con = (HttpURLConnection)url.openConnection();
		if(sessionCookie == null || requiresSessionKey)
		{
			if(requiresSessionKey)
			{
				con.connect();
				Map<String, List<String>> headers = con.getHeaderFields();
				con.disconnect();
				if(con.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					if(headers.size() > 0)
					{
						List<String> cookie = headers.get("set-cookie");
						if(cookie != null)
						{
							// Only the first Set-Cookie value is examined.
							String cookieText = cookie.get(0);
							if(cookieText.contains(jSessionID))
							{
								// Skips the name plus '=' and stops at the first ';', so
								// "JSESSIONID=abc123; Path=/" yields "abc123".
								return cookieText.substring(jSessionID.length()+1, cookieText.indexOf(";"));
							}
						}
					}
				}
			}
			con.disconnect();	
			
			return null;
		}
		else
		{
			// Send log request
			con.setRequestProperty("Cookie", jSessionID + "=" + sessionCookie);
			con.connect();
			con.getHeaderFields();
			con.disconnect();
			// The literal "200" is the success marker that makeLogRequests compares against.
			return (con.getResponseCode() == HttpURLConnection.HTTP_OK) ? "200" : null;
		}
	}
	
	private void displayErrorMessage(String message)
	{
		if(displayErrorMessages)
		{
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	private String urlEncode(String param)
	{
		// URLEncoder turns spaces into '+' and ':' into "%3A".
		return URLEncoder.encode(param);
	}

	/**
	 * Sends queued URLs in insertion order and removes each one that returns 200. An exception
	 * ends the walk, so the failing URL and those after it wait for the next attempt.
	 */
	private void makeLogRequests()
	{
		if(isConnected())
		{
			try
			{
				Iterator<String> queueIterator = logQueue.iterator();
				while(queueIterator.hasNext())
				{
					String requestURL = queueIterator.next();
					String response = sendRequest(requestURL, false);
					if(response != null && response.equals("200"))
					{
						queueIterator.remove();
					}
				}
			}
			catch(MalformedURLException urlEx)
			{
				displayErrorMessage("Exception caught: " + urlEx.getMessage());
			}
			catch(IOException ioEx)
			{
				displayErrorMessage("Exception caught: " + ioEx.getMessage());
			}
			catch(Exception ex)
			{
				displayErrorMessage("Exception caught: " + ex.getMessage());
			}
		}
	}
	
	public void logBannerView(Banner banner)
	{
		logBannerSmth(banner, action_BannerView);
	}

	/**
	 * Shared by banner views and clicks; only the action name differs, and the banner's
	 * translation id is the single parameter.
	 */
	private void logBannerSmth(Banner banner, String action)
	{
		if(misLoggingEnabled)
		{
			try
			{
				String paramKeys = aparam_translation_id;
				String paramValues = banner.getTranslationId();
				String selectionUrl = misLoggingURL + mis_userKey + deviceID + mis_action + action +
						mis_paramKeys + paramKeys + 
						mis_paramValues + paramValues +
						mis_checksum + createMD5CheckSum(mis_secretKey + deviceID + action + paramKeys + urlEncode(paramValues));
				logQueue.add(selectionUrl);
				makeLogRequests();
			}
			catch (NoSuchAlgorithmException e)
			{
				Log.e("AppAdvisorMisLog", "No MD5 Alorithm, Cannot send MIS Log");
			}
			catch (Exception e)
			{
				
			}
		}
	}

	public void logBannerClick(Banner banner)
	{
		logBannerSmth(banner, action_BannerClick);
	}
}

package com.lg.appadvisor.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.lg.appadvisor.R;
import com.lg.appadvisor.SplashScreenActivity;
import com.lg.appadvisor.util.App;
import com.lg.appadvisor.util.Country;
import com.lg.appadvisor.util.ImageCache;
import com.lg.appadvisor.util.OnlineResourceErrorException;
import com.lg.appadvisor.util.Settings;
import com.lg.appadvisor.util.TopList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Service class for downloading the "toplist" of an advise. Runs in the background until the 
 * download is done.
 * 
 */
public class AdviseListService extends Service {
	
	/**
	 * Handed to every bound client. Through LocalBinder it gives direct access to this instance,
	 * so clients call setHandler and startThreads on it themselves.
	 */
	private final IBinder binder = new LocalBinder();
	
	/**
	 * Variable used to store the language choice.
	 */
	private String languageCode;
	/**
	 * Variable used to store the country choice.
	 */
	private String countryCode;
	/**
	 * Variable used to store the model.
	 */
	private String model;
	/**
	 * Variable that tells whether or not the service is getting data for an advise or a history advise.
	 */
	private boolean isHistoricAdvise = false;
	/**
	 * Variable used to store the advise history to download.
	 */
	private String historyID;
	/**
	 * Variable used to store the handler that the service uses to update the UI.
	 */
	private Handler mHandler;
	
	private AdviseListService service;
	
	@Override
	public IBinder onBind(Intent intent) {
		//returns the binder that is needed to communicate with this service
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		// Starting the service by intent does no work here; downloads begin only when a bound
		// client calls startThreads.
		return 0;
	}
	
	/**
	 * Deprecated method for Android 1.x versions. This method does nothing; the downloads are
	 * started through the public methods of the service.
	 */
	public void onStart(Intent intent, int startId) {
		
	}

	/**
	 * Method for setting the handler used to send the downloading message.
	 * @param clientHandler			the handler used for sending the download messages.
	 */
	public void setHandler(Handler clientHandler) {
		this.mHandler = clientHandler;
	}
	
	/**
	 * Method responsible for starting the proper download thread depending on whether the bundle
	 * asks for the country list or for an advise list.
	 */
	public void startThreads(Bundle bundle) {
		// When "forCountrys" is true, every other key in the bundle is ignored.
		if (bundle.getBoolean("forCountrys", false)) {
			downloadCountrysList();
		}
		else {
			// Only one of historyID and countryCode is refreshed per call; the other keeps its
			// earlier value. The worker thread reads these fields when it runs, not when this
			// method is called.
			isHistoricAdvise = bundle.getBoolean("historiclist", false);
			if (isHistoricAdvise) {
				historyID = bundle.getString("historyID");
			}
			else {
				countryCode = bundle.getString("countryCode");
			}
			model = bundle.getString("model");
			languageCode = bundle.getString("languageCode");
			downloadAdviseList();
		}
	}
	
	/**
	 * @return		true if a history advise is being downloaded.
	 */
	private boolean isHistoricAdvise() {
		return isHistoricAdvise;
	}

	private void downloadAdviseList()
	{
		Thread newThread = new Thread(null, downloadAdviseList, "AppAdvisor_DownloadAdviseList");
        newThread.start();
	}

	
	private void downloadCountrysList() {
		Thread newThread = new Thread(null, downloadCountryThread, "AppAdvisor_DownloadCountryList");
		newThread.start();
	}
	
	/**
	 * Method that returns the URL to where the advise list can be downloaded.
	 * @param country			The country code of the selected country.
	 * @param model				The model of the phone.
	 * @return					The URL used for downloading the advise list.
	 */
	private String getAdviseListURL(String lang, String country, String model) {
		// Parameters follow "?" with a leading "&". For example, lang "en", country "SE" and model
		// "LG GT540" give "toplist.php?&lang=en&country=SE&phone=LG_GT540".
		String url = Settings.getContentURL() + "toplist.php?";
		String parameters = "";
		
		parameters += "&lang=" + lang;
		
		parameters += "&country=" + country;
		
		// add model to url
		parameters += "&phone=" + model;
		// The replace covers the whole parameter string, so spaces in lang or country also become
		// underscores. The base URL is left untouched.
		parameters = parameters.replace(' ', '_');
		
		url += parameters;
		return url;
	}
	
	private String getAdviseListHistoryURL(String lang, String id, String model) {
		String url = Settings.getContentURL() + "history.php?";
		String parameters = "";
		
		parameters += "&lang=" + lang;
		
		parameters += "&id=" + id;
		
		parameters += "&phone=" + model;
		parameters = parameters.replace(' ', '_');
		
		url += parameters;
		return url;
	}
	
	/**
	 * Builds the same toplist.php URL as getAdviseListURL. The country download thread builds its
	 * own countries.php URL.
	 */
	public String getCountrysURL(String lang, String country, String model) {
		String url = Settings.getContentURL() + "toplist.php?";
		String parameters = "";
		
		parameters += "&lang=" + lang;
		
		parameters += "&country=" + country;
		
		// add model to url
		parameters += "&phone=" + model;
		parameters = parameters.replace(' ', '_');
		
		url += parameters;
		return url;
	}
	/**
	 * Checks if there is network connectivity.
	 * @return 		true if there is.
	 */
	public boolean isConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			// Only a network in the CONNECTED state counts; a connecting network is reported as
			// not connected.
			if (activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}
		
	/**
	 * This method gets the XML resource from the server. By default, it tries three times, and throws the type of the
	 * Exception if it fails.
	 * @param url			The URL to get the XML from.
	 * @return 				The XML that received from the server. Must be parsed.
	 */
	public String getXMLResource(String url, int curRetrys) 
			throws IOException, OnlineResourceErrorException, MalformedURLException
	{
		// curRetrys counts failed attempts. Starting from 0, the first and second failures recurse
		// and the third is rethrown, so getXmlData runs at most three times.
		String xml = null;
		try 
		{ 
			xml = getXmlData(url);
		}
		catch(MalformedURLException e)
		{			
			throw e;
		}
		catch(IOException e)
		{
			if (++curRetrys >= Settings.connectionRetrys) 
			{
				throw e;
			}
			else
			{
				xml = getXMLResource(url, curRetrys);			
			}
		}
		catch(OnlineResourceErrorException e)
		{
			if (++curRetrys >= Settings.connectionRetrys) 
			{
				throw e;
			}
			else
			{
				xml = getXMLResource(url, curRetrys);			
			}
		}
		return xml;		
	}
	
	/**
	 * This method will return the XML using the url that is specified.
	 * It uses the URL class and will stream the XML to a StringBuffer.
	 * 
	 * Throws an OnlineResourceErrorException if the server does not answer with HTTP 200.
	 */
	public String getXmlData(String sUrl) 
			throws IOException, MalformedURLException, OnlineResourceErrorException 
	{
		StringBuffer buff = new StringBuffer();
		String line;
		
		URL url = new URL(sUrl);		
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		// This bounds only the connect phase, to 5 seconds.
		connection.setConnectTimeout(Settings.connectionTimeout);
		// The request is sent here. Any code other than 200 becomes an
		// OnlineResourceErrorException, which getXMLResource retries.
		int responseCode = connection.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream()), 8192);
			
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators, so the lines are joined with no newline between
				// them.
				buff.append(line);
			}
			reader.close();
		} 
		else 
		{
			connection.disconnect();
			throw new OnlineResourceErrorException(responseCode,
					"HttpURLConnection returned error response code.");
		}
		return buff.toString();
	}
	
	/**
	 * Method that handles creating and sending the message used for informing
	 * the UI that the download thread has stopped. When the UI receives this
	 * message and the download succeeded, it reads out the downloaded Serializable
	 * located in the Bundle of the Message.
	 * If there has been an error, the Bundle contains one boolean and a message
	 * describing the error. This message can then be shown to the user in a dialog.
	 */
	public void sendMessage(Bundle bundle, String errorMessage)
	{
        // Without a handler the result is dropped silently.
        if(mHandler != null){
                Message responseMessage = mHandler.obtainMessage(SplashScreenActivity.MSG_COUNTRYS_AND_TOPLIST);
                // A null errorMessage means success, and the bundle is sent unchanged. Otherwise
                // "downloadError" and "errmess" are added.
                if(errorMessage != null){
                bundle.putBoolean("downloadError", true);
                bundle.putString("errmess", errorMessage);
                }
                responseMessage.setData(bundle);
                responseMessage.sendToTarget();
        }
	}
	
	private Runnable downloadAdviseList = new Runnable() {
		
		
		@Override
		public void run() {
			TopList topList;
			Bundle bundle = new Bundle();
			// The receiver uses this flag to tell an advise list reply from a country list reply.
			bundle.putBoolean("forCountrys", false);
			
			if(isConnected()) {
				try {					
					String xml;
					if (isHistoricAdvise()) {
						xml = getXMLResource(getAdviseListHistoryURL(languageCode, historyID, model), 0);
					}
					else {
						xml = getXMLResource(getAdviseListURL(languageCode, countryCode, model), 0);
					}
					topList = XMLParser.getInstance(getApplicationContext()).parseAdviseList(xml);
					ArrayList<App> apps = topList.getAppList();
					
					//DOWNLOADS THE ICONS
					String[] icons = new String[apps.size()];
					for(int i=0; i < apps.size(); i++){
						icons[i] = apps.get(i).getIconURL();
					}
					// ImageCache is a shared instance. The app icons are cached first, then the
					// banner in a second pass with its own one-element list.
					ImageCache cache = ImageCache.getInstance();
					cache.setIconsToDownload(icons);	
					cache.cache(AdviseListService.this);					
					
					if (topList.getBanner() != null) {
						String[] iconURL = new String[1];
						iconURL[0] = topList.getBanner().getImageUrl();
						cache.setIconsToDownload(iconURL);					
						cache.cache(AdviseListService.this);
					}					
					
					// Icons are cached before this check, so they are fetched even when the list
					// reports an error. The list itself is attached only on success.
					if (!topList.hasError())
					{
						bundle.putSerializable("toplist", topList);
						sendMessage(bundle, null);
					}
					else
					{
						sendMessage(bundle, topList.getError());
					}
				} catch (MalformedURLException e) {
					sendMessage(bundle, e.getMessage());					
				} catch (IOException e) {
					sendMessage(bundle, e.getMessage());					
				} catch (OnlineResourceErrorException e) {
					sendMessage(bundle, e.getMessage());					
				} catch (SAXException e) {
					sendMessage(bundle, e.getMessage());					
				} catch (ParserConfigurationException e) {
					sendMessage(bundle, e.getMessage());					
				} catch (Exception e) {
					sendMessage(bundle, e.toString());					
				}
			}
			else {																							
				sendMessage(bundle, getString(R.string.splashscreen_error_no_connection));
			}
			// Runs after every outcome. A service that is still bound stays alive until its
			// clients unbind.
			stopSelf();
		}
	};
		
	
	private Runnable downloadCountryThread = new Runnable() {
		
		@Override
		public void run() {
			ArrayList<Country> countrys = null;
				
			Bundle bundle = new Bundle();
			bundle.putBoolean("forCountrys", true);
			
			
			
			if(isConnected()) {
				try {
					// The country request uses the device's Build.MODEL rather than the model
					// passed in the bundle.
					String model = Build.MODEL.replace(' ', '_');
					String URL = Settings.getContentURL() + "countries.php?" + "phone=" + model;
					String xml = getXMLResource(URL , 0);
					countrys = XMLParser.getInstance(getApplicationContext()).parseCountries(xml);
						
					// parseCountries returning null is reported as a parse error.
					if(countrys != null){		
						bundle.putSerializable("countries", countrys);						
						//DOWNLOADS THE ICONS
						String[] icons = new String[countrys.size()];
						for(int i=0; i < countrys.size(); i++){
							icons[i] = countrys.get(i).getIconURL();
						}
						ImageCache cache = ImageCache.getInstance();
						cache.setIconsToDownload(icons);				
						cache.cache(AdviseListService.this);
						sendMessage(bundle, null);
					}
					else 
					{
						sendMessage(bundle, "Error parsing countrys");
					}
				} catch (MalformedURLException e) {
					sendMessage(bundle, e.getMessage());					
				} catch (IOException e) {
					sendMessage(bundle, e.getMessage());					
				} catch (OnlineResourceErrorException e) {
					sendMessage(bundle, e.getMessage());					
				} catch (SAXException e) {
					sendMessage(bundle, e.getMessage());					
				} catch (ParserConfigurationException e) {
					sendMessage(bundle, e.getMessage());					
				} catch (Exception e) {
					sendMessage(bundle, e.toString());					
				}
			}	
			else {
				
				sendMessage(bundle, getString(R.string.splashscreen_error_no_connection));
			}
			stopSelf();
		}
	};
	
	public class LocalBinder extends Binder {
    public AdviseListService getService() 
    {        	
    	// Return this instance of the service so clients can call public methods
    	service = AdviseListService.this;
    	return service;
    }
  }
}

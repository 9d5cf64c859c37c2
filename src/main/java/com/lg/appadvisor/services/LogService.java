/*
 * Logs one download or view of an app on a background thread, using the "app" and "misIntent"
 * extras of the starting intent, then stops the service. Both start callbacks go through
 * startLogThread, which keeps the intent in a field that the thread reads.
 */
package com.lg.appadvisor.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lg.appadvisor.util.App;
import com.lg.appadvisor.util.MisLogger;

/**
 * Service class for logging app downloads and app views. Runs in the background until the 
 * log transaction is done.
 * 
 */
public class LogService extends Service {

	private Context context;
	private Intent logIntent;
	
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		startLogThread(intent);
		return 0;
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent,startId);
		
		startLogThread(intent);
		
	}
	
	private void startLogThread(Intent intent){
		// The thread reads the intent from this field rather than from a parameter, so the field
		// must be set before the thread starts.
		logIntent = intent;
		context = this;
		Thread newThread = new Thread(null, logThread, "log_thread");
        newThread.start();
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		//binding to this service is not supported
		return null;
	}
	
	private Runnable logThread = new Runnable() {
		@Override
		public void run() 
		{
			String misIntent;
			App app = (App)logIntent.getSerializableExtra("app");
			if(app != null) {	
				misIntent = logIntent.getStringExtra("misIntent");
				// Any value other than "downloadApp" or "viewApp" logs nothing, and the service
				// still stops at the end of run.
				if(misIntent.equals("downloadApp")){
					MisLogger mislogger = MisLogger.getInstance(context);										
					mislogger.logApplicationDownload(app);	
				}
				else if (misIntent.equals("viewApp")) {
					MisLogger mislogger = MisLogger.getInstance(context);										
					mislogger.logApplicationSelction(app);	
				}
				
				
			}
			
			stopSelf();
		}
	};
}

/*
 * Click listener that records an app download through LogService and then opens the app's market
 * URL in a new task.
 */
package com.lg.appadvisor.util;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lg.appadvisor.AdviseInfoActivity;
import com.lg.appadvisor.services.LogService;

public class GMarketDownloader implements View.OnClickListener
{
	private App app;
	private AdviseInfoActivity parent;
	private Intent marketIntent;
	
	public GMarketDownloader(AdviseInfoActivity _parent, App _app)
	{
		app = _app;
		parent = _parent;
		// The intent is built once here, so a later change to the app's market URL does not reach
		// onClick.
		marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getMarketURL())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	}
	
	public void onClick(View view) 
	{
		//launching the service that logs the download
		Intent serviceIntent = new Intent(parent, LogService.class);
		serviceIntent.putExtra("misIntent", "downloadApp");
		serviceIntent.putExtra("app", app);
		// Logging starts before the market opens, with the App passed as a serializable extra.
		parent.startService(serviceIntent);
		parent.startActivity(marketIntent);
	}
}

/*
 * Runs the app's update work on background threads and reports every result to a client Handler as
 * Messages. A client binds through LocalBinder, calls setHandler, then checkForUpdate. That thread
 * fetches a semicolon-separated update record, compares versions and posts MSG_UPDATE_CHECK with a
 * URL and whether the update is mandatory. downloadUpdate then streams the package into app
 * storage and posts MSG_DOWNLOAD_STATUS progress. It verifies a CRC32 against the checksum stored
 * by the check, checks every archive entry, and posts completion with the local path. Failures go
 * out as MSG_DOWNLOAD_ERROR.
 */
package com.lg.appadvisor.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lg.appadvisor.R;
import com.lg.appadvisor.SplashScreenActivity;
import com.lg.appadvisor.util.MisLogger;
import com.lg.appadvisor.util.Settings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

/**
 * 
 * Upgrades the AppAdvisor application
 * - Execute the download using a threaded process
 * - Serve back status to the subscribing Handler
 * - Return back paths to the installation files
 */

public class Upgrader extends Service {	
	private final IBinder binder = new LocalBinder();
	/**
	 * Bytes per transfer step, and the buffer size used by the update-record read, the download
	 * loop and the archive check.
	 */
	private static final int DOWNLOAD_BLOCKSIZE = 4096;
	private String downloadURL 	= "";
	/**
	 * Marked volatile because cancelDownload runs on the client's thread while the download thread
	 * polls this flag between blocks.
	 */
	private volatile boolean downloadCanceled = false;
	/**
	 * Set by isUpdateAvaliable from field 4 or 5 of the update record and compared later by
	 * download; a download without a prior check compares against whatever is stored, initially 0.
	 */
	private long downloadChecksum 	= 0;
	private String localDownloadAbsFilename = "";
	/**
	 * Assigned when a client obtains the service through LocalBinder; the Runnables pass it to
	 * MisLogger.getInstance as their Context.
	 */
	private Upgrader service;
	private Handler mHandler;
	
	/**
	 * download clears this flag when it starts, so only a cancel made while its transfer loop runs
	 * stops the transfer.
	 */
	public void cancelDownload() {
		this.downloadCanceled = true;	
	}
	
	/**
	 * Returned by onBind; getService also records the instance in service, which the worker
	 * Runnables rely on.
	 */
	public class LocalBinder extends Binder {
		public Upgrader getService() {
			service = Upgrader.this;
			return service;
		}
    }
	
	/**
	 * Every message this service sends is posted to this Handler, so it has to be set before
	 * checkForUpdate, downloadUpdate or download run.
	 */
	public void setHandler(Handler clientHandler) {
		mHandler = clientHandler;
	}
	
	// Downloads the update URL
	private Runnable downloadUpdateThread = new Runnable() {
		// Runs on the thread started by downloadUpdate; a bad URL or any IOException, including
		// the checksum and archive mismatches thrown by download, is logged as a failed download
		// and sent as a connection error.
		public void run() {	
			try {
				download(downloadURL);
			} catch (MalformedURLException muE) {
				Log.e("AppAdvisor:Upgrader", muE.getMessage() + "\n\n"
						+ muE.getStackTrace().toString());
				MisLogger.getInstance(service).logDownload("false");
				sendDownloadErrorMessage(getString(R.string.splashscreen_download_connectionerror_message), Settings.errorConnectionExceptionCaught);
			} catch (IOException ioE) {
				Log.e("AppAdvisor:Upgrader", ioE.getMessage() + "\n\n"
						+ ioE.getStackTrace().toString());
				MisLogger.getInstance(service).logDownload("false");
				sendDownloadErrorMessage(getString(R.string.splashscreen_download_connectionerror_message), Settings.errorConnectionExceptionCaught);
			}
		 }
	};
	
	// Checks the update URL
	private Runnable updateCheckerThread = new Runnable() {
		// Logs startup, then queries the first update URL and, on any Throwable from it, the
		// second; an error message is sent only when both fail, since isUpdateAvaliable sends its
		// own message on success.
		public void run() {	
			logStartup();
			
			try {
				isUpdateAvaliable(Settings.getLGUpdateUrl());
			} catch (Throwable t) {
				try {
					isUpdateAvaliable(Settings.getS2MUpdateUrl());
				} catch (Throwable uE) {
					String errorMessage = uE.getMessage() != null ? uE.getMessage() : "";
					Log.e("AppAdvisor:Upgrader", errorMessage + "\n\n"
							+ uE.getStackTrace().toString());
					sendDownloadErrorMessage(getString(R.string.splashscreen_error_no_connection), Settings.errorConnectionExceptionCaught);
				} 
			}
		}
	};	
	
	/**
	 * Started by logInstall so the MisLogger call runs off the caller's thread.
	 */
	private Runnable logInstall = new Runnable() {
		public void run() {	
			MisLogger.getInstance(service).logInstall();
		}
	};	
	
	/**
	 * Reads the whole response body byte by byte into a growable buffer, decodes it with the
	 * platform charset and splits it on ';'. Fields 0 and 1 are a mandatory version and URL, 2 and
	 * 3 an optional version and URL, and 4 and 5 their checksums.
	 */
	private void isUpdateAvaliable(String updateUrl) throws IOException {		
		URL url = new URL(updateUrl);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		// Any status other than 200 throws, which the checker thread treats as a failed source and
		// answers by trying the second URL.
		if(!(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK))
			throw new IOException();
		
		InputStream is = urlConnection.getInputStream();				
		BufferedInputStream bis = new BufferedInputStream(is, DOWNLOAD_BLOCKSIZE);
						
		// Read the update info
		ByteArrayBuffer baf = new ByteArrayBuffer(DOWNLOAD_BLOCKSIZE);
		
		int current = 0;
		while ((current = bis.read()) != -1) {
			baf.append((byte) current);
		}
		bis.close();

		String outputLine = new String(baf.toByteArray());
		
		String[] versionsAndDownloadURLs = outputLine.split(";");
		
		// A reply with fewer than six fields is reported as no update rather than as an error.
		if(versionsAndDownloadURLs.length < 6) {
			this.sendUpdateMessage(false, "", false);
		} else {
			String version = versionsAndDownloadURLs[0];
			String downloadURL = versionsAndDownloadURLs[1];
			// Long.parseLong throws NumberFormatException on non-numeric text, which the checker
			// thread catches as a Throwable.
			downloadChecksum = Long.parseLong(versionsAndDownloadURLs[4]);
			boolean manditory = true;
			
			// 1st Priority
			if(this.isNewerVersion(version) == false) {
				// When the mandatory version is not newer, the optional version, URL and checksum
				// replace it. Example: installed 2.1.0 with a record of 2.0.5 and 2.2.0 gives
				// 2.2.0 offered with manditory false.
				version = versionsAndDownloadURLs[2];
				downloadURL = versionsAndDownloadURLs[3];
				downloadChecksum = Long.parseLong(versionsAndDownloadURLs[5]);
				manditory = false;
			}

			// Rechecked after the possible swap, so when neither version is newer the message
			// carries isUpdate false.
			boolean isNewerVersion = this.isNewerVersion(version);
			
			if(isNewerVersion) {
				MisLogger.getInstance(this).logUpdateCheck(version);
			} else {
				// Just logging a zero here when there is no newer version
				MisLogger.getInstance(this).logUpdateCheck("0");
			}
			
			this.sendUpdateMessage(isNewerVersion, downloadURL, manditory);
		}

	}
	

    /**
     * Compares the major field, then the minor field, then the third field, and is true only when
     * versionToCompear is strictly higher. Example: installed 1.4.2 against 1.10.0 gives 4 < 10,
     * so true; equal versions give false. Both strings need at least three numeric fields, or
     * parseInt or the array index throws.
     */
    private boolean isNewerVersion(String versionToCompear) {
    	String[] appAdvisorVersion = Settings.getVersion(this).split("\\.");
		String[] versionToCompear_split = versionToCompear.split("\\.");
		// Major version
		if(Integer.parseInt(appAdvisorVersion[0]) < Integer.parseInt(versionToCompear_split[0])) {
			return true;
		} else if(Integer.parseInt(appAdvisorVersion[0]) > Integer.parseInt(versionToCompear_split[0])) {
			return false;
		} else {
			// Minor version
			if(Integer.parseInt(appAdvisorVersion[1]) < Integer.parseInt(versionToCompear_split[1])) {
				return true;
			} else if(Integer.parseInt(appAdvisorVersion[1]) > Integer.parseInt(versionToCompear_split[1])) {
				return false;
			} else {
				// Bug fix
				if(Integer.parseInt(appAdvisorVersion[2]) < Integer.parseInt(versionToCompear_split[2])) {
					return true;
				} else {
					return false;
				}
			}
		}
    }
    
    /**
     * A downloadCode of -1 leaves the code key out of the bundle; callers pass Settings error
     * codes or an HTTP status.
     */
    private void sendDownloadErrorMessage(String donwloadError, int downloadCode) {
		Message msg = mHandler.obtainMessage(SplashScreenActivity.MSG_DOWNLOAD_ERROR);
		Bundle b = new Bundle();
		b.putString("downloadError", donwloadError);
		if(downloadCode != -1)
			b.putInt("downloadCode", downloadCode);
		
		msg.setData(b);
		msg.sendToTarget();
    }
    
    /**
     * A completion message carries only the flag and localDownloadAbsFilename, while a progress
     * message carries only the two byte counts; the Handler reads these keys exactly as spelled
     * here.
     */
    private void sendProgressMessage(long progress, long total, boolean complete) {
    	Message msg = mHandler.obtainMessage(SplashScreenActivity.MSG_DOWNLOAD_STATUS);
		Bundle b = new Bundle();
		if(complete) {
			b.putBoolean("donwloadComplete", complete);
			b.putString("filename", localDownloadAbsFilename);
		} else {
			b.putLong("bytesReceived", progress);
			b.putLong("totalBytes", total);
		}
		
		msg.setData(b);
		msg.sendToTarget();
    }
    
    /**
     * The URL and mandatory flag are added only when isUpdate is true.
     */
    private void sendUpdateMessage(boolean isUpdate, String updateURL, boolean manitory) {
		Message msg = mHandler.obtainMessage(SplashScreenActivity.MSG_UPDATE_CHECK);
		Bundle b = new Bundle();
		
		b.putBoolean("isUpdate", isUpdate);
		if(isUpdate) {
			b.putString("updateURL", updateURL);
			b.putBoolean("manitory", manitory);
		}
		msg.setData(b);
		msg.sendToTarget();
    }
    
    /**
     * A false result or an exception from MisLogger.logStartup turns MIS logging off for later
     * calls.
     */
    private void logStartup() {
		try {
			if(!MisLogger.getInstance(this).logStartup()) {
				MisLogger.getInstance(this).disableMISLogging();
			}
		} catch (Exception e) {
			Log.w("AppAdvisorMISLog", "Could not log startup");
			MisLogger.getInstance(this).disableMISLogging();
		}
    }
	
    
	/**
	 * 
	 * Service overriden methods
	 */
	
	public void onCreate() {
		
		super.onCreate();
	}
	
    @Override
    public void onStart(Intent intent, int startid) {
    }
    
    /**
     * Started commands do nothing; all work goes through the methods reached via the binder.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		return 0;
    }


	/**
	 * Returns at once; the result arrives later on the Handler as MSG_UPDATE_CHECK or
	 * MSG_DOWNLOAD_ERROR.
	 */
	public void checkForUpdate() {		
		logDebugMessage("Checking for update ... launching update thread");
		try {
			Thread thread = new Thread(null, updateCheckerThread, "AppAdvisor:checking_for_update");
			thread.start();
		} catch(SecurityException e) {
			Log.e("AppAdvisor:Upgrader", e.getMessage() + "\n\n"
					+ e.getStackTrace().toString());;
		} catch(IllegalThreadStateException e) {
			Log.e("AppAdvisor:Upgrader", e.getMessage() + "\n\n"
					+ e.getStackTrace().toString());
		}
	}
	
	public void downloadUpdate(String updateURL) {		
		logDebugMessage("Checking for update ... launching update thread");
		// Kept in a field because the Runnable takes no arguments; the worker reads it when it
		// calls download.
		downloadURL = updateURL;
		try {
			Thread thread = new Thread(null, downloadUpdateThread, "checking_for_update");
			thread.start();
		} catch(SecurityException e) {
			Log.e("AppAdvisor", e.getMessage());
		} catch(IllegalThreadStateException e) {
			Log.e("AppAdvisor", e.getMessage());
		}
	}

	
	public void logInstall() {		
		try {
			Thread thread = new Thread(null, logInstall, "checking_for_update");
			thread.start();
		} catch(SecurityException e) {
			Log.e("AppAdvisor", e.getMessage());
		} catch(IllegalThreadStateException e) {
			Log.e("AppAdvisor", e.getMessage());
		}
	}
	
	
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	
	/**
	 * Private functions
	 */
	
	private static void logDebugMessage(String msg) {
		Log.d("AppAdvisor:Upgrader", msg);
	}    

	
   /**
    * Downloads the update
    */
	public void download(String sURL) throws MalformedURLException, IOException {
		// Runs on the caller's thread, which downloadUpdate makes a worker thread. It writes
		// AppAdvisorUpdate.apk under getFilesDir, and every byte passes through the
		// CheckedInputStream, which updates crc.
		downloadCanceled = false;
		File update = new File(getFilesDir(), "AppAdvisorUpdate.apk");
		
		HttpClient client = Upgrader.getPreparedHttpClient();
	    HttpGet httpGet = new HttpGet(sURL);
	    
	    HttpResponse response = client.execute(httpGet);
        int statusCode = response.getStatusLine().getStatusCode();
        if(statusCode == HttpStatus.SC_OK) {
            HttpEntity entity = response.getEntity();
            if(entity != null) {
            	int progress = 0;
            	long bytesReceived = 0;
            	CRC32 crc = new CRC32();
            	// When the server sends no length this is -1, so the loop below never runs and the
            	// checksum comparison decides the outcome.
            	long downloadLength = entity.getContentLength();
            	InputStream instream = entity.getContent();
                
                FileOutputStream fileOutput = openFileOutput(update.getName(), MODE_WORLD_READABLE);
                CheckedInputStream checkedinstream = new CheckedInputStream(instream, crc);
                
                final FileChannel toFileChannel = fileOutput.getChannel();
                final ReadableByteChannel fromChannel = Channels.newChannel(checkedinstream);   
                
				while(bytesReceived < downloadLength && !downloadCanceled) {
					// Writes at file position bytesReceived, so each block lands right after the
					// previous one.
					long transfered = toFileChannel.transferFrom(fromChannel, bytesReceived, DOWNLOAD_BLOCKSIZE);
					if(transfered == 0) break; // the stream ended early; the checksum check fails below
					bytesReceived += transfered;
					// A progress message is sent only when the percentage advances at least 5
					// points. Example with 100000 bytes: 4096 rounds to 4, so nothing is sent;
					// 8192 rounds to 8, so a message goes out and the next one waits until 13.
					int newProgress = Math.round(((float)bytesReceived/(float)downloadLength)*100);
					if((newProgress - progress) >= 5) {
						sendProgressMessage(bytesReceived, downloadLength, false);
						progress = newProgress;
					}
				}

				// Flushes and syncs to the device before closing; syncStream's result is ignored,
				// so a failed sync does not stop the download.
				fileOutput.flush();
				syncStream( fileOutput );
				fileOutput.close();
		        checkedinstream.close();
		        instream.close();
				
				logDebugMessage("The download checksum is: " + String.valueOf(downloadChecksum));
							
				if(downloadCanceled == false) {
					logDebugMessage("AppAdvisorUpdate.apk downloaded, and written to disk.");
					// Set before the checksum test, so it names the file even when that test then
					// throws.
					localDownloadAbsFilename = "file://" + update.getAbsolutePath();
					// A mismatch throws, and the download thread reports it as a connection error.
					if(crc.getValue() != downloadChecksum) {
						throw new IOException("Checksum invalid " + crc.getValue() + " does not match server " + downloadChecksum);
					}
					
					// verifyContentsOfAPK either returns true or throws, so completion is reported
					// only after every entry's CRC has matched.
					if(Upgrader.verifyContentsOfAPK(update)) {
						sendProgressMessage(bytesReceived, downloadLength, true);
						MisLogger.getInstance(this).logDownload("true");
					}
				} else {
					MisLogger.getInstance(this).logDownload("false");
					sendDownloadErrorMessage(getString(R.string.splashscreen_download_connectionerror_message), Settings.errorDownloadCanceled);
				}
            }
        } else {
        	MisLogger.getInstance(this).logDownload("false");
			// The HTTP status itself becomes downloadCode, so the Handler receives, for example,
			// 404 rather than a Settings code.
			sendDownloadErrorMessage(getString(R.string.splashscreen_download_connectionerror_message), statusCode);
        }
        // Reached after the normal and non-200 paths; an exception thrown above skips it.
        client.getConnectionManager().shutdown();
	}
	
	/**
	 * Uses three-second connect and read timeouts; download builds a fresh client for each call.
	 */
	public static HttpClient getPreparedHttpClient() {
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setSoTimeout(httpParams, 3000);
        return new DefaultHttpClient(httpParams);
	}
	
	/**
	 * Returns false only when sync throws; a null stream counts as success.
	 */
	public static boolean syncStream( FileOutputStream fos ){
	    try{
	        if( fos != null ) fos.getFD().sync();
	        return true;
	    }catch( IOException ioe ){;}
	    return false;
	}
	
	/**
	 * Reads each entry to its end so the CheckedInputStream accumulates its CRC32, then compares
	 * the result with the CRC recorded in the archive directory. The shared CRC32 is reset after
	 * each match, and any mismatch throws with the entry name. An archive with no entries returns
	 * true.
	 */
	public static boolean verifyContentsOfAPK(File zipFile) throws IOException {
		byte[] buf	    = new byte[DOWNLOAD_BLOCKSIZE];
		
		CRC32 crc = new CRC32();
		ZipFile zf = new ZipFile(zipFile);
		Enumeration<? extends ZipEntry> e = zf.entries();
		while(e.hasMoreElements()) {
			ZipEntry ze = e.nextElement();
			CheckedInputStream in = new CheckedInputStream(zf.getInputStream(ze), crc);
	        while ((in.read(buf)) != -1) ;
	        in.close();
	        
	        if(crc.getValue() != ze.getCrc()) {
	        	throw new IOException("Checksum invalid for package file: " + ze.getName());
	        } else {
		        crc.reset();
	        }
		}
		zf.close();
        return true;
	}
}

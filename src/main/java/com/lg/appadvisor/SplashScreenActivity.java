/*
 * Runs the app's start screen: it plays a splash video while checking for an app update, offers to
 * download and install one, then works out the user's country and language and launches the advise
 * list. Control moves through `mHandler`. `onStart` binds `Upgrader`, and `onServiceConnected`
 * asks it to check for updates. The answer either opens an update dialog or calls
 * `startApplication`, which may show the welcome dialog first and then calls
 * `downloadCountryData`. The country list leads to `getAdviseList`, and the top list leads to
 * `showAdviseListActivity`. `UPDATE_STATE` decides which service messages are acted on and is
 * saved across recreation. `isAnimationPlaying` and `startAdviseListFlag` make sure the next
 * screen opens only after both the video has ended and the top list has arrived.
 */
package com.lg.appadvisor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lg.appadvisor.dialogs.CountriesDialog;
import com.lg.appadvisor.dialogs.WelcomeDialog;
import com.lg.appadvisor.services.Upgrader;
import com.lg.appadvisor.util.Country;
import com.lg.appadvisor.util.MisLogger;
import com.lg.appadvisor.util.Settings;
import com.lg.appadvisor.util.TopList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Extends `AdviseActivity`, which supplies `getCountryData`, `getAdviseList`,
 * `showAdviseListActivity`, `showToast` and the `setCountryDialogResult` hook overridden below;
 * results of the inherited fetches come back through `mHandler`.
 */
public class SplashScreenActivity extends AdviseActivity {

	/**
	 * Values held in `UPDATE_STATE`; only these four are ever assigned, and
	 * `processDownloadStatus`, `processUpdateCheckReceiver` and `errorOccured` ignore messages
	 * that do not match the current one.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_REQUESTING_UPDATE = 1;
	private static final int STATE_DOWNLOADING_UPDATE = 3;
	private static final int STATE_INSTALLING_UPDATE = 5;

	/**
	 * Package path reported by the service when a download completes; the installer intent is
	 * built from it, and it is saved so the install can be retried after recreation.
	 */
	private String downloadFilename;
	private ProgressDialog downloadDialog;
	/**
	 * Download address from the update check; reused by the retry button and by
	 * `onServiceConnected` to restart a download after the activity is recreated.
	 */
	private String updateDownloadURL;
	private String iso3CountryCode;
	private String iso3LanguageCode;
	private WelcomeDialog welcomeDialog;
	private CountriesDialog countriesDialog;
	private AlertDialog updateDialog;
	private AlertDialog updateErrorDialog;
	private AlertDialog installRetryDialog;
	private Upgrader updateService;
	private TopList topList;
	private ArrayList<Country> countries;
	private boolean isUpdateAvaliable = false;
	/**
	 * Read when the retry button is pressed: true downloads again from `updateDownloadURL`, false
	 * relaunches the installer on `downloadFilename`.
	 */
	private boolean retryDownload;
	/**
	 * Result of the network check in `onStart`; `onStop` unbinds and `closeApplication` stops the
	 * service only when it is true, which matches whether `bindService` was called.
	 */
	private boolean isConnected = true;
	/**
	 * Loaded from settings by `populateSettingsShowWelcome` or set by the first country the user
	 * picks; `processCountriesReceiver` falls back to `defaultCountryCode` when the locale country
	 * is not in the list.
	 */
	private boolean hasDefaultCountry = false;
	private String defaultCountryCode;
	/**
	 * Starts as true, so the close and cancel handlers end the app unless an update check has
	 * reported an optional update.
	 */
	private boolean updateIsManditory = true;
	private ProgressDialog loadingSpinner;
	/**
	 * True from creation until the video completes or fails, so the spinner and the next activity
	 * wait for the animation.
	 */
	private boolean isAnimationPlaying = true;
	/**
	 * Set when the top list arrives while the video is still playing; `onVideoCompletion` then
	 * opens the advise list itself.
	 */
	private boolean startAdviseListFlag = false;
	private SplashVideoView videoAnimation;
	private TelephonyManager phoneManager;
	
	/**
	 * Starts idle; `loadActivitySettings` may overwrite it before the service connects, and
	 * `onServiceConnected` uses it to decide where to resume.
	 */
	private int UPDATE_STATE = STATE_IDLE;

	// Messages
	public static final int MSG_COUNTRYS_AND_TOPLIST = 0;
	/**
	 * `msg.what` codes handled by `mHandler`; senders must put the matching bundle keys read
	 * there.
	 */
	public static final int MSG_DOWNLOAD_STATUS = 1;
	public static final int MSG_DOWNLOAD_ERROR = 2;
	public static final int MSG_UPDATE_CHECK = 3;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.splashscreen_absolute_video);
		
		// State is restored before the service is bound in `onStart`, so `onServiceConnected`
		// resumes a download or install rather than starting over.
		if (savedInstanceState != null) {
			this.loadActivitySettings(savedInstanceState);
		}
		

		// Built here but shown only after the video ends or the welcome dialog closes; cancelling
		// it finishes the activity.
		loadingSpinner = new ProgressDialog(this);
		loadingSpinner.setMessage(getString(R.string.adviselist_loading_advise_list));
		loadingSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingSpinner.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				SplashScreenActivity.this.finish();
			}
			
		});
		
		// Playback starts from the prepared callback, not here, because the video must load before
		// it can start.
		initVideoAnnimation();
	

	}

	private void startVideoAnnimation() {
		videoAnimation.start();
		isAnimationPlaying = true;
	}
	
	private void initVideoAnnimation() {
		videoAnimation = (SplashVideoView) findViewById(R.id.videoAnnimation);
		// Addresses the raw video resource by package name and resource id.
		Uri uri = Uri.parse("android.resource://com.lg.appadvisor/" + R.raw.android_crop_v2);
		
		OnPreparedListener preparedListener = new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				startVideoAnnimation();
			}
			
		};
		
		OnErrorListener errorListener = new OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return onVideoError(mp, what, extra);
			}
			
		};
		
		OnCompletionListener compleationListener = new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onVideoCompletion(mp);
			}
			
		};
		
		videoAnimation.setOnPreparedListener(preparedListener);
		videoAnimation.setOnErrorListener(errorListener);
		videoAnimation.setOnCompletionListener(compleationListener);
		videoAnimation.setVideoURI(uri);
	}
	
	private boolean onVideoError(MediaPlayer mp, int what, int extra) {
		// A video that can't play ends the animation as its completion would
		onVideoCompletion(mp);
		// Returning true marks the error as handled, so `MediaPlayer` does not also call the
		// completion listener and `onVideoCompletion` runs only once.
		return true;
	}

	private void onVideoCompletion(MediaPlayer mp) {
		// Pausing keeps the last frame on screen behind any dialog.
		videoAnimation.pause();
		isAnimationPlaying = false;
		// The top list came before the video ended, so the launch that `processCountrysOrTopList`
		// put off happens here.
		if (startAdviseListFlag) {
			showAdviseListActivity(topList, countries, iso3LanguageCode, Build.MODEL);
			finish();
		}
		// Check to see if we are supposed to have our loadingSpinner showing
		if (!isADialogShowing()) {
			loadingSpinner.show();
		}
	}

	/**
	 * Covers every dialog this activity owns; `onVideoCompletion` uses it so the loading spinner
	 * never opens on top of another dialog.
	 */
	private boolean isADialogShowing() {
		if (this.updateDialog != null && this.updateDialog.isShowing()) {
			return true;
		} else if (this.installRetryDialog != null && this.installRetryDialog.isShowing()) {
			return true;
		} else if (this.updateErrorDialog != null && this.updateErrorDialog.isShowing()) {
			return true;
		} else if (this.countriesDialog != null && this.countriesDialog.isShowing()) {
			return true;
		} else if (this.downloadDialog != null && this.downloadDialog.isShowing()) {
			return true;
		} else if (this.loadingSpinner != null && this.loadingSpinner.isShowing()) {
			return true;
		} else if (this.welcomeDialog != null && this.welcomeDialog.isShowing()) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus ) {
		super.onWindowFocusChanged(hasFocus);
		
	}
	
	public void loadActivitySettings(Bundle saveState) {
		// A missing key reads as 0, which is `STATE_IDLE`, so an empty bundle starts a fresh
		// update check.
		this.UPDATE_STATE = saveState.getInt("updateState");
		String sessionID = saveState.getString("JSessionID");
		if (sessionID != null) {
			// Puts the saved session id back into the `MisLogger` singleton so logging continues
			// the same session.
			MisLogger.getInstance(this).setSessionID(sessionID);
		}
		// Only the downloading and installing states carry extra values; these keys mirror the
		// ones written by `onSaveInstanceState`.
		switch (this.UPDATE_STATE) {
		case STATE_DOWNLOADING_UPDATE:
			this.updateDownloadURL = saveState.getString("downloadURL");
			// Defaults to true when the key is absent, so a restored download is treated as
			// mandatory.
			this.updateIsManditory = saveState.getBoolean("manitory", true);
			break;
		case STATE_INSTALLING_UPDATE:
			this.updateDownloadURL = saveState.getString("downloadURL");
			this.downloadFilename = saveState.getString("downloadFilename");
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Values are gathered in a separate bundle and merged into `outState` at the end; key
		// names must stay in step with `loadActivitySettings`.
		Bundle outBundle = new Bundle();

		outBundle.putInt("updateState", this.UPDATE_STATE);

		MisLogger misLog = MisLogger.getInstance(this);

		if (misLog.hasSessionID()) {
			outBundle.putString("JSessionID", misLog.getSessionID());
		}

		switch (this.UPDATE_STATE) {
		case STATE_DOWNLOADING_UPDATE:
			// A null URL is simply not written, and `loadActivitySettings` then reads null for it.
			if (this.updateDownloadURL != null) {
				outBundle.putString("downloadURL", this.updateDownloadURL);
			}
			outBundle.putBoolean("manitory", this.updateIsManditory);
			break;
		case STATE_INSTALLING_UPDATE:
			outBundle.putString("downloadURL", this.updateDownloadURL);
			outBundle.putString("downloadFilename", this.downloadFilename);
			break;
		default:
			break;
		}

		outState.putAll(outBundle);
	}

	/**
	 * True only when there is an active network that reports available and is in the CONNECTED
	 * state; no active network gives false.
	 */
	private boolean isConnected() {
		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isAvailable()) {
			NetworkInfo.State networkState = networkInfo.getState();
			isConnected = networkState == NetworkInfo.State.CONNECTED;
		}

		return isConnected;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Binding happens on every start, so each return to the foreground calls
		// `onServiceConnected` again and resumes from `UPDATE_STATE`.
		this.isConnected = isConnected();
		if (this.isConnected) {
			this.bindService(new Intent(this, Upgrader.class), mConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Offline, no service is bound and the error dialog's close button finishes the
			// activity.
			showUpdateErrorMessage(getString(R.string.splashscreen_download_error_title), getString(R.string.splashscreen_error_no_connection));
		}
	}

	@Override
	public void onStop() {
		// Uses the same flag as `onStart`, so unbinding happens only when a bind was made.
		if (this.isConnected) {
			this.dismissAllDialogs();

			if (this.updateService != null) {
				// Leaving the screen cancels any running download; `UPDATE_STATE` stays at
				// downloading, so the next connection downloads again from `updateDownloadURL`.
				this.updateService.cancelDownload();
				this.updateService.stopSelf();
			}
			this.unbindService(mConnection);
		}

		super.onStop();
	}

	/**
	 * Dismisses every dialog except `countriesDialog`; used when leaving the screen and before
	 * showing the update or retry dialogs.
	 */
	private void dismissAllDialogs() {
		if (this.updateDialog != null) {
			this.updateDialog.dismiss();
		}
		if (this.installRetryDialog != null) {
			this.installRetryDialog.dismiss();
		}
		if (this.updateErrorDialog != null) {
			this.updateErrorDialog.dismiss();
		}
		if (this.downloadDialog != null) {
			this.downloadDialog.dismiss();
		}
		if (this.welcomeDialog != null) {
			this.welcomeDialog.dismiss();
		}
		if (this.loadingSpinner != null) {
			this.loadingSpinner.dismiss();
		}
	}

	public void updateBytesReceived(long bytesReceived, long totalBytes) {
		// Casting to float avoids integer division, which would give 0 for any partial download.
		// For example, 512 of 2048 bytes gives 0.25 * 100 = 25.0, which rounds to 25 on the 0–100
		// progress bar.
		float progress = ((float) bytesReceived / (float) totalBytes) * 100;
		this.downloadDialog.setProgress(Math.round(progress));
	}

	private void installUpdate(String filename) {
		// The state is set before the installer opens so a recreation while it is on screen shows
		// the retry dialog again.
		this.UPDATE_STATE = STATE_INSTALLING_UPDATE;
		
		this.updateService.logInstall();
		// The retry dialog is shown before the installer starts, so it is waiting when the user
		// comes back without installing.
		this.showRetryInstallDialog(getString(R.string.splashscreen_install_update_retry_title),
				getString(R.string.splashscreen_install_update_retry_message), false);

		Intent installIntent = new Intent();
		installIntent.setAction(Intent.ACTION_VIEW);
		installIntent.setDataAndType(Uri.parse(filename), "application/vnd.android.package-archive");

		startActivity(installIntent);
	}

	private void processDownloadStatus(boolean downloadCompleate, String filename, long bytesReceived, long totalBytes) {
		// Status messages are dropped unless a download is in progress, for example late progress
		// after an error dialog has moved on.
		if (this.UPDATE_STATE == STATE_DOWNLOADING_UPDATE) {

			if (downloadCompleate) {
				this.downloadFilename = filename;
				// Close the download dialog
				this.downloadDialog.dismiss();

				this.installUpdate(this.downloadFilename);
			} else {
				this.updateBytesReceived(bytesReceived, totalBytes);
			}

		}
	}

	private void processUpdateCheckReceiver(boolean isUpdate, boolean isManditoryUpdate, String downloadURL) {
		// Only an answer to a pending check is used; with no update the normal start continues at
		// once.
		if (this.UPDATE_STATE == STATE_REQUESTING_UPDATE) {
			this.isUpdateAvaliable = isUpdate;
			if (this.isUpdateAvaliable) {
				this.updateDownloadURL = downloadURL;
				this.updateIsManditory = isManditoryUpdate;
				this.displayUpdateDialog(this.updateIsManditory);
			} else {
				this.startApplication();
			}
		}

	}

	private void processDownloadErrorReceiver(int errorCode, String downloadError) {
		// Cancellation does nothing; a connection exception or a code from 201 to 599 goes to
		// `errorOccured`. For example, 404 shows an error, while 200, 600 or any other code is
		// ignored.
		if (errorCode == Settings.errorDownloadCanceled) {
			this.downloadCanceled();
		} else if (errorCode == Settings.errorConnectionExceptionCaught) {
			this.errorOccured(downloadError);
		} else if (errorCode > 200 && errorCode < 600) {
			this.errorOccured(downloadError);
		}
	}

	private void processCountriesReceiver() {

		// The locale is read again because the default country may have been stored since
		// `downloadCountryData` ran.
		boolean didLocaleSet = this.populateLocaleSettings();
		if (didLocaleSet) {
			boolean countryCodeMatched = false;

			Iterator<Country> iterator = this.countries.iterator();
			Country tempCountry;
			while (iterator.hasNext()) {
				tempCountry = iterator.next();
				// List codes are compared with the lower-cased ISO3 code, so a locale country of
				// "DEU" matches an entry whose code is "deu".
				if (tempCountry.getCode().equals(this.iso3CountryCode.toLowerCase())) {
					countryCodeMatched = true;
					break;
				}
			}

			// if we found a matching iso3 countryCode in the country
			// list
			if (countryCodeMatched) {
				// Request advise list be prepared
				this.getAdviseList(mHandler, this.iso3CountryCode.toLowerCase(), this.iso3LanguageCode, Build.MODEL, false, null);
				// else if default country has been set by the user
			} else if (this.hasDefaultCountry) {
				// Get advise list for the user specified default country.
				this.getAdviseList(mHandler, this.defaultCountryCode, this.iso3LanguageCode, Build.MODEL, false, null);
			} else {
				// Ask user to specify a default country for future advise list
				// launches.
				this.showCountriesDialog(this.countries);
			}
		} else {
			this.showCountriesDialog(this.countries);
		}

	}

	/**
	 * One message type carries either the country list or the top list, and `forCountry` selects
	 * which bundle key is read.
	 */
	private void processCountrysOrTopList(boolean forCountry, Bundle data, boolean downloadError, String errmess) {

		if (!downloadError) {
			if (forCountry) {
				this.countries = (ArrayList<Country>) data.getSerializable("countries");
				this.processCountriesReceiver();
			} else {
				this.topList = (TopList) data.getSerializable("toplist");
				
				// If the video is still running, the launch is left to `onVideoCompletion` through
				// `startAdviseListFlag`.
				if (this.isAnimationPlaying == false) {
					// Start next activity
					showAdviseListActivity(this.topList, this.countries, this.iso3LanguageCode, Build.MODEL);
					this.finish();
				} else {
					// animation hasn't ended
					startAdviseListFlag = true;
				}
			}
		} else {
			// On a fetch error the spinner is removed and a toast is shown, and nothing further is
			// requested.
			if (this.loadingSpinner.isShowing()) {
				this.loadingSpinner.dismiss();
			}
			this.showToast(getString(R.string.splashscreen_error_no_connection));
		}

	}

	/**
	 * During a check, the error dialog ends the app when closed; during a download, the retry
	 * dialog offers a new download (`retryDownload` true). In other states nothing happens.
	 */
	private void errorOccured(String errMess) {
		if (this.UPDATE_STATE == STATE_REQUESTING_UPDATE) {
			this.showUpdateErrorMessage(getString(R.string.splashscreen_download_error_title), errMess);
		} else if (this.UPDATE_STATE == STATE_DOWNLOADING_UPDATE) {
			this.downloadDialog.dismiss();
			this.showRetryInstallDialog(getString(R.string.splashscreen_download_error_title), errMess, true);
		}
	}

	/**
	 * Returns true when the welcome dialog is shown, and the caller then stops; the flow continues
	 * in `welcomeScreenClosed`. The welcome setting defaults to true, so it shows when nothing has
	 * been stored.
	 */
	private boolean populateSettingsShowWelcome() {
		this.hasDefaultCountry = Settings.getBooleanSetting(this, "AppAdvisorHasDefaultCountry", false);

		if (this.hasDefaultCountry) {
			this.defaultCountryCode = Settings.getStringSetting(this, "AppAdvisorDefaultCountry", "");
		}

		boolean showWelcomeMessage = Settings.getBooleanSetting(this, "AppAdvisorShowWelcome", true);

		if (showWelcomeMessage) {
			this.welcomeDialog = new WelcomeDialog(this);
			this.welcomeDialog.show();
		}

		return showWelcomeMessage;
	}

	/**
	 * Continues the start that `startApplication` paused for the welcome dialog.
	 */
	public void welcomeScreenClosed() {
		if (this.welcomeDialog.isShowing()) {
			this.welcomeDialog.dismiss();
		}

		if (!this.loadingSpinner.isShowing()) {
			// Only show the spinner once the animation has finished
			if (!this.isAnimationPlaying) {
				this.loadingSpinner.show();
			}
		}
		this.downloadCountryData();
	}

	private void downloadCountryData() {
		boolean didLocaleSet = this.populateLocaleSettings();
		// `populateLocaleSettings` returns false only when a code came back null; "XXX" then
		// stands in as the country code so the request can still go out.
		if (!didLocaleSet) {
			this.iso3CountryCode = "XXX";
			this.iso3LanguageCode = getResources().getConfiguration().locale.getISO3Language();
		}
		getCountryData(mHandler);
	}

	private void startApplication() {
	
		// Does nothing once the activity is finishing, for example after `closeApplication` has
		// run.
		runOnUiThread(new Runnable() {
			public void run() {
				if (SplashScreenActivity.this.isFinishing()) return;
	
				// Populate settings and show welcome, if true then return.
				if (SplashScreenActivity.this.populateSettingsShowWelcome()) {
					return;
				}
	
				// otherwise start downloading country data
				SplashScreenActivity.this.downloadCountryData();
			}
		});
	
	}

	/**
	 * Chooses the country from one of three sources: the saved default country, the SIM country,
	 * or the UI locale. For example, UI language "en" and SIM country "gb" build
	 * `Locale("en","gb")`, which gives "GBR" and "eng". Returns true whenever both fields are
	 * non-null.
	 */
	private boolean populateLocaleSettings() {
		// Check to see if default country was set
		if (!Settings.getBooleanSetting(this, "AppAdvisorHasDefaultCountry", false)) {
			this.phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (this.phoneManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				String mccSimCountry = this.phoneManager.getSimCountryIso();
				Locale locale = new Locale(getResources().getConfiguration().locale.getLanguage(), mccSimCountry);
				this.iso3CountryCode = locale.getISO3Country();
				this.iso3LanguageCode = locale.getISO3Language();
			} else {
				this.iso3CountryCode = getResources().getConfiguration().locale.getISO3Country();
				this.iso3LanguageCode = getResources().getConfiguration().locale.getISO3Language();
			}
		} else {
			// The saved code is used as stored, which is the code of the `Country` the user
			// picked.
			this.iso3CountryCode = Settings.getStringSetting(this, "AppAdvisorDefaultCountry", "");
			this.iso3LanguageCode = getResources().getConfiguration().locale.getISO3Language();
		}

		if (this.iso3CountryCode != null && this.iso3LanguageCode != null) {
			return true;
		} else {
			return false;
		}
	}

	private void downloadCanceled() {
		// Nothing to do when a download is canceled.

	}

	private void downloadUpdate(String updateURI) {
		// The state is set before the service starts so its status messages are accepted by
		// `processDownloadStatus`.
		UPDATE_STATE = STATE_DOWNLOADING_UPDATE;

		this.updateService.downloadUpdate(updateURI);
		this.showProgressDialog();
	}

	private void closeApplication() {
		// The service is stopped only if it was bound; `finish` leads to `onStop`, which unbinds
		// it.
		if (this.isConnected) {
			this.updateService.stopSelf();
		}
		this.finish();
	}

	/**
	 * Mandatory and optional updates use different layouts with the same two buttons. Closing or
	 * cancelling ends the app when `updateIsManditory` is true, and otherwise continues the normal
	 * start without updating.
	 */
	private void displayUpdateDialog(boolean isManditory) {
		this.dismissAllDialogs();

		int layoutId;
		// Show the update dialog; mandatory and optional updates use
		// different layouts
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		if (isManditory) {
			layoutId = R.layout.splashscreen_update_dialog;
		} else {
			layoutId = R.layout.splashscreen_optional_update_dialog;
		}
		View layout = inflater.inflate(layoutId, (ViewGroup) findViewById(R.id.layout_root));

		OnClickListener downloadClickListener = new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SplashScreenActivity.this.updateDialog.dismiss();
				SplashScreenActivity.this.downloadUpdate(SplashScreenActivity.this.updateDownloadURL);
			}
		};

		OnClickListener closeClickListener = new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (SplashScreenActivity.this.updateIsManditory) {
					SplashScreenActivity.this.updateDialog.dismiss();
					SplashScreenActivity.this.closeApplication();
				} else {
					SplashScreenActivity.this.updateDialog.dismiss();
					SplashScreenActivity.this.startApplication();
				}
			}
		};

		OnCancelListener onCancelListener = new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				if (SplashScreenActivity.this.updateIsManditory) {
					SplashScreenActivity.this.updateDialog.dismiss();
					SplashScreenActivity.this.closeApplication();
				} else {
					SplashScreenActivity.this.updateDialog.dismiss();
					SplashScreenActivity.this.startApplication();
				}
			}
		};

		((Button) layout.findViewById(R.id.update_dialog_ok_button)).setOnClickListener(downloadClickListener);
		((Button) layout.findViewById(R.id.update_dialog_close_button)).setOnClickListener(closeClickListener);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		this.updateDialog = builder.create();
		this.updateDialog.setOnCancelListener(onCancelListener);
		this.updateDialog.setTitle(getString(R.string.splashscreen_update_dialog_title));
		this.updateDialog.show();
	}

	private void showRetryInstallDialog(String title, String message, boolean retryDownload) {
		this.dismissAllDialogs();

		// `retryDownload` is stored in a field because the retry listener reads it when clicked,
		// not when built.
		if (this.installRetryDialog == null || !this.installRetryDialog.isShowing()) {

			this.retryDownload = retryDownload;

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.splashscreen_install_retry_dialog, (ViewGroup) findViewById(R.id.layout_root));

			OnClickListener retryClickListener = new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					SplashScreenActivity.this.installRetryDialog.dismiss();

					if (SplashScreenActivity.this.retryDownload) {
						// After a failed download, retrying fetches again; after an install
						// attempt, it relaunches the installer on the saved file.
						SplashScreenActivity.this.downloadUpdate(SplashScreenActivity.this.updateDownloadURL);
					} else {
						SplashScreenActivity.this.installUpdate(SplashScreenActivity.this.downloadFilename);
					}
				}
			};

			OnClickListener closeClickListener = new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (SplashScreenActivity.this.updateIsManditory) {
						SplashScreenActivity.this.installRetryDialog.dismiss();
						SplashScreenActivity.this.closeApplication();
					} else {
						SplashScreenActivity.this.installRetryDialog.dismiss();
						SplashScreenActivity.this.startApplication();
					}
				}
			};

			OnCancelListener onCancelListener = new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					if (SplashScreenActivity.this.updateIsManditory) {
						SplashScreenActivity.this.installRetryDialog.dismiss();
						SplashScreenActivity.this.closeApplication();
					} else {
						SplashScreenActivity.this.installRetryDialog.dismiss();
						SplashScreenActivity.this.startApplication();
					}
				}
			};

			((Button) layout.findViewById(R.id.install_retry_retry_button)).setOnClickListener(retryClickListener);
			((Button) layout.findViewById(R.id.install_retry_close_button)).setOnClickListener(closeClickListener);
			((TextView) layout.findViewById(R.id.install_retry_message)).setText(message);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			this.installRetryDialog = builder.create();
			this.installRetryDialog.setOnCancelListener(onCancelListener);
			this.installRetryDialog.setTitle(title);
			this.installRetryDialog.show();
		}
	}

	/**
	 * A new dialog is built for each download. The horizontal bar uses the default maximum of 100,
	 * which matches the percent from `updateBytesReceived`. Cancelling it closes the app.
	 */
	private void showProgressDialog() {
		OnCancelListener onCancelListener = new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				SplashScreenActivity.this.downloadDialog.dismiss();

				SplashScreenActivity.this.closeApplication();
			}
		};

		this.downloadDialog = new ProgressDialog(this);
		this.downloadDialog.setTitle(getString(R.string.splashscreen_download_dialog_title));
		this.downloadDialog.setMessage(getString(R.string.splashscreen_download_dialog_message_extended));
		this.downloadDialog.setIndeterminate(false);
		this.downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.downloadDialog.setCancelable(true);
		this.downloadDialog.setOnCancelListener(onCancelListener);
		this.downloadDialog.show();
	}

	/**
	 * Runs on the UI thread and hides the spinner. Cancelling finishes the activity, and a pick
	 * comes back through `setCountryDialogResult`.
	 */
	private void showCountriesDialog(final ArrayList<Country> countries) {
		
		runOnUiThread(new Runnable() {
			public void run() {
				if (SplashScreenActivity.this.isFinishing()) return;
	
				SplashScreenActivity.this.loadingSpinner.dismiss();
	
				OnCancelListener onCancelListener = new OnCancelListener() {
	
					@Override
					public void onCancel(DialogInterface arg0) {
						SplashScreenActivity.this.finish();
					}
				};
	
				SplashScreenActivity.this.countriesDialog = new CountriesDialog(SplashScreenActivity.this, onCancelListener,
						SplashScreenActivity.this.getString(R.string.adviselist_choose_default_country), countries, null);
				SplashScreenActivity.this.countriesDialog.setForSettings(true);
				SplashScreenActivity.this.countriesDialog.show();
			}
		});

	}

	@Override
	public void setCountryDialogResult(Country countryCode, boolean forSettings) {
		// A null country does nothing. Only the first pick is stored as the default; later picks
		// are used for this request only.
		if (countryCode != null) {
			// If this was the first time a country was selected then we store
			// the default in settings
			if (!this.hasDefaultCountry) {
				this.hasDefaultCountry = true;
				this.defaultCountryCode = countryCode.getCode();
				Settings.setSetting(this, "AppAdvisorHasDefaultCountry", this.hasDefaultCountry);
				Settings.setSetting(this, "AppAdvisorDefaultCountry", this.defaultCountryCode);
			}

			if (this.countriesDialog.isShowing()) {
				this.countriesDialog.dismiss();
			}
			// The spinner stays up until the advise list request answers through `mHandler`.
			this.loadingSpinner.show();
			this.getAdviseList(this.mHandler, countryCode.getCode(), this.iso3LanguageCode, Build.MODEL, false, null);
		}

	}

	/**
	 * Used for the offline case and for failed update checks; both close and cancel end the app
	 * through `closeApplication`.
	 */
	private void showUpdateErrorMessage(String title, String message) {
		OnClickListener closeClickListener = new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SplashScreenActivity.this.updateErrorDialog.dismiss();

				SplashScreenActivity.this.closeApplication();
			}
		};

		OnCancelListener onCancelListener = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				SplashScreenActivity.this.updateErrorDialog.dismiss();

				SplashScreenActivity.this.closeApplication();
			}
		};

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.splashscreen_error_dialog, (ViewGroup) findViewById(R.id.layout_root));

		((Button) layout.findViewById(R.id.error_close_button)).setOnClickListener(closeClickListener);
		((TextView) layout.findViewById(R.id.splashscreen_error_message)).setText(message);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		this.updateErrorDialog = builder.create();
		this.updateErrorDialog.setOnCancelListener(onCancelListener);
		this.updateErrorDialog.setTitle(title);
		this.updateErrorDialog.show();
	}

	/**
	 * On connect, hands `mHandler` to the service so its results arrive here, then resumes
	 * according to `UPDATE_STATE`. Idle moves to requesting and checks; requesting checks again;
	 * downloading restarts from the saved URL; installing shows the retry dialog.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			SplashScreenActivity.this.updateService = ((Upgrader.LocalBinder) service).getService();
			SplashScreenActivity.this.updateService.setHandler(SplashScreenActivity.this.mHandler);

			switch (SplashScreenActivity.this.UPDATE_STATE) {
			case STATE_IDLE:
				SplashScreenActivity.this.UPDATE_STATE = STATE_REQUESTING_UPDATE;
				SplashScreenActivity.this.updateService.checkForUpdate();
				break;
			case STATE_REQUESTING_UPDATE:
				SplashScreenActivity.this.updateService.checkForUpdate();
				break;
			case STATE_DOWNLOADING_UPDATE:
				SplashScreenActivity.this.downloadUpdate(SplashScreenActivity.this.updateDownloadURL);
				break;
			case STATE_INSTALLING_UPDATE:
				SplashScreenActivity.this.showRetryInstallDialog(getString(R.string.splashscreen_install_update_retry_title),
						getString(R.string.splashscreen_install_update_retry_message), false);
				break;

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Cleared so no later call reaches a service that is no longer bound.
			SplashScreenActivity.this.updateService = null;
		}

	};

	/**
	 * Unpacks each message's bundle with defaults for absent keys; the key names must match those
	 * the senders write.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case MSG_COUNTRYS_AND_TOPLIST:
				boolean forCountry = data.getBoolean("forCountrys", false);
				boolean downloadError = data.getBoolean("downloadError", false);
				String errmess = data.getString("errmess");
				SplashScreenActivity.this.processCountrysOrTopList(forCountry, data, downloadError, errmess);
				break;
			case MSG_DOWNLOAD_STATUS:
				String filename = data.getString("filename");
				boolean donwloadComplete = data.getBoolean("donwloadComplete", false);
				long bytesReceived = data.getLong("bytesReceived", 0);
				long totalBytes = data.getLong("totalBytes", 0);
				SplashScreenActivity.this.processDownloadStatus(donwloadComplete, filename, bytesReceived, totalBytes);
				break;
			case MSG_DOWNLOAD_ERROR:
				int errorCode = data.getInt("downloadCode", 0);
				String downloadErrorMessage = data.getString("downloadError");
				SplashScreenActivity.this.processDownloadErrorReceiver(errorCode, downloadErrorMessage);
				break;
			case MSG_UPDATE_CHECK:
				boolean isUpdate = data.getBoolean("isUpdate", false);
				// A missing flag defaults to true, so an update is treated as mandatory unless the
				// service says otherwise.
				boolean isManditoryUpdate = data.getBoolean("manitory", true);
				String downloadURL = data.getString("updateURL");
				SplashScreenActivity.this.processUpdateCheckReceiver(isUpdate, isManditoryUpdate, downloadURL);
				break;
			}
		}
	};

}

/*
 * Holds the app's constants and a few static helpers. Compile-time selectors choose which server
 * environment the content, image and update-check URLs come from. Small wrappers read and write
 * flags and strings in one private preferences file, and string keys name the intents, extras and
 * bundle entries that components pass to each other. Nothing is instantiated and no state is kept
 * here except what that file stores, so the methods can be called in any order; the preference
 * helpers need a Context only to reach the file.
 */
package com.lg.appadvisor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Settings {
    //log level: ERROR = 6, VERBOSE = 2, DEBUG = 3, INFO = 4, WARN = 5
    public static final int logLevel = 6;
    
    // static version numbers
    public static final int VERSION_MAJOR = 0;
    /**
     * Together with VERSION_MAJOR these give 0.1.2; getVersion below does not read them but asks
     * the package manager, so the two can differ.
     */
    public static final int VERSION_MINOR = 1;
    public static final int VERSION_REVISION = 2;

    /**
     * Shared by network code; the unit of the timeout is whatever the call it is passed to
     * expects.
     */
    public static final int connectionRetrys = 3;
    public static final int connectionTimeout = 5000;    
    
    // 1:TEST
    // 2:STAGING
    // 3:PRODUCTION
    // 4:PRODUCTION2

    public static final int TESTING_ENV     = 1;
    public static final int STAGING_ENV     = 2;
    public static final int PRODUCTION_ENV  = 3;
    public static final int PRODUCTION2_ENV = 4;
    
    /**
     * Both selectors are compile-time constants set to PRODUCTION2_ENV, so every getter below
     * takes its PRODUCTION2_ENV branch, and the other cases, default included, run only if these
     * values are edited.
     */
    public static final int contentEnviroment = PRODUCTION2_ENV;
    /**
     * Independent of contentEnviroment, so content and update checks can point at different
     * environments.
     */
    public static final int updateEnviroment = PRODUCTION2_ENV;
    
    public static final String defaultLanguageISO = "en";
    
    /**
     * Opens the preferences file named by settingsPreferences in private mode, writes one boolean
     * under name and commits synchronously, so the write has finished when this returns; the
     * result is commit's success flag, false if the write failed.
     */
    public static boolean setSetting(Context context, String name, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(settingsPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(name, value);
        return editor.commit();
    }
    /**
     * String variant of the method above; putString with a null value removes the key, so a later
     * getStringSetting returns its default.
     */
    public static boolean setSetting(Context context, String name, String value) {
        SharedPreferences settings = context.getSharedPreferences(settingsPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, value);
        return editor.commit();
    }

    /**
     * Returns defaultValue when name was never written; if name holds a string written by the
     * other setter, SharedPreferences throws ClassCastException instead.
     */
    public static boolean getBooleanSetting(Context context, String name, boolean defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(settingsPreferences, Context.MODE_PRIVATE);
        return settings.getBoolean(name, defaultValue);
    }
    
    /**
     * Reads from the same private file; defaultValue comes back when the key is absent.
     */
    public static String getStringSetting(Context context, String name, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(settingsPreferences, Context.MODE_PRIVATE);
        return settings.getString(name, defaultValue);
    }
    
    /**
     * The single file every helper above uses; changing this name leaves values written under the
     * old name unreachable.
     */
    public static final String settingsPreferences = "AppAdvisorPrefs";
    /**
     * Keys passed as the name argument of the helpers above.
     */
    public static final String settingsShowWelcome = "AppAdvisorShowWelcome";
    public static final String settingsHasDefaultCountry = "AppAdvisorHasDefaultCountry";
    public static final String settingsDefaultCountry = "AppAdvisorDefaultCountry";


    /**
     * Looks up the package named by packageName rather than the caller's own package, so a test
     * build still reports the app's version name. If that package is not installed,
     * NameNotFoundException is swallowed and the fallback 100.0.0 is returned.
     */
    public static String getVersion(Context context) {
        String result = "100.0.0";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            result = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // nothing to do.
        }
        return result;
    }
//==============================================================================================================
//
//                  Internet stuff regardings content and updates
//
//==============================================================================================================

    public static String getContentURL() {
        // Every branch below assigns, so this null is never returned.
        String result = null;

        // With contentEnviroment at PRODUCTION2_ENV this yields production2ContentURL; an unknown
        // value falls back to productionContentURL.
        switch (contentEnviroment) {

        case Settings.TESTING_ENV:
            result = testContentURL;
            break;

        case Settings.STAGING_ENV:
            result = stagingContentURL;
            break;

        case Settings.PRODUCTION_ENV:
            result = productionContentURL;
            break;

        case Settings.PRODUCTION2_ENV:
            result = production2ContentURL;
            break;

        default:
            result = productionContentURL;
            break;

        }

        return result;
    }
    
    public static String getImageURL() {
        String result = null;

        // There is no separate image path for PRODUCTION2_ENV, so that case and the default both
        // give productionImagePath, even while content comes from production2ContentURL.
        switch (contentEnviroment) {

        case Settings.TESTING_ENV:
            result = testImagePath;
            break;

        case Settings.STAGING_ENV:
            result = stagingImagePath;
            break;

        case Settings.PRODUCTION_ENV:
            result = productionImagePath;
            break;

        case Settings.PRODUCTION2_ENV:
            result =productionImagePath;
            break;

        default:
            result = productionImagePath;
            break;

        }

        return result;
    }
    // The package for the AppAdvisor application. NOT for the Test project !
    public static final String packageName = "com.lg.appadvisor";
    
    //Must match the manifest intent:
    public static final String intentDownloadError  = "com.lg.appadvisor.downloadError";
    public static final String intentToplistProvider = "com.lg.appadvisor.toplistProvider";
    public static final String intentUpdateCheck =  "com.lg.appadvisor.updateCheck";
    public static final String intentUpdateDownloadStatus =  "com.lg.appadvisor.updateDownloadStatus";
    
    public static final String appUpdateFilename = "AppAdvisorUpdate.apk";
    
    //var paramaters
    public static final String paramModel = "&phone=";
    /**
     * Each fragment starts with '&' and ends with '=', so a value is concatenated directly after
     * it and several fragments can be chained in one query.
     */
    public static final String paramLanguageCode = "&lang=";
    public static final String paramCountryCode = "&country=";
    public static final String paramID = "&id=";
    
    //internal interface
    public static final String intExtTopList = "toplist";
    /**
     * Extra keys shared by the senders and receivers of intents; both sides must use the same
     * constant, and renaming a value stops data passed under the old key from being found.
     */
    public static final String intExtCountries = "countries";
    public static final String intExtUpdateURL = "updateURL";
    public static final String intExtUpdateFilename = "filename";
    public static final String intExtHistoricList = "historiclist";
    public static final String intExtModel = "model";
    public static final String intExtLanguageCode = "languageCode";
    public static final String intExtCountryCode = "countryCode";
    public static final String intExtApp = "app";
    public static final String intExtHistoryID = "historyID";
    public static final String intExtIsManditoryUpdate = "manitory";
    /**
     * Same string as bundleIsUpdateAvaliable, so the two keys address one entry if both are put
     * into the same Bundle.
     */
    public static final String intExtIsUpdateAvaliable = "isUpdate";
    public static final String intExtErrorMessage = "errmess";
    public static final String intExtDownloadError = "downloadError";
    public static final String intExtDownloadDone = "donwloadComplete";
    public static final String intExtDownStatusCode = "downloadCode";
    public static final String intExtTotalBytes = "totalBytes";
    public static final String intExtBytesReceived = "bytesReceived";
    public static final String intExtforCountrys = "forCountrys";

    //download errors
    public static final int errorDownloadCanceled = 1000;
    /**
     * The two codes are distinct, so a receiver can tell a canceled download from one that ended
     * in a caught exception.
     */
    public static final int errorConnectionExceptionCaught = 1001; 
    
    //urls
    public static String getS2MUpdateUrl() {
        String result = null;

        // PRODUCTION_ENV, PRODUCTION2_ENV and unknown values all yield
        // productionUpdateCheckURL_S2M, so only testing and staging pick other endpoints.
        switch (updateEnviroment) {

            case Settings.TESTING_ENV:
                result = testUpdateCheckURL_S2M;
            break;

            case Settings.STAGING_ENV:
                result = stagingUpdateCheckURL_S2M;
            break;

            case Settings.PRODUCTION_ENV:
                result = productionUpdateCheckURL_S2M;
            break;

            case Settings.PRODUCTION2_ENV:
                result = productionUpdateCheckURL_S2M;
            break;

            default:
                result = productionUpdateCheckURL_S2M;
            break;

        }

        return result;
    }
    
    public static String getLGUpdateUrl() {
        String result = null;

        // Same mapping as the method above over the other endpoint set. In staging and testing
        // both getters return the same staging address, so only production tells them apart.
        switch (updateEnviroment) {

            case Settings.TESTING_ENV:
                result = testUpdateCheckURL_LG;
                break;

            case Settings.STAGING_ENV:
                result = stagingUpdateCheckURL_LG;
                break;

            case Settings.PRODUCTION_ENV:
                result = productionUpdateCheckURL_LG;
                break;

            case Settings.PRODUCTION2_ENV:
                result = productionUpdateCheckURL_LG;
                break;

            default:
                result = productionUpdateCheckURL_LG;
                break;

        }

        return result;
    }
    
    /**
     * Only these production update-check endpoints use https; the staging and testing ones below
     * are plain http.
     */
    public static final String productionUpdateCheckURL_S2M = "https://download.service.example/AppAdvisorServer/updateCheck";
    public static final String productionUpdateCheckURL_LG = "https://www.vendor.example/AppAdvisorServer/updateCheck";

    public static final String stagingUpdateCheckURL_S2M  = "http://download.staging.service.example/AppAdvisorServer/updateCheck";
    public static final String stagingUpdateCheckURL_LG   = "http://download.staging.service.example/AppAdvisorServer/updateCheck";

    public static final String testUpdateCheckURL_S2M = "http://download.staging.service.example/AppAdvisorServer/updateCheck";
    public static final String testUpdateCheckURL_LG = "http://download.staging.service.example/AppAdvisorServer/updateCheck";

    /**
     * Every base URL and image path ends with '/', so a script name such as adviseListScript or an
     * image file name can be appended directly.
     */
    public static final String production2ContentURL     = "http://feed2.service.example/";
    public static final String productionContentURL      = "http://feed.service.example/";
    public static final String productionImagePath       = "http://toplist.service.example/images/";

    public static final String stagingContentURL         = "http://cms.staging.service.example/appadvisor/";      ;
    public static final String stagingImagePath          = "http://images.staging.service.example/toplist/images/";

    public static final String testContentURL            = "http://www.test.service.example/~feeduser/feed/";
    public static final String testImagePath             = "http://www.test.service.example/toplist/images/";
    

    
    /**
     * Each script name ends in '?', so the query fragments declared above follow it.
     */
    public static final String adviseListScript = "toplist.php?";
    public static final String countriesScript = "countries.php?";
    public static final String historyScript = "history.php?";
    
    /**
     * Despite the name, the value is the Android package-archive MIME type, not a URI.
     */
    public static final String PKG_INSTALLER_URI = "application/vnd.android.package-archive";
    
    //bundel 
    public static final String bundleAppCount = "AppCount";
    /**
     * Keys for values put into Bundles; like the intent extras, they must match on the writing and
     * the reading side.
     */
    public static final String bundleJSessionID = "JSessionID";
    public static final String bundleHistoryItem = "HistoryItem";
    public static final String bundleIsHistoric = "isHistoric";
    public static final String bundleInfoApp = "InfoApp";
    public static final String bundleIsUpdateAvaliable = "isUpdate";
    public static final String bundleDownloadURL = "downloadURL";
    public static final String bundleUpdateState = "updateState";
    
    //call source MIS
    public static final String mislogViewApp = "viewApp";
    public static final String mislogDownloadApp ="downloadApp";
    
    //menu
    public static final int menuBrowse  = 0;
    /**
     * Consecutive from 0, so they can index an array of four menu entries.
     */
    public static final int menuHistory = 1;
    public static final int menuSetttings= 2;
    public static final int menuHelp = 3;
    
    //MIS log
    public static final String mislogIntent = "misIntent";
    public static final String mislogType="Type";

    /**
     * Compile-time constant, so code that tests it is fixed when the app is built.
     */
    public static final boolean isBannerEnabled = true;
    
}

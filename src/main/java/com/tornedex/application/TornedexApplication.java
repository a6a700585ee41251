/*
 * Application subclass that holds process-wide static state: the image manager, the user's
 * collection list, one SharedPreferences handle per setting, and the key and mode constants those
 * settings use. onCreate creates the manager and the empty list, then opens each preference file
 * under the name of its key. It then loads API_MODE and CAMERA_TYPE through TornedexPreferences,
 * which reads the static handles set just before. Until onCreate has run, every preference handle
 * is null.
 */
package com.tornedex.application;

import android.app.Application;
import android.content.SharedPreferences;

import com.tornedex.classes.Collection;
import com.tornedex.manager.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class TornedexApplication extends Application{
	
	public static final String TAG = "DalteNix-v3";
	public static final String DEFAULT_TOKEN = "catchoomcooldemo";
	
	/**
	 * Values stored under PREFS_USER_SCAN and copied into CAMERA_TYPE.
	 */
	public static final int CAMERA_TYPE_SINGLE_SHOT = 0;
	public static final int CAMERA_TYPE_FINDER = 1;
	
	/**
	 * Values stored under PREFS_USER_API and copied into API_MODE.
	 */
	public static final int API_ON = 0;
	public static final int API_OFF = 1;
	
	public static final int ACTIVE_MODE_COLLECTION = 0;
	public static final int ACTIVE_MODE_TOKEN = 1;
	
	public static ImageManager imageManager;
	
	/**
	 * Shared with OnDeviceCollection, whose indexOf lookups here depend on its token-based equals.
	 */
	public static List<Collection> mListUserCollections;
	
	//Shared preferences
	public static SharedPreferences 
		preferencesPass,
		preferencesEmail,
		preferencesKey,
		preferencesScanMode,
		preferencesToken,
		preferencesApiMode,
		preferencesTokenName,
		preferencesWarning,
		preferencesSDKVersion,
		preferencesTokenList,
		preferencesTokenListApiMode,
		preferencesTokenListScanMode,
		preferencesActiveScanMode;
	
	/**
	 * Each key also names the preference file it is stored in, except PREFS_CURRENT_COLECTION and
	 * PREFS_CURRENT_POSITION, which are stored inside the token file and the active-scan-mode
	 * file.
	 */
	public static final String 
		PREFS_USER_PASSWORD = "userPassword",
		PREFS_USER_EMAIL = "userEmail",
		PREFS_USER_KEY = "userKey",
		PREFS_USER_SCAN = "userScanMode",
		PREFS_USER_TOKEN = "userToken",
		PREFS_USER_API = "userApiMode",
		PREFS_USER_NAME_TOKEN = "userNametoken",
		PREFS_USER_WARNING = "warningMessage",
		PREFS_USER_TOKEN_LIST = "tokenList",
		PREFS_USER_TOKEN_LIST_API_MODE = "tokenListApiMode",
		PREFS_USER_TOKEN_LIST_SCAN_MODE = "tokenListScanMode",
		PREFS_ACTIVE_SCAN_MODE = "activeScan",
		PREFS_CURRENT_COLECTION = "currentCollection",
		PREFS_CURRENT_POSITION = "currentposition",
		PREFS_SDK_VERSION = "sdkVersion";
	
	/**
	 * Not assigned here; logOut and logOutDemo reset it to null.
	 */
	public static String CURRENT_TOKEN;
	
	/**
	 * API_MODE starts as API_OFF and ACTIVE_MODE as ACTIVE_MODE_TOKEN; CAMERA_TYPE is 0 until
	 * onCreate loads it. ACTIVE_MODE also serves as the default returned by getActiveScanMode.
	 */
	public static int CAMERA_TYPE, API_MODE = API_OFF, ACTIVE_MODE = ACTIVE_MODE_TOKEN;
	
	public static int MAX_IMAGE = 5;
	
	@Override
	public void onCreate() {
		super.onCreate();
		imageManager = new ImageManager();
		mListUserCollections = new ArrayList<Collection>(); 
		
		// All handles must be opened before the mode reads at the end of onCreate, since
		// TornedexPreferences dereferences these static fields directly.
		preferencesScanMode 		= this.getSharedPreferences(TornedexApplication.PREFS_USER_SCAN,MODE_PRIVATE);
		preferencesPass 			= this.getSharedPreferences(TornedexApplication.PREFS_USER_PASSWORD,MODE_PRIVATE);
		preferencesEmail 			= this.getSharedPreferences(TornedexApplication.PREFS_USER_EMAIL,MODE_PRIVATE);
		preferencesKey 				= this.getSharedPreferences(TornedexApplication.PREFS_USER_KEY,MODE_PRIVATE);
		preferencesToken 			= this.getSharedPreferences(TornedexApplication.PREFS_USER_TOKEN,MODE_PRIVATE);
		preferencesApiMode 			= this.getSharedPreferences(TornedexApplication.PREFS_USER_API,MODE_PRIVATE);
		preferencesWarning 			= this.getSharedPreferences(TornedexApplication.PREFS_USER_WARNING,MODE_PRIVATE);
		preferencesTokenName 		= this.getSharedPreferences(TornedexApplication.PREFS_USER_NAME_TOKEN,MODE_PRIVATE);
		preferencesTokenList 		= this.getSharedPreferences(TornedexApplication.PREFS_USER_TOKEN_LIST,MODE_PRIVATE);
		preferencesTokenListApiMode = this.getSharedPreferences(TornedexApplication.PREFS_USER_TOKEN_LIST_API_MODE,MODE_PRIVATE);
		preferencesTokenListScanMode= this.getSharedPreferences(TornedexApplication.PREFS_USER_TOKEN_LIST_SCAN_MODE,MODE_PRIVATE);
		preferencesActiveScanMode 	= this.getSharedPreferences(TornedexApplication.PREFS_ACTIVE_SCAN_MODE,MODE_PRIVATE);
		preferencesSDKVersion 		= this.getSharedPreferences(TornedexApplication.PREFS_SDK_VERSION,MODE_PRIVATE);
		
		//Initial SharedPreferences values
		API_MODE = 	TornedexPreferences.shareTornedexPreferences().getApiModePreferences();
		// On a fresh install no values are saved, so API_MODE becomes API_OFF and CAMERA_TYPE
		// becomes CAMERA_TYPE_SINGLE_SHOT, the defaults of the two getters.
		CAMERA_TYPE = TornedexPreferences.shareTornedexPreferences().getScanModePreferences();
	}

}

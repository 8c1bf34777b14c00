/*
 * Defines the SDK's error catalogue as enum constants, each holding an integer code and a message,
 * some of which contain %s placeholders. Codes come from a shared counter. A constant built with
 * an int sets its own code and moves the counter to the next value, and each constant after it
 * takes the counter's value and advances it. So SDK_ERROR_CODE(100) is 100,
 * SDK_ERROR_CODE_INVAILD_APPID is 101 and SDK_ERROR_SPLASH_NO_ACTIVITY is 113. toString joins the
 * code and message.
 */
package com.dorrarex.SDK;

public enum ErrorCode {
	/**
	 * SDK错误类型. error code from 100 to 199
	 */
	SDK_ERROR_CODE(100),
	/**
	 * First constant after a group base, so it takes the counter value the base left, here 101.
	 * Inserting or reordering constants shifts every later code up to the next base.
	 */
	SDK_ERROR_CODE_INVAILD_APPID("app ID not right"),
	SDK_ERROR_CODE_PLAYAD_TIME_NOT_ALLOW("playByPost ad time interval not yet exceeded."),
	SDK_ERROR_CODE_AD_ISPLAYING("is ad playing , please wait playByPost ad finished."),
	SDK_ERROR_CODE_NO_PRELOAD_ITEM(
			"current no have Preload Item,if you request only, please wait download finished."),
	SDK_ERROR_CODE_NO_STORAGE_PATH("can't get device storage path , start SDK Failed"),
	SDK_ERROR_CODE_SDK_NOT_INITIATED("SDK not Initiated"),
	SDK_ERROR_CODE_SDK_ADPLAYABLE_ERROR("isAdPlayable: "),
	SDK_ERROR_PLAY_ERROR("OnPlayerError() called with: error = [%s]"),
	SDK_ERROR_Remote("Unexpected remote exception: %s"),
	SDK_ERROR_SPLASH_NO_ENABLE("splash is closed from server"),
	SDK_ERROR_IS_SLEEP("当前用户不能播放广告"),
	PLAY_EXCEED_DEGREE("Play times overrun"),
	SDK_ERROR_SPLASH_NO_ACTIVITY("NO_SPLASH_ACTIVITY"),
	/**
	 * server API 错误. error code from 200 to 299
	 */
	API_ERROR_CODE(200),
	API_ERROR_CODE_ACTIVE("active request fail :%s"),
	API_ERROR_CODE_UPDATECONFIG("updateconfig request fail :%s"),
	API_ERROR_CODE_PRELOAD("preload request fail :%s"),
	API_ERROR_CODE_PLAYAD("playad request fail :%s"),
	API_ERROR_CODE_ACTION("action request fail :%s"),
	API_ERROR_CODE_REPORT("report request fail :%s"),
	API_ERROR_CODE_ClientSleep("SDK Client Sleep"),
	API_ERROR_WHILE_SUBMIT_EXCEPTION("Got exception while trying to submit event data: %s"),
	API_ERROR_ALTHOUGH_SUCCESS("api success but some error : %s"),
	/**
	 * network error. error code from 300 to 399
	 */
	NETWORK_ERROR_CODE(300),
	/**
	 * Uses the no-argument constructor, so its message is empty while it still takes the next
	 * code, 301.
	 */
	NETWORK_ERROR_CODE_DNS,
	NETWORK_ERROR_CODE_STATIC("the static server domain dns failed"),
	NETWORK_ERROR_CODE_API("the api server domain dns failed"),
	NETWORK_ERROR_NOT_READY("network is not ready, please check network is connection"),
	/**
	 * download error. error code from 400 to 499
	 */
	DOWNLOAD_ERROR_CODE(400),
	DOWNLOAD_ERROR_CODE_INVAILDURL("donwload url is invaild ,please check url"),
	DOWNLOAD_ERROR_CODE_CANCEL,
	DOWNLOAD_ERROR_MNKDIR_FAILED("processDownloadItem: create adDir failed"),
	DOWNLOAD_ERROR_INSTALLAPK_FAILED("install apk failed:%s"),
	DOWNLOAD_ERROR_FAIL_BY_LENGTH_NOT_EQUAL(
			"download failed [%s] to  path: [%s],totalWriteLength = [%s] is not equals to CntentLength = [%s]"),
	DOWNLOAD_ERROR_REQUEST_FAILED("request [%s] ,failed statusCode: %s ,response: %s"),
	DOWNLOAD_AD_FAILED("download ad failed,aditem: %s"),
	/**
	 * file error. error code from 500 to 599
	 */
	FILE_ERROR_CODE(500),
	FILE_ERROR_CODE_INVAILD_ZIP("zip file can't unzip ,please check zipfile"),
	FILE_ERROR_CODE_NOT_EXIST("file not  exist ,please check is downloaded"),
	FILE_ERROR_CREATE("create file Errorss[%s]"),
	FILE_ERROR_NO_PRELOADPATH_GET("defualtPreloadCacheDirectory can't get mobile storage path "),
	FILE_ERROR_PRELOAD_MAKE_DIR_EXCEPTION("create File %s error: %s"),
	FILE_ERROR_PRELOAD_MAKE_DIR_FAILED("create File %s failed"),
	/**
	 * location error. error code from 600 to 699
	 */
	LOCATION_ERROR_CODE(600),
	LOCATION_ERROR_CODE_INVAILD_CCI("Invaild cell info ,please check sim card"),
	/**
	 * aditem ad item error. error code from 700 to 799
	 */
	ADITEM_ERROR_CODE(700),
	/**
	 * actionURL error. error code from 700 to 799
	 */
	ACTION_ERROR_CODE_INVAILD_ACTIONURL("Invaild action URL ,please check dashboard setting"),
	/**
	 * SDK internal server error. code from 800 to 899
	 */
	SERVER_ERROR_CODE(800),
	/**
	 * IEC internal server error. code from 900 to 999
	 */
	IEC_ERROR_CODE(900),
	IEC_ERROR_CODE_INVAILD_IEC_ZIP("Invaild iec file,please check zip file"),
	IEC_ERROR_CODE_UNKNOWFUNCTION(
			"handleMessage: Unknow Event,please Check IEC is Right .UnKnow IEC JS Function: "),
	/**
	 * Splash error code fron 1000 to 1099
	 */
	SPLASH_ERROR_CODE(1000),
	SPLASH_ERROR_CODE_NO_RESOURCE("no splash resource"),
	/**
	 * LogReport error code from 1100 to 1199
	 */
	LOGREPORT_ERROR_CODE(1100),
	/**
	 * Empty message and code 1101, the value right after the 1100 base.
	 */
	LOGREPORT_ERROR_INVAILD_FAILED,
	LOGREPORT_ERROR_CRASH_THREAD_NULL(
			"uncaughtException ex is null or sDefaultHandler is null"),
	/**
	 * Weixin error code from 1200 to 1299
	 */
	WEIXIN_ERROR_CODE(1200),
	WEIXIN_ERROR_CODE_INVAILD(
			"Invaild WXAPI object"),
	WEIXIN_ERROR_CODE_SHARE_PARAMS_INVAILD(
			"share params is invaild"),
	/**
	 * Advertising error code from 1300 to 1399
	 */
	ADVERTISING_ERROR(1300),
	ADVERTISING_ERROR_ID_NOT_DETERMINED("Advertising ID cannot be determined yet"),
	ADVERTISING_ERROR_PLAYSERVICE_NOT_ADVAILABLE(
			"Advertising ID cannot be determined because Play Services are not available"),
	ADVERTISING_ERROR_CANNOT_GETID("Couldn't get advertising ID"),
	/**
	 * Config error code from 1400 to 1499
	 */
	CONFIG_ERROR(1400),
	CONFIG_ERROR_NO_APP_VERSION("No app version found"),
	CONFIG_NO_PHONE_NUMBER("no Phone Num %s"),
	CONFIG_NO_PACKAGE_NAME_FOUND("No app packageName found %s");
	/**
	 * Set once in a constructor. The hundred ranges in the group comments hold only while each
	 * group keeps fewer than 100 members, because the counter is never compared with the next
	 * base.
	 */
	private final int code;

	/**
	 * Takes the current counter value as the code, leaves the message empty and advances the
	 * counter by one.
	 */
	private ErrorCode () {
		this.code = ErrorCounter.counter;
		message = "";
		++ErrorCounter.counter;
	}

	/**
	 * Same numbering as the no-argument form, but keeps the given message.
	 */
	private ErrorCode (String message) {
		this.code = ErrorCounter.counter;
		this.message = message;
		++ErrorCounter.counter;
	}

	/**
	 * Group base: uses the given code and resets the shared counter to code + 1, so numbering
	 * restarts at each base whatever came before.
	 */
	private ErrorCode (int code) {
		this.code = code;
		message = "";
		ErrorCounter.counter = code;
		++ErrorCounter.counter;
	}

	private String message;

	/**
	 * The counter lives in a nested class because enum constructors may not read the enum's own
	 * non-constant static fields. This class's static field is initialised on first use, before
	 * the first constant is built.
	 */
	private static class ErrorCounter {
		private static int counter = 0;
	}

	/**
	 * Returns the raw message, placeholders included, without the code.
	 */
	public String getMessage () {
		return message;
	}

	/**
	 * Produces text like "[106]SDK not Initiated". Constants with an empty message give only the
	 * bracketed code, such as "[301]".
	 */
	@Override
	public String toString () {
		return "[" + code + "]" + message;
	}

}

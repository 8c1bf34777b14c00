/*
 * Builds JSON request bodies for ad, splash, config, activation and event-report endpoints and
 * queues them for delayed delivery. Each public request method starts from buildCommonParams, adds
 * its own fields and hands the body to send, which wraps it in an AdRequest with a callback.
 * enqueue stores that request in the EventStore and schedules an EventPostTask on a single-thread
 * scheduler after the current clientSleep delay in seconds. A clientSleep value in a response
 * updates the shared SdkConfig and moves every pending post to the new delay. setStore and
 * setIdProvider must be called before any request method, because buildCommonParams dereferences
 * both.
 */
package com.dorrarex.SDK;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApiClient {

	/**
	 * Null until the first post; created lazily by getScheduler and replaced with a fresh executor
	 * by drainPending.
	 */
	private ScheduledExecutorService scheduler;

	/**
	 * Delay in seconds last passed to enqueue; it starts at 0, and any change reschedules all
	 * pending posts.
	 */
	private int retryDelay;

	private AdvertisingIdProvider idProvider;

	/**
	 * Null unless pin certificates are configured; each EventPostTask created afterwards receives
	 * the current value.
	 */
	private SSLContext sslContext;

	private String sdkKey;

	private EventStore store;

	protected EventStore getStore() {
		return store;
	}

	public void setStore(EventStore store) {
		this.store = store;
	}
	
	/**
	 * Stores the value as the key given to each EventPostTask, then rebuilds sslContext: it is
	 * cleared when no pinned certificates exist, otherwise a TLS context is built with
	 * PinnedTrustManager as its only trust manager and default key managers and randomness. Any
	 * failure is rethrown as IllegalStateException.
	 */
	public void setBaseUrl(String key) {
		sdkKey = key;
		if (null == Dorrarex.publicKeyPinCertificates) {
			sslContext = null;
			return;
		}
		try {
			TrustManager[] manager = new TrustManager[] {
					new PinnedTrustManager(Dorrarex.publicKeyPinCertificates)
			};			
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, manager, null);
		} catch (Throwable t) {
			throw new IllegalStateException(t);
		}
	}

	public void setIdProvider(AdvertisingIdProvider provider) {
		idProvider = provider;
	}

	/**
	 * Each field prefers the value set on the shared DeviceInfo and falls back to a DeviceUtil
	 * lookup only when that value is null, so values pushed in by the host app win over detected
	 * ones.
	 */
	private JSONObject buildCommonParams() {
		Map<String, Object> params = new HashMap<String, Object>();

		String googlePlayId = null;
		// googlePlayID carries the provider's id only for the ADVERTISING_ID type; for any other
		// type it stays null.
		if (idProvider.getType() == AdvertisingIdProvider.IdType.ADVERTISING_ID) {
			googlePlayId = idProvider.getId();
		}

		Date now = new Date();
		// A new formatter per call, since SimpleDateFormat instances are not thread-safe; the
		// pattern gives year, day of month, US short month name, 24-hour time and a numeric zone
		// offset.
		SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy dd MMM HH:mm:ss Z", Locale.US);

		// 通用参数
		params.put("UDID", DeviceInfoManager.getInstance().getDeviceInfo().getUdid() != null? DeviceInfoManager.getInstance().getDeviceInfo().getUdid() : DeviceUtil.getUdid(getStore().getContext()));
		params.put("appID", DeviceInfoManager.getInstance().getDeviceInfo().getAppId() != null? DeviceInfoManager.getInstance().getDeviceInfo().getAppId() : store.getAppKey());
		params.put("appVer", DeviceInfoManager.getInstance().getDeviceInfo().getAppVersion() != null? DeviceInfoManager.getInstance().getDeviceInfo().getAppVersion() : DeviceUtil.getAppVersion(getStore().getContext()));
		params.put("appName", DeviceInfoManager.getInstance().getDeviceInfo().getAppName() != null? DeviceInfoManager.getInstance().getDeviceInfo().getAppName() : DeviceUtil.getAppName(getStore().getContext()));
		params.put("androidID", DeviceInfoManager.getInstance().getDeviceInfo().getAndroidId() != null? DeviceInfoManager.getInstance().getDeviceInfo().getAndroidId() : DeviceUtil.getAndroidId(getStore().getContext()));
		params.put("mac", DeviceInfoManager.getInstance().getDeviceInfo().getMac()!=null? DeviceInfoManager.getInstance().getDeviceInfo().getMac() : DeviceUtil.getMacAddress(getStore().getContext()));
		params.put("platform", DeviceInfoManager.getInstance().getDeviceInfo().getPlatform() != null? DeviceInfoManager.getInstance().getDeviceInfo().getPlatform() : DeviceUtil.getPlatform());
		params.put("osVer", DeviceInfoManager.getInstance().getDeviceInfo().getOsVersion() != null? DeviceInfoManager.getInstance().getDeviceInfo().getOsVersion() : DeviceUtil.getOsVersion());
		params.put("resolution", DeviceInfoManager.getInstance().getDeviceInfo().getResolution()!= null? DeviceInfoManager.getInstance().getDeviceInfo().getResolution() : DeviceUtil.getScreenResolution(getStore().getContext()));
		params.put("bundleID", DeviceInfoManager.getInstance().getDeviceInfo().getBundleId() != null? DeviceInfoManager.getInstance().getDeviceInfo().getBundleId() : DeviceUtil.getAppPackageName(getStore().getContext()));
		params.put("model", DeviceInfoManager.getInstance().getDeviceInfo().getModel() != null? DeviceInfoManager.getInstance().getDeviceInfo().getModel() : DeviceUtil.getModel());
		params.put("imei", DeviceInfoManager.getInstance().getDeviceInfo().getImei() != null? DeviceInfoManager.getInstance().getDeviceInfo().getImei() : DeviceUtil.getDeviceId(getStore().getContext()));
		params.put("imsi", DeviceInfoManager.getInstance().getDeviceInfo().getImsi() != null? DeviceInfoManager.getInstance().getDeviceInfo().getImsi() : DeviceUtil.getSimSerial(getStore().getContext()));
		params.put("operator", DeviceInfoManager.getInstance().getDeviceInfo().getOperator() != null? DeviceInfoManager.getInstance().getDeviceInfo().getOperator() : DeviceUtil.getCarrierName(getStore().getContext()));
		params.put("cellInfo", DeviceInfoManager.getInstance().getDeviceInfo().getCellInfo() != null? DeviceInfoManager.getInstance().getDeviceInfo().getCellInfo() : DeviceUtil.getCellInfo(getStore().getContext()));
		params.put("network", DeviceInfoManager.getInstance().getDeviceInfo().getNetwork() != null? DeviceInfoManager.getInstance().getDeviceInfo().getNetwork() : DeviceUtil.getNetworkType(getStore().getContext()));
		params.put("density", String.valueOf(DeviceUtil.getDensityDpi(getStore().getContext())));
		params.put("dpi", String.valueOf(DeviceUtil.getDensityDpi(getStore().getContext())));		
		params.put("googlePlayID", googlePlayId);
		params.put("sdkVer", Dorrarex.Dorrarex_SDK_VERSION_STRING);
		params.put("sdkVerCode", 199);
		// requestID and time both derive from the same now, so they describe one instant.
		params.put("requestID", SdkUtils.generateIdFor(now));
		params.put("time", mDateFormat.format(now));

		// 位置信息
		Location lastLocation = LocationTracker.getInstance().getLastLocation();
		// Without a last known location the key is left out; otherwise it becomes a brace-wrapped
		// pair such as "{31.2,121.5}".
		if (lastLocation != null) {
			params.put("location", "{" + lastLocation.getLatitude() + ","
					+ lastLocation.getLongitude() + "}");
		}

		return new JSONObject(params);
	}

	public void send(JSONObject parameters, String endPointPath, final ResponseCallback listener) {
		// The request is queued with the clientSleep delay read at call time.
		enqueue(new AdRequest(parameters, endPointPath, new ResultCallback() {
			@Override
			public void onResult(JSONObject result, Error error) {
				if (result != null) {				
					// A clientSleep in the response is saved and passed to enqueue with no
					// request, which only reschedules pending posts if the delay changed;
					// onSuccess is still called, and a non-integer value is just logged.
					if (result.has("clientSleep")) {
						try {
							SdkConfig.getInstance().setClientSleep(result.getInt("clientSleep"));
							enqueue(null, SdkConfig.getInstance().getClientSleep());							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					listener.onSuccess(result);
				} else {
					listener.onError(error);
				}
			}
		}), SdkConfig.getInstance().getClientSleep());		
	}

	/**
	 * 请求预加载开屏广告
	 */
	public void requestSplashAd(SplashItem splashItem,
			final ResponseCallback listener) {

		JSONObject params = buildCommonParams();

		try {
			// The splash item is attached only when both campaign and creative ids are positive;
			// its toString text must parse as JSON, and on failure the request goes out without
			// it.
			if (splashItem != null && splashItem.getCampaignId() > 0
					&& splashItem.getCreativeId() > 0) {
				params.put("splasherAd", new JSONObject(splashItem.toString()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		send(params, "requestSplashAD", listener);
	}

	/**
	 * 请求流媒体预加载开屏广告
	 */
	public void requestStreamingSplashAd(SplashItem splashItem,
			final ResponseCallback listener) {

		JSONObject params = buildCommonParams();

		try {
			if (splashItem != null && splashItem.getCampaignId() > 0
					&& splashItem.getCreativeId() > 0) {
				// Same guard as requestSplashAd, but the payload comes from
				// describeDownloadStatus(true) rather than toString.
				params.put("splasherAd", new JSONObject(splashItem.describeDownloadStatus(true)));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		send(params, "requestStreamingSplashAD", listener);
	}

	/**
	 * 上报广告操作
	 */
	public void reportAction(AdCreative adCreative, String playId,
			final ResponseCallback listener) {
		JSONObject params = buildCommonParams();

		try {
			// playid is sent only together with valid campaign and creative ids; otherwise only
			// the common fields are posted.
			if (adCreative != null && adCreative.getCampaignId() > 0
					&& adCreative.getCreativeId() > 0) {
				params.put("campaignID", adCreative.getCampaignId());
				params.put("creativeID", adCreative.getCreativeId());
				params.put("playid", playId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		send(params, "action", listener);
	}

	/**
	 * 上报客户端自定义操作
	 */
	public void reportStatus(
			final ArrayList<EventReportData> eventReportDataList,
			final ResponseCallback listener) {
		JSONObject params = buildCommonParams();

		try {
			JSONArray statuses = new JSONArray();

			// Iterate over a snapshot of the list.
			List<EventReportData> eventList = new CopyOnWriteArrayList<EventReportData>(
					eventReportDataList);
			for (EventReportData item : eventList) {

				// Null items and items whose text is null are skipped, and a parse failure is
				// caught per item, so one bad event does not drop the rest.
				if (item == null || item.toString() == null) {
					continue;
				}
				try {
					statuses.put(new JSONObject(item.toString()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			params.put("events", statuses);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		send(params, "reportStatus", listener);
	}

	/**
	 * 上报预加载开屏广告自定义操作
	 */
	public void reportSplashAdStatus(final ArrayList<AdEvent> adEvents,
			final ResponseCallback listener) {
		JSONObject params = buildCommonParams();

		try {
			JSONArray statuses = new JSONArray();
			// Unlike reportStatus, no item is skipped or caught separately: one event whose text
			// fails to parse ends the loop, "events" is left out, and the request is still sent.
			for (AdEvent adEvent : adEvents) {
				statuses.put(new JSONObject(adEvent.toString()));
			}

			params.put("events", statuses);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		send(params, "reportSplashADStatus", listener);
	}

	/**
	 * 请求流媒体广告
	 */
	public void requestStreamingAd(ArrayList<AdCreative> preloadvideos,
			final JSONObject options, final ResponseCallback listener) {

		JSONObject params = buildCommonParams();

		// 预加载视频
		try {
			// The preload list is copied before it is iterated, and it is sent only when it is
			// non-empty.
			if (preloadvideos != null && preloadvideos.size() > 0) {
				// Iterate over a snapshot of the list.
				List<AdCreative> preloadAdCreatives = new CopyOnWriteArrayList<AdCreative>(
						preloadvideos);
				JSONArray ads = new JSONArray();
				for (AdCreative adCreative : preloadAdCreatives) {
					ads.put(new JSONObject(adCreative.toString()));
				}

				params.put("preloadvideos", ads);
			}

			if (options != null) {
				params.put("options", options);
			}

			// supportShare here comes from isSupportIECs, while requestAd uses isWXAvailable.
			params.put("supportShare", Dorrarex.sharedInstance().isSupportIECs());
		} catch (JSONException e) {
			// Unlike the other request methods, a JSON failure here reports onError(null) and
			// sends nothing.
			listener.onError(null);
			e.printStackTrace();
			return;
		}

		send(params, "requestStreamingAd", listener);
	}

	/**
	 * 请求全量广告
	 */
	public void requestAd(ArrayList<AdCreative> preloadvideos,
			final ResponseCallback listener) {

		JSONObject params = buildCommonParams();

		// 预加载视频
		if (preloadvideos != null && preloadvideos.size() > 0) {
			// Iterate over a snapshot of the list.
			List<AdCreative> preloadAdCreatives = new CopyOnWriteArrayList<AdCreative>(
					preloadvideos);
			try {
				JSONArray ads = new JSONArray();
				for (AdCreative adCreative : preloadAdCreatives) {
					ads.put(new JSONObject(adCreative.toString()));
				}

				params.put("preloadvideos", ads);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			// Added even when no preload videos were sent; a failure is logged and the request
			// proceeds.
			params.put("supportShare", Dorrarex.sharedInstance().isWXAvailable());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		send(params, "requestAd", listener);
	}

	/**
	 * 请求配置
	 */
	public void requestConfig(final ResponseCallback listener) {

		JSONObject params = buildCommonParams();

		send(params, "requestConfig", listener);
	}

	/**
	 * 上报激活
	 */
	public void reportActive(final ResponseCallback listener) {

		JSONObject params = buildCommonParams();

		send(params, "active", listener);
	}
		
	/**
	 * Not synchronized itself; it is reached only through the synchronized enqueue.
	 */
	private ScheduledExecutorService getScheduler() {
		if (null == scheduler) {
			scheduler = Executors.newSingleThreadScheduledExecutor();
		}
		return scheduler;
	}
	
	/**
	 * shutdownNow cancels the queued posts and returns those that never started; a new executor
	 * replaces it so later posts have a live scheduler. Before the first post, an empty list is
	 * returned.
	 */
	private List<Runnable> drainPending() {
		if (null != scheduler) {
			List<Runnable> pending = scheduler.shutdownNow();
			scheduler = Executors.newSingleThreadScheduledExecutor();
			return pending;
		}
		return new ArrayList<Runnable>();
	}
	
	/**
	 * Each pending post restarts its full wait at the new delay, so time already waited is lost.
	 * For example, a post 25 s into a 30 s wait runs 10 s after the delay changes to 10. A drained
	 * task would cancel itself on the shut-down scheduler, so a fresh post takes its place.
	 */
	private void rescheduleAll() {
		for (Runnable r : drainPending()) {
			getScheduler().schedule(new EventPostTask(sdkKey, store, idProvider, sslContext), retryDelay, TimeUnit.SECONDS);
		}
	}		
	
	/**
	 * Synchronized so delay changes and scheduling never interleave. With no store the call is
	 * dropped after a warning. A changed delay first reschedules pending posts; for example, going
	 * from 0 to 30 moves them to 30 s, and then the new request is stored and also posted after 30
	 * s. A null request only updates the delay.
	 */
	private synchronized void enqueue(AdRequest request, int delay) {
		if (null == store) {
			Logger.warn("Dorrarex", "store is null.");
			return;
		}
		if (retryDelay != delay) {
			retryDelay = delay;
			rescheduleAll();
		}
		if (null != request) {
			store.enqueueRequest(request);
			getScheduler().schedule(new EventPostTask(sdkKey, store, idProvider, sslContext), retryDelay,
					TimeUnit.SECONDS);
		}
	}
	
}

/*
 * Picks an ad mediation adapter at run time and relays its lifecycle events to analytics, the game
 * engine and an optional debug overlay. The mediation name comes first from remote config, then
 * from a JSON document at the manifest's AdsUrl, and last from the manifest's MediationType entry.
 * The name is turned into a class that is loaded by reflection and cast to BaseAdapter, with this
 * manager registered as its listener. The public ad methods forward to that adapter. Its callbacks
 * update per-format counters and timers, notify a state listener, send event names to
 * AdsCallbackCenter and Analytics, and log Adjust impression tokens read from manifest metadata.
 */
package com.priletec.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priletec.analytics.Analytics;
import com.priletec.firebase.RemoteConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one object both sends ad calls to the adapter and receives every result back through the
 * listener interface. The lint suppression covers the overlay texts, which are built by string
 * concatenation.
 */
@SuppressLint("SetTextI18n")
public class AdsManager implements BaseAdapter.AdsListener {

    /**
     * The mediation name is appended to this prefix to form the adapter class name, so a name "X"
     * loads class "com.priletec.X".
     */
    private static final String PACKAGE_NAME = "com.priletec.";
    private String TAG = AdsManager.class.getSimpleName();
    /**
     * Created lazily by instance() and never reset here, so the counters and timers below build up
     * over the life of the process.
     */
    private static AdsManager instance;
    /**
     * Set by initAdsId and read by log(), so nothing is logged through log() before the first init
     * path runs.
     */
    private boolean mDebug;
    /**
     * Stays null until initMediation loads and instantiates a class. Every forwarding method
     * checks it, so ad calls made while the config is still being read are dropped, not queued.
     */
    private BaseAdapter baseAdapter;
    /**
     * The four tokens come from the manifest keys in_im, re_im, ba_im and sp_im. When a token is
     * null or empty, the matching impression callback only logs a reminder and sends no Adjust
     * event.
     */
    private String interstitialImpressionAdjustToken;
    private String rewardVideoImpressionAdjustToken;
    private String bannerImpressionAdjustToken;
    private String splashImpressionAdjustToken;
    /**
     * Written by whichever config source wins, just before initMediation appends it to
     * PACKAGE_NAME.
     */
    private String selectedMediationName = "";
    /**
     * Incremented together with requestRewardCount on each reward request, but used only to number
     * the reward log lines.
     */
    protected int requestRewardVideoTimes;
    /**
     * Counts consecutive load failures per format. It goes up after each failure and back to 0 on
     * a successful load, so 0 means the failure being handled is the first in a row.
     */
    public int currentlyRecycleRequestInterstitialTimes;
    public int currentlyRecycleRequestRewardVideoTimes;
    /**
     * True from a load failure until the next successful load. It is reported as isRecycle on the
     * following request event, so a retry can be told apart from a fresh request.
     */
    private boolean isInterstitialRecycleRequest = false;
    private boolean isRewardRecycleRequest = false;
    public int maxRecycleRequestInterstitialTimes = 3;
    public int maxRecycleRequestRewardVideoTimes = 3;
    /**
     * Inflated once by initAdsId and kept invisible until showLogView. The set*AdContent methods
     * read it without a null check, so initAdsId must have run before any adapter callback
     * arrives.
     */
    private LinearLayout debugInfoView;

    /**
     * Per-format request, load, show and fail totals shown on the overlay. None of them is ever
     * reset.
     */
    private int requestBannerCount;
    private int requestInterstitialCount;
    private int showInterstitialCount;
    private int requestRewardCount;
    private int showRewardCount;
    private int showBannerCount;
    private int interstitialLoadSuccessCount;
    private int rewardLoadSuccessCount;
    private int bannerLoadSuccessCount;
    private int failInterstitialCount;
    private int failInterstitialPlayCount;
    private int failRewardCount;
    private int failRewardPlayCount;
    private int failBannerCount;
    /**
     * Milliseconds from the latest request to its successful load, measured against the start
     * times below.
     */
    private double requestInterstitialTime;
    private double requestRewardTime;
    private double startRequestInterstitialTime;
    private double startRequestRewardTime;
    /**
     * startReadAdConfigTime is set when config reading starts and startInitAdsTime when the
     * adapter reports initAds. The LOAD_CONFIG and INIT_SUCCEED durations are each measured from
     * one of them.
     */
    private double startInitAdsTime;
    private double startReadAdConfigTime;
    /**
     * Set only by initAdsFromLocal, so it becomes true whenever the manifest fallback is used,
     * including after the HTTP request fails. It is reported as isLocalConfig.
     */
    private boolean mIsLocalConfig = false;
    private boolean mIsServerLoadedSuccess = false;

    private AdsStateChangeListener mAdsStateChangeListener;
    public void setAdsStateChangeListener(AdsStateChangeListener listener){
        mAdsStateChangeListener = listener;
    }

    /**
     * Returns the same object on every call after the first.
     */
    public static AdsManager instance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    protected void setLayaActivity(Activity activity) {

    }


    protected void initAdsFromLaya(Activity activity, boolean debug) {
        initAdsWithRemoteConfig(activity, debug);
    }


    /**
     * Uses the error log level, so the messages show under default logcat filters, but only while
     * debug mode is on.
     */
    private void log(Object o) {
        if (mDebug) {
            Log.e("Ads", o.toString());
        }
    }

    /**
     * Calls getImei(int) through reflection. Any exception, such as a missing method, a denied
     * permission or a null service, is swallowed and leaves the result as an empty string.
     */
    public static String getIMEI(Context context, int slotId) {
        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Method method = telephonyManager.getClass().getMethod("getImei", int.class);
            imei = (String) method.invoke(telephonyManager, slotId);
        } catch (Exception e) {
        }
        return imei;
    }

    /**
     * The last fallback, reading MediationType from the manifest. When it runs from getConfig it
     * is on the worker thread, so the adapter's initAds is called from there too.
     */
    public void initAdsFromLocal(Activity activity, boolean debug) {
        mIsLocalConfig = true;
        initAdsId(activity, debug);
        selectedMediationName = readValueFromManifestToString(activity, "MediationType");
        Log.e(TAG, "AndroidManifest取值：" + selectedMediationName);
        initMediation(activity, debug);
        if (debug) {
            setMediationType(selectedMediationName, activity);
        }
    }

    /**
     * The request runs on a new thread because Android forbids network I/O on the main thread. The
     * mediation setup that follows therefore also happens on that thread.
     */
    public void initAdsFromService(Activity activity, boolean debug) {
        initAdsId(activity, debug);
        String urlString = readValueFromManifestToString(activity, "AdsUrl");
        new Thread(() -> {
            getConfig(activity, urlString, debug);
        }).start();
    }


    /**
     * The fetch success flag is not looked at. Only whether the MediationType value is non-empty
     * decides between initialising at once and falling back to the HTTP path.
     */
    public void initAdsWithRemoteConfig(Activity activity, boolean debug) {
        RemoteConfig.instance().fetchAll((isSuccess) -> {
            String mediationType = RemoteConfig.instance().getString("MediationType");
            if (!TextUtils.isEmpty(mediationType)) {
                initAdsId(activity, debug);
                selectedMediationName = mediationType;
                Log.e(TAG, "RemoteConfig取值：" + selectedMediationName);
                initMediation(activity, debug);
            } else {
                initAdsFromService(activity, debug);
            }
        });
    }

    @SuppressLint("InflateParams")
    private void initAdsId(Activity activity, boolean debug) {
        mDebug = debug;
        if (debugInfoView == null) {
            debugInfoView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.debug_info_view, null);
            debugInfoView.setVisibility(View.INVISIBLE);
        }
        startReadAdConfigTime = System.currentTimeMillis();
        loadAdjustToken(activity);
        // The advertising id arrives through a callback and is forwarded only when it is
        // non-empty. An empty result is dropped without any event.
        Analytics.instance().getGAID(activity, gaid -> {
            if (!TextUtils.isEmpty(gaid)) {
                log("广告id：" + gaid);
                AdsCallbackCenter.sendGoogleId(gaid);
            }
        });


    }

    /**
     * The named class must be a BaseAdapter with an accessible no-argument constructor. If the
     * class is not found, the method returns and leaves baseAdapter as it was (null on a first
     * run), so every ad call stays a no-op.
     */
    private void initMediation(Activity activity, boolean debug) {
        if (debug) {
            setMediationType(selectedMediationName, activity);
        }
        Class<?> clazz = null;
        try {
            clazz = Class.forName(PACKAGE_NAME + selectedMediationName);
            log("=====" + clazz);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e("Ads", "ClassNotFoundException: " + e.getLocalizedMessage());
            return;
        }

        try {
            baseAdapter = (BaseAdapter) clazz.newInstance();
            // The listener is attached before initAds, so callbacks the adapter fires during its
            // own initialisation already reach this manager.
            baseAdapter.setAdsListener(this);
            baseAdapter.initAds(activity, debug);
            baseAdapter.debug = debug;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Log.e("Ads", "IllegalAccessException: " + e.getLocalizedMessage());
        } catch (InstantiationException e) {
            e.printStackTrace();
            Log.e("Ads", "InstantiationException: " + e.getLocalizedMessage());
        }
    }

    /**
     * A 200 response sets mIsServerLoadedSuccess before the body is parsed, so the flag means
     * "HTTP 200", not "config parsed". Any other status, a failed request (a missing or
     * unreachable URL) or a body that is not valid JSON falls back to the manifest config.
     */
    private void getConfig(Activity activity, String urlString, boolean debug) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "text/html;charset=UTF-8");
            conn.connect();
            // Only status 200 counts as success. Any other code goes straight to the manifest
            // config without reading the body.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                mIsServerLoadedSuccess = true;
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder jsonStr = new StringBuilder();
                String line;
                // readLine strips line breaks, which does not matter for JSON, since breaks
                // between tokens are only whitespace.
                while ((line = reader.readLine()) != null) {
                    jsonStr.append(line);
                }
                is.close();
                Log.e("Ads", "getConfig: " + jsonStr.toString());
                JSONObject jsObj = new JSONObject(jsonStr.toString());
                // getString throws JSONException when the key is missing, so a valid body without
                // MediationType also ends in the manifest fallback.
                selectedMediationName = jsObj.getString("MediationType");
                Log.e(TAG, "Http取值：" + selectedMediationName);
                initMediation(activity, debug);
            } else {
                initAdsFromLocal(activity, debug);
            }
        } catch (IOException e) {
            e.printStackTrace();
            initAdsFromLocal(activity, debug);
        } catch (JSONException e) {
            e.printStackTrace();
            initAdsFromLocal(activity, debug);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Setting the texts and attaching the view are posted to the main thread, because the view
     * may already be attached and the HTTP config path calls this from its worker thread.
     */
    private void setMediationType(String mediationType, Activity activity) {
        // The view lookups and margins are prepared on the calling thread. Only the view changes
        // are posted. The margins are raw pixel values, so they do not scale with screen density.
        TextView tvVersion = debugInfoView.findViewById(R.id.tv_version_no);
        TextView textView = debugInfoView.findViewById(R.id.tv_mediation_type);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(70, 50, 70, 0);
        new Handler(Looper.getMainLooper()).post(() -> {
            tvVersion.setText("V 0.4.0b");
            textView.setText("聚合/广告方式：" + mediationType);
            // A view that already has a parent cannot be added again, so a repeated call first
            // detaches the overlay and then re-attaches it to the given activity.
            if (debugInfoView.getParent() != null) {
                ((ViewGroup) debugInfoView.getParent()).removeView(debugInfoView);
            }
            activity.addContentView(debugInfoView, layoutParams);
        });
    }


    /**
     * A null or empty error code shows the placeholder "无". Every banner callback rewrites the
     * whole line from the current counters.
     */
    private void setBannerAdContent(String errorCode) {
        TextView textView = debugInfoView.findViewById(R.id.tv_banner_result);
        String errorResult = "无";
        if (!TextUtils.isEmpty(errorCode)) {
            errorResult = errorCode;
        }
        textView.setText("Banner " + "请求:" + requestBannerCount + "次，成功:" + bannerLoadSuccessCount + "次，展示:" + showBannerCount + "次，失败:" + failBannerCount + "次，失败原因:" + errorResult);
    }

    /**
     * The load time is shown in seconds with two decimals: 1534 ms becomes 1.534 and is shown as
     * "1.53". Because a request callback passes null, it shows the previous load's duration until
     * the new load finishes. Any error code shows 0.
     */
    private void setInterstitialAdContent(String errorCode) {
        TextView textView = debugInfoView.findViewById(R.id.tv_interstitial_result);
        String errorResult = "无";
        if (!TextUtils.isEmpty(errorCode)) {
            errorResult = errorCode;
        }
        DecimalFormat df = new DecimalFormat("0.00");
        float loadTime = (float) (requestInterstitialTime / 1000);
        String timeTip = "";
        if (TextUtils.isEmpty(errorCode)) {
            timeTip = "加载时长:" + df.format(loadTime) + "S：";
        } else {
            timeTip = "加载时长:" + 0;
        }
        textView.setText("插屏 " + "请求:" + requestInterstitialCount + "次，成功:" + interstitialLoadSuccessCount + "次，" + timeTip + "展示:" + showInterstitialCount + "次，失败:" + failInterstitialCount + "次，失败原因:" + errorResult);
    }

    /**
     * Same layout as the interstitial line, but the error form also ends with the "：" separator.
     * For example, a 2999 ms load is shown as "3.00".
     */
    private void setRewardAdContent(String errorCode) {
        TextView textView = debugInfoView.findViewById(R.id.tv_reward_result);
        String errorResult = "无";
        if (!TextUtils.isEmpty(errorCode)) {
            errorResult = errorCode;
        }

        DecimalFormat df = new DecimalFormat("0.00");
        float loadTime = (float) (requestRewardTime / 1000);

        String timeTip = "";
        if (TextUtils.isEmpty(errorCode)) {
            timeTip = "加载时长:" + df.format(loadTime) + "S：";
        } else {
            timeTip = "加载时长:" + 0 + "：";
        }

        textView.setText("激励 " + "请求:" + requestRewardCount + "次，成功:" + rewardLoadSuccessCount + "次，" + timeTip + "展示:" + showRewardCount + "次，失败:" + failRewardCount + "次，失败原因:" + errorResult);
    }

    /**
     * Posted to the main thread so it can be called from any thread. The null check covers calls
     * made before initAdsId has created the overlay.
     */
    public void hideLogView() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (debugInfoView != null && debugInfoView.getVisibility() != View.INVISIBLE) {
                debugInfoView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void showLogView() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (debugInfoView != null && debugInfoView.getVisibility() != View.VISIBLE) {
                debugInfoView.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * readValueFromManifestToString already catches its own exceptions, so a missing key here
     * gives a null token rather than reaching the catch.
     */
    private void loadAdjustToken(Activity activity) {
        try {
            interstitialImpressionAdjustToken = readValueFromManifestToString(activity, "in_im");
            rewardVideoImpressionAdjustToken = readValueFromManifestToString(activity, "re_im");
            bannerImpressionAdjustToken = readValueFromManifestToString(activity, "ba_im");
            splashImpressionAdjustToken = readValueFromManifestToString(activity, "sp_im");
        } catch (Exception e) {
            log(e.getLocalizedMessage());
        }
    }

    /**
     * Like the ad methods below, this forwards to the adapter and silently does nothing until
     * initMediation has created it. The has* checks return false in that state.
     */
    public void loadSplash(Activity activity, int waitTime) {
        if (baseAdapter != null) {
            baseAdapter.requestSplash(activity, waitTime);
        }

    }


    public void loadSplash(Activity activity, ViewGroup viewGroup, int waitTime) {
        if (baseAdapter != null) {
            baseAdapter.requestSplash(activity, viewGroup, waitTime);
        }
    }

    public void showBanner(Activity activity, boolean top) {
        if (baseAdapter != null) {
            baseAdapter.showBanner(activity, top);
        }

    }

    public void showBanner(Activity activity, ViewGroup viewGroup) {
        if (baseAdapter != null) {
            baseAdapter.showBanner(activity, viewGroup);
        }

    }

    public void hideBanner() {
        if (baseAdapter != null) {
            baseAdapter.hideBanner();
        }

    }

    protected void requestInterstitial(Activity activity) {
        if (baseAdapter != null) {
            baseAdapter.requestInterstitial(activity);
        }

    }

    public boolean hasInterstitial(Activity activity) {
        if (baseAdapter != null) {
            return baseAdapter.hasInterstitial(activity);
        }
        return false;
    }

    public void showInterstitial(Activity activity) {
        if (baseAdapter != null) {
            baseAdapter.showInterstitial(activity);
        }

    }

    protected void requestRewardVideo(Activity activity) {
        if (baseAdapter != null) {
            baseAdapter.requestRewardVideo(activity);
        }
    }

    public void showRewardVideo(Activity activity) {
        if (baseAdapter != null) {
            baseAdapter.showRewardVideo(activity);
        }
    }

    public boolean hasRewardVideo(Activity activity) {
        if (baseAdapter != null) {
            return baseAdapter.hasRewardVideo(activity);
        }
        return false;
    }

    /**
     * Returns null when the key is absent from the metadata bundle, and an empty string when the
     * lookup throws, which includes an application with no metadata at all.
     */
    private String readValueFromManifestToString(Activity activity, String key) {
        //得到PackageManager的实例
        PackageManager pm = activity.getPackageManager();
        try {
            //得到application的信息
            ApplicationInfo info = pm.getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            //取得MetaData中的数据
            Bundle bundle = info.metaData;
            //根据key得到value
            return bundle.getString(key);
        } catch (Exception e) {
            Log.e("===", "readValueFromManifest: " + e);
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Called by the adapter once it knows its mediation type. The duration is now minus
     * startReadAdConfigTime: a config read started at 1000 ms and initAds at 3500 ms gives 2500
     * ms. The type is also stored as a user property, and the init timer for onInitSucceed starts
     * here.
     */
    @Override
    public void initAds(String mediationType) {
        startInitAdsTime = System.currentTimeMillis();
        Analytics.instance().logThinkingDataEvent("INIT_ADS", null);
        AdsCallbackCenter.sendMessageToEngine("INIT_ADS");
        double useTime = System.currentTimeMillis() - startReadAdConfigTime;
        JSONObject jsonObject = new JSONObject();
        JSONObject remoteJsonObject = new JSONObject();
        try {
            jsonObject.put("isLocalConfig", mIsLocalConfig);
            jsonObject.put("state", mIsServerLoadedSuccess);
            jsonObject.put("mediationType", mediationType);
            jsonObject.put("duration", useTime);
            remoteJsonObject.put("MediationType", mediationType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Analytics.instance().logThinkingDataEvent("LOAD_CONFIG", jsonObject);
        Analytics.instance().setThinkingDataUserAdd(remoteJsonObject);
        AdsCallbackCenter.sendMessageToEngine("LOAD_CONFIG");
    }

    @Override
    public void getDeviceID(String id) {
        log("获取到的设备id" + id);
        AdsCallbackCenter.sendGoogleId(id);
    }

    /**
     * The duration is measured from startInitAdsTime, so it is only meaningful when the adapter
     * called initAds first.
     */
    @Override
    public void onInitSucceed() {
        log("广告聚合/平台初始化成功");
        double useTime = System.currentTimeMillis() - startInitAdsTime;
        JSONObject json = new JSONObject();
        try {
            json.put("duration", useTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mAdsStateChangeListener!=null){
            mAdsStateChangeListener.onAdsStateChange("INIT_SUCCEED");
        }
        Analytics.instance().logThinkingDataEvent("INIT_SUCCEED", json);
        AdsCallbackCenter.sendMessageToEngine("INIT_SUCCEED");
    }

    @Override
    public void onSplashRequest() {
        log("请求开屏广告");
        Analytics.instance().logThinkingDataEvent("SPLASH_REQUEST",null);
        AdsCallbackCenter.sendMessageToEngine("SPLASH_REQUEST");
    }

    @Override
    public void onSplashLoadedSuccess() {
        log("开屏广告加载成功");
        Analytics.instance().logThinkingDataEvent("SPLASH_LOADED",null);
        AdsCallbackCenter.sendMessageToEngine("SPLASH_LOADED");
    }

    /**
     * The splash Adjust impression is sent when the ad is shown, not when it loads.
     */
    @Override
    public void onSplashShowSuccess() {
        log("开屏广告展示成功");
        if (TextUtils.isEmpty(splashImpressionAdjustToken)) {
            log("请在清单文件中配置Splash广告的展示Adjsut token,key=sp_im");
        } else {
            Analytics.instance().logAdjustEvent(splashImpressionAdjustToken);
        }

        Analytics.instance().logThinkingDataEvent("SPLASH_IMPRESSION",null);
        AdsCallbackCenter.sendMessageToEngine("SPLASH_IMPRESSION");

    }

    @Override
    public void onSplashLoadedFailed(String errorCode) {
        log("开屏加载失败" + errorCode);

        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Analytics.instance().logThinkingDataEvent("SPLASH_FAILED", json);
        AdsCallbackCenter.sendMessageToEngine("SPLASH_FAILED");
    }

    @Override
    public void onSplashClick() {
        log("点击开屏广告");
        Analytics.instance().logThinkingDataEvent("SPLASH_CLICK",null);
        AdsCallbackCenter.sendMessageToEngine("SPLASH_CLICK");

    }

    /**
     * A banner request only updates the counter and the overlay. No engine message or analytics
     * event is sent for it.
     */
    @Override
    public void onBannerRequest() {
        requestBannerCount++;
        setBannerAdContent(null);
        log("请求banner广告");

    }

    /**
     * The state listener receives BANNER_SHOW when the banner loads, while the engine and
     * analytics receive BANNER_LOADED.
     */
    @Override
    public void onBannerLoadedSuccess() {
        if (mAdsStateChangeListener!=null){
            mAdsStateChangeListener.onAdsStateChange("BANNER_SHOW");
        }
        bannerLoadSuccessCount++;
        setBannerAdContent(null);
        log("请求加载成功");
        AdsCallbackCenter.sendMessageToEngine("BANNER_LOADED");
        Analytics.instance().logThinkingDataEvent("BANNER_LOADED",null);
    }

    @Override
    public void onBannerLoadedFailed(String errorCode) {
        if (mAdsStateChangeListener!=null){
            mAdsStateChangeListener.onAdsStateChange("BANNER_FAILED");
        }
        failBannerCount++;
        setBannerAdContent(errorCode);
        log("banner加载失败");

        AdsCallbackCenter.sendMessageToEngine("BANNER_FAILED");
        Analytics.instance().logThinkingDataEvent("BANNER_FAILED",null);
    }

    @Override
    public void onBannerClick() {
        log("banner点击");
        AdsCallbackCenter.sendMessageToEngine("BANNER_CLICK");
        Analytics.instance().logThinkingDataEvent("BANNER_CLICK",null);
    }

    /**
     * The banner Adjust impression is sent on each show, and showBannerCount counts those shows.
     */
    @Override
    public void onBannerShowSuccess() {
        showBannerCount++;
        setBannerAdContent(null);
        log("banner展示成功");
        if (TextUtils.isEmpty(bannerImpressionAdjustToken)) {
            log("请在清单文件中配置banner广告的展示Adjsut token,key=ba_im");
        } else {
            Analytics.instance().logAdjustEvent(bannerImpressionAdjustToken);
        }
        AdsCallbackCenter.sendMessageToEngine("BANNER_IM");
        Analytics.instance().logThinkingDataEvent("BANNER_IM",null);
    }

    /**
     * times is the running total of interstitial requests. isRecycle is true when the previous
     * load attempt failed.
     */
    @Override
    public void onInterstitialRequest() {
        if (mAdsStateChangeListener!=null){
            mAdsStateChangeListener.onAdsStateChange("INTERSTITIAL_REQUEST");
        }
        requestInterstitialCount++;
        startRequestInterstitialTime = System.currentTimeMillis();
        setInterstitialAdContent(null);
        log("第" + requestInterstitialCount + "请求插屏广告");
        JSONObject json = new JSONObject();
        try {
            json.put("times", requestInterstitialCount);
            json.put("isRecycle", this.isInterstitialRecycleRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_REQUEST");
        Analytics.instance().logThinkingDataEvent("INTERSTITIAL_REQUEST",json);
    }

    /**
     * The retry counter goes up only at the end, so the first failure logs as the first one and
     * the second logs retry 1. The event's times field is the running failure total, not the retry
     * count.
     */
    @Override
    public void onInterstitialLoadedFailed(String errorCode) {
        if (mAdsStateChangeListener!=null){
            mAdsStateChangeListener.onAdsStateChange("INTERSTITIAL_FAILED");
        }
        this.isInterstitialRecycleRequest = true;
        this.failInterstitialCount++;
        if (currentlyRecycleRequestInterstitialTimes == 0) {
            log("首次请求插屏广告失败" + errorCode);
        } else {
            log("第" + currentlyRecycleRequestInterstitialTimes + "循环请求插屏广告失败" + errorCode);
        }

        JSONObject json = new JSONObject();
        try {
            json.put("times", this.failInterstitialCount);
            json.put("errorCode", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_FAILED");
        Analytics.instance().logThinkingDataEvent("INTERSTITIAL_FAILED",json);
        setInterstitialAdContent(errorCode);
        currentlyRecycleRequestInterstitialTimes += 1;
    }

    /**
     * Resets the retry state before logging. The duration sent is now minus the time of the latest
     * request: a request at 10 000 ms and a load at 12 400 ms gives 2400 ms.
     */
    @Override
    public void onInterstitialLoaded() {
        if (mAdsStateChangeListener!=null){
            mAdsStateChangeListener.onAdsStateChange("INTERSTITIAL_LOADED");
        }

        this.isInterstitialRecycleRequest = false;
        requestInterstitialTime = System.currentTimeMillis() - startRequestInterstitialTime;
        this.interstitialLoadSuccessCount++;
        setInterstitialAdContent(null);
        currentlyRecycleRequestInterstitialTimes = 0;
        log("第" + requestInterstitialCount + "插屏广告加载成功");
        JSONObject json = new JSONObject();
        try {
            json.put("times", requestInterstitialCount);
            json.put("duration", requestInterstitialTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_LOADED");
        Analytics.instance().logThinkingDataEvent("INTERSTITIAL_LOADED",json);

    }

    @Override
    public void onInterstitialTrigger() {
        log("第" + requestInterstitialCount + "插屏广告触发");

        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_SHOW");
        Analytics.instance().logThinkingDataEvent("INTERSTITIAL_SHOW",null);
    }

    @Override
    public void onInterstitialOpen() {
        if (mAdsStateChangeListener!=null){
            mAdsStateChangeListener.onAdsStateChange("INTERSTITIAL_OPEN");
        }
        showInterstitialCount++;
        setInterstitialAdContent(null);
        log("第" + requestInterstitialCount + "插屏广告打开");
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_OPEN");
        Analytics.instance().logThinkingDataEvent("INTERSTITIAL_OPEN",null);
    }

    @Override
    public void onInterstitialClick() {
        log("第" + requestInterstitialCount + "插屏广告点击");
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_CLICK");
        Analytics.instance().logThinkingDataEvent("INTERSTITIAL_CLICK",null);
    }

    /**
     * The interstitial Adjust impression is sent when the ad closes, not when it opens, so a show
     * that never closes sends none.
     */
    @Override
    public void onInterstitialClose() {
        if (mAdsStateChangeListener!=null){
            mAdsStateChangeListener.onAdsStateChange("INTERSTITIAL_CLOSE");
        }

        if (TextUtils.isEmpty(interstitialImpressionAdjustToken)) {
            log("请在清单文件中配置插屏广告的展示Adjsut token,key=in_im");
        } else {
            Analytics.instance().logAdjustEvent(interstitialImpressionAdjustToken);
        }
        log("第" + requestInterstitialCount + "插屏广告关闭");
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_CLOSE");
        Analytics.instance().logThinkingDataEvent("INTERSTITIAL_CLOSE",null);
    }

    /**
     * Has its own counter, kept apart from load failures and not shown on the overlay.
     */
    @Override
    public void onInterstitialPlayFailed(String errorCode) {
        failInterstitialPlayCount++;
        log("第" + requestInterstitialCount + "插屏广告播放错误" + errorCode);

        JSONObject json = new JSONObject();
        try {
            json.put("times", failInterstitialPlayCount);
            json.put("errorCode", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_PLAY_ERROR");
        Analytics.instance().logThinkingDataEvent("INTERSTITIAL_PLAY_ERROR",json);
    }

    /**
     * times is the running request total, and isRecycle reports whether the last reward load
     * failed.
     */
    @Override
    public void onRewardVideoRequest() {
        if (mAdsStateChangeListener!=null){
            mAdsStateChangeListener.onAdsStateChange("REWARD_REQUEST");
        }
        requestRewardVideoTimes++;
        log("第" + requestRewardVideoTimes + "请求激励广告");
        requestRewardCount++;
        startRequestRewardTime = System.currentTimeMillis();
        setRewardAdContent(null);
        JSONObject json = new JSONObject();
        try {
            json.put("times", requestRewardCount);
            json.put("isRecycle", isRewardRecycleRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("REWARD_REQUEST");
        Analytics.instance().logThinkingDataEvent("REWARD_REQUEST",json);
    }

    /**
     * The overlay is updated before the retry counter goes up. The retry counter does not appear
     * on the overlay, so this order changes nothing shown.
     */
    @Override
    public void onRewardVideoLoadedFailed(String errorCode) {
        if (mAdsStateChangeListener!=null){
            mAdsStateChangeListener.onAdsStateChange("REWARD_FAILED");
        }
        this.isRewardRecycleRequest = true;
        failRewardCount++;
        setRewardAdContent(errorCode);
        if (currentlyRecycleRequestRewardVideoTimes == 0) {
            log("首次请求激励广告失败" + errorCode);
        } else {
            log("第" + currentlyRecycleRequestRewardVideoTimes + "次循环请求激励广告失败" + errorCode);

        }

        JSONObject json = new JSONObject();
        try {
            json.put("times", failRewardCount);
            json.put("errorCode", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("REWARD_FAILED");
        Analytics.instance().logThinkingDataEvent("REWARD_FAILED",json);
        currentlyRecycleRequestRewardVideoTimes += 1;
    }

    /**
     * Unlike the interstitial event, times here is the number of successful loads, not requests.
     * The load time is sent under loadTime rather than duration.
     */
    @Override
    public void onRewardVideoLoaded() {
        if (mAdsStateChangeListener!=null){
            mAdsStateChangeListener.onAdsStateChange("REWARD_LOADED");
        }
        this.isRewardRecycleRequest = false;
        this.rewardLoadSuccessCount++;
        this.currentlyRecycleRequestRewardVideoTimes = 0;
        log("第" + requestRewardVideoTimes + "激励广告加载成功");
        requestRewardTime = System.currentTimeMillis() - startRequestRewardTime;
        setRewardAdContent(null);

        JSONObject json = new JSONObject();
        try {
            json.put("times", this.rewardLoadSuccessCount);
            json.put("loadTime", requestRewardTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("REWARD_LOADED");
        Analytics.instance().logThinkingDataEvent("REWARD_LOADED",json);
    }

    @Override
    public void onRewardVideoTrigger() {
        log("第" + requestRewardVideoTimes + "激励广告触发");

        AdsCallbackCenter.sendMessageToEngine("REWARD_SHOW");
        Analytics.instance().logThinkingDataEvent("REWARD_SHOW",null);
    }

    @Override
    public void onRewardVideoOpen() {
        if (mAdsStateChangeListener!=null){
            mAdsStateChangeListener.onAdsStateChange("REWARD_OPEN");
        }
        showRewardCount++;
        setRewardAdContent(null);
        log("第" + requestRewardVideoTimes + "激励广告打开");
        AdsCallbackCenter.sendMessageToEngine("REWARD_OPEN");
        Analytics.instance().logThinkingDataEvent("REWARD_OPEN",null);
    }

    /**
     * Only logged. No engine message, analytics event or counter is recorded for it.
     */
    @Override
    public void onRewardVideoPlayBackError(String errorCode) {
        log("第" + requestRewardVideoTimes + "激励广告回放错误" + errorCode);
    }

    @Override
    public void onRewardVideoClick() {
        log("第" + requestRewardVideoTimes + "激励广告点击");
        AdsCallbackCenter.sendMessageToEngine("REWARD_CLICK");
        Analytics.instance().logThinkingDataEvent("REWARD_CLICK",null);
    }

    /**
     * An early close is reported as REWARD_CLOSE, so a completed video and an interrupted one send
     * different final events.
     */
    @Override
    public void onRewardVideoInterrupt() {
        if (mAdsStateChangeListener!=null){
            mAdsStateChangeListener.onAdsStateChange("REWARD_CLOSE");
        }
        log("第" + requestRewardVideoTimes + "激励广告中途关闭");
        AdsCallbackCenter.sendMessageToEngine("REWARD_CLOSE");
        Analytics.instance().logThinkingDataEvent("REWARD_CLOSE",null);
    }

    /**
     * The reward Adjust impression is sent only when the video completes, not when it opens.
     */
    @Override
    public void onRewardVideoComplete() {
        if (mAdsStateChangeListener!=null){
            mAdsStateChangeListener.onAdsStateChange("REWARD_COMPLETE");
        }
        log("第" + requestRewardVideoTimes + "激励完成");
        if (TextUtils.isEmpty(rewardVideoImpressionAdjustToken)) {
            log("请在清单文件中配置激励广告的展示Adjsut token, key=re_im");
        } else {
            Analytics.instance().logAdjustEvent(rewardVideoImpressionAdjustToken);
        }
        AdsCallbackCenter.sendMessageToEngine("REWARD_COMPLETE");
        Analytics.instance().logThinkingDataEvent("REWARD_COMPLETE",null);
    }

    @Override
    public void onRewardVideoPlayFailed(String errorCode) {
        failRewardPlayCount++;
        log("第" + requestRewardVideoTimes + "播放错误");

        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", errorCode);
            json.put("times", failRewardPlayCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("REWARD_PLAY_ERROR");
        Analytics.instance().logThinkingDataEvent("REWARD_PLAY_ERROR",json);
    }

    @Override
    public void onGDPRAuthorization(boolean isAccept,Activity activity) {

    }

    /**
     * With no adapter, the consent choice is neither passed on nor recorded in analytics.
     */
    public void agreeGDPR(boolean accept) {
        if (baseAdapter != null) {
            baseAdapter.agreeGDPR(accept);
            if (accept){
                log("授权GDPR： "+accept);
                Analytics.instance().logThinkingDataEvent("ACCEPTS_GDPR",null);
            }else {
                log("拒绝授权GDPR： "+accept);
                Analytics.instance().logThinkingDataEvent("REFAUSE_GDPR",null);
            }
        }
    }

    /**
     * Like agreeGDPR, it does nothing at all, analytics included, until an adapter exists.
     */
    public void agreeCOPPA(boolean accept) {
        if (baseAdapter != null) {
            baseAdapter.agreeCOPPA(accept);

            if (accept){
                log("授权COPPA： "+accept);
                Analytics.instance().logThinkingDataEvent("ACCEPTS_COPPA",null);
            }else {
                log("拒绝授权COPPA： "+accept);
                Analytics.instance().logThinkingDataEvent("REFAUSE_COPPA",null);
            }
        }
    }


    /**
     * Receives plain state strings such as INIT_SUCCEED or REWARD_COMPLETE. The callbacks call it
     * synchronously before sending their analytics events.
     */
    protected interface AdsStateChangeListener {
        void onAdsStateChange(String state);
    }

}

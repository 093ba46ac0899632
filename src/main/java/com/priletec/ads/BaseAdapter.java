/*
 * Declares every call an ad network must take and every event it must answer with. setAdsListener
 * has to come before initAds or any ad call, because implementations call adsListener directly.
 * Results come back through AdsListener rather than as return values; the exceptions are
 * hasInterstitial and hasRewardVideo, which say whether a loaded ad is waiting.
 */
package com.priletec.ads;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * One ad network or mediation. AdsManager creates the subclass named by the mediation type,
 * sets itself as the listener, and routes every ad call here; the subclass reports each result
 * through the listener.
 */
public abstract class BaseAdapter {

    public boolean debug;
    protected AdsListener adsListener;

    public void setAdsListener(AdsListener listener) {
        adsListener = listener;
    }

    public abstract void initAds(Activity activity, boolean debug);

    /**
     * The overload without a ViewGroup leaves the choice of container to the adapter; StubAdapter
     * uses the activity's content view.
     */
    public abstract void requestSplash(Activity activity, int waitTime);

    public abstract void requestSplash(Activity activity, ViewGroup viewGroup, int waitTime);

    /**
     * top picks the top or bottom edge of the activity; the ViewGroup overload lets the caller
     * give the container instead.
     */
    public abstract void showBanner(Activity activity, boolean top);

    public abstract void showBanner(Activity activity, ViewGroup viewGroup);

    public abstract void hideBanner();

    public abstract void requestInterstitial(Activity activity);

    public abstract boolean hasInterstitial(Activity activity);

    public abstract void showInterstitial(Activity activity);

    public abstract void requestRewardVideo(Activity activity);

    public abstract void showRewardVideo(Activity activity);

    public abstract boolean hasRewardVideo(Activity activity);

    public abstract void agreeGDPR(boolean accept);

    public abstract void agreeCOPPA(boolean accept);

    /**
     * Each ad kind goes request, then loaded or loaded-failed, then on show trigger, open, and
     * close or complete. A failure carries its reason as a string, which ends up on the overlay
     * and in the analytics failure event.
     */
    public interface AdsListener {
        /**
         * StubAdapter calls initAds, getDeviceID and onInitSucceed in that order during its init.
         */
        void initAds(String mediationType);

        void getDeviceID(String id);

        void onInitSucceed();

        void onSplashRequest();

        void onSplashLoadedSuccess();

        void onSplashShowSuccess();

        void onSplashLoadedFailed(String errorCode);

        void onSplashClick();

        void onBannerRequest();

        void onBannerLoadedSuccess();

        void onBannerLoadedFailed(String errorCode);

        void onBannerClick();

        void onBannerShowSuccess();

        void onInterstitialRequest();

        void onInterstitialLoadedFailed(String errorCode);

        void onInterstitialLoaded();

        void onInterstitialTrigger();

        void onInterstitialOpen();

        void onInterstitialClick();

        void onInterstitialClose();

        void onInterstitialPlayFailed(String errorCode);

        void onRewardVideoRequest();

        void onRewardVideoLoadedFailed(String errorCode);

        void onRewardVideoLoaded();

        void onRewardVideoTrigger();

        void onRewardVideoOpen();

        void onRewardVideoPlayBackError(String errorCode);

        void onRewardVideoClick();

        void onRewardVideoInterrupt();

        void onRewardVideoComplete();

        void onRewardVideoPlayFailed(String errorCode);

        void onGDPRAuthorization(boolean isAccept, Activity activity);
    }
}

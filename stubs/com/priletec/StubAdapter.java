// Stand-in for an ad network (ad services are not rebuilt here), chosen with meta-data
// MediationType = StubAdapter. It answers through the listener as a network would; its banner and
// splash are plain placeholder views.
package com.priletec;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.priletec.ads.BaseAdapter;

public class StubAdapter extends BaseAdapter {

    private boolean interstitialLoaded;
    private boolean rewardVideoLoaded;
    private View banner;

    @Override
    public void initAds(Activity activity, boolean debug) {
        adsListener.initAds("StubAdapter");
        adsListener.getDeviceID(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId());
        adsListener.onInitSucceed();
    }

    @Override
    public void requestSplash(Activity activity, int waitTime) {
        requestSplash(activity, activity.findViewById(android.R.id.content), waitTime);
    }

    @Override
    public void requestSplash(Activity activity, ViewGroup viewGroup, int waitTime) {
        adsListener.onSplashRequest();
        adsListener.onSplashLoadedSuccess();
        viewGroup.addView(placeholder(activity, "Splash", Color.rgb(46, 125, 50)));
        adsListener.onSplashShowSuccess();
    }

    @Override
    public void showBanner(Activity activity, boolean top) {
        showBanner(activity, activity.findViewById(android.R.id.content), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, top ? Gravity.TOP : Gravity.BOTTOM));
    }

    @Override
    public void showBanner(Activity activity, ViewGroup viewGroup) {
        showBanner(activity, viewGroup, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void showBanner(Activity activity, ViewGroup viewGroup, ViewGroup.LayoutParams params) {
        hideBanner();
        adsListener.onBannerRequest();
        banner = placeholder(activity, "Banner", Color.rgb(21, 101, 192));
        adsListener.onBannerLoadedSuccess();
        viewGroup.addView(banner, params);
        adsListener.onBannerShowSuccess();
    }

    @Override
    public void hideBanner() {
        if (banner != null && banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
    }

    @Override
    public void requestInterstitial(Activity activity) {
        adsListener.onInterstitialRequest();
        // The ad counts as loaded before this method returns, so hasInterstitial is true right
        // after requestInterstitial. Ad network SDKs load over the network and call back later.
        interstitialLoaded = true;
        adsListener.onInterstitialLoaded();
    }

    @Override
    public boolean hasInterstitial(Activity activity) {
        return interstitialLoaded;
    }

    @Override
    public void showInterstitial(Activity activity) {
        if (!interstitialLoaded) {
            adsListener.onInterstitialPlayFailed("no interstitial loaded");
            return;
        }
        interstitialLoaded = false;
        // Trigger, open and close fire together with no user action; a network's close comes only
        // when the user dismisses the ad, and likewise complete for reward videos.
        adsListener.onInterstitialTrigger();
        adsListener.onInterstitialOpen();
        adsListener.onInterstitialClose();
    }

    @Override
    public void requestRewardVideo(Activity activity) {
        adsListener.onRewardVideoRequest();
        rewardVideoLoaded = true;
        adsListener.onRewardVideoLoaded();
    }

    @Override
    public void showRewardVideo(Activity activity) {
        if (!rewardVideoLoaded) {
            adsListener.onRewardVideoPlayFailed("no reward video loaded");
            return;
        }
        rewardVideoLoaded = false;
        adsListener.onRewardVideoTrigger();
        adsListener.onRewardVideoOpen();
        adsListener.onRewardVideoComplete();
    }

    @Override
    public boolean hasRewardVideo(Activity activity) {
        return rewardVideoLoaded;
    }

    @Override
    public void agreeGDPR(boolean accept) {
        Log.i("StubAdapter", "GDPR consent: " + accept);
    }

    @Override
    public void agreeCOPPA(boolean accept) {
        Log.i("StubAdapter", "COPPA consent: " + accept);
    }

    private static TextView placeholder(Activity activity, String text, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}

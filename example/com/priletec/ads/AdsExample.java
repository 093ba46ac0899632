/*
 * Runs a whole ad session against StubAdapter and prints what the SDK logs and what the debug
 * overlay ends up showing. The meta-data and Adjust must be in place before initAdsFromLocal,
 * because init reads the mediation type and the impression tokens from that meta-data. Every later
 * ad call goes to the adapter that init created. The overlay's TextViews are read last, after the
 * main looper has run the updates posted to it.
 */
package com.priletec.ads;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's part: its manifest meta-data, Adjust's start, then the ad calls a game makes. Run
 * under Robolectric as the Android host; everything the SDK logs goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = new Bundle();
        // The MediationType value selects the adapter class. The *_im keys are the Adjust event
        // tokens sent on interstitial, reward, banner and splash impressions.
        metaData.putString("MediationType", "StubAdapter");
        metaData.putString("in_im", "intr01");
        metaData.putString("re_im", "rewd01");
        metaData.putString("ba_im", "bann01");
        metaData.putString("sp_im", "spls01");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        AdjustConfig config = new AdjustConfig(activity, "game12token0", AdjustConfig.ENVIRONMENT_SANDBOX);
        config.setLogLevel(LogLevel.DEBUG);
        Adjust.onCreate(config);

        AdsManager ads = AdsManager.instance();
        // With StubAdapter this init finishes before it returns, so the adapter exists for every
        // call below.
        ads.initAdsFromLocal(activity, true);
        ads.showLogView();
        ads.loadSplash(activity, 3000);
        ads.showBanner(activity, false);
        ads.requestInterstitial(activity);
        System.out.println("hasInterstitial: " + ads.hasInterstitial(activity));
        ads.showInterstitial(activity);
        ads.requestRewardVideo(activity);
        System.out.println("hasRewardVideo: " + ads.hasRewardVideo(activity));
        ads.showRewardVideo(activity);
        // A second show with nothing loaded makes the adapter report a play failure instead of an
        // ad.
        ads.showInterstitial(activity);
        ads.agreeGDPR(true);
        ads.agreeCOPPA(false);
        ads.hideBanner();
        // Gives work handed back from other threads time to arrive, then runs everything posted to
        // the main looper, including the overlay's text updates.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[]{R.id.tv_version_no, R.id.tv_mediation_type, R.id.tv_banner_result,
                R.id.tv_interstitial_result, R.id.tv_reward_result}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
    }
}

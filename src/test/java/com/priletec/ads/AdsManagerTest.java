/*
 * Drives AdsManager, with StubAdapter as the network, through every way of choosing a mediation
 * and every ad call. Outcomes are read from the logs the stubs write (engine scripts under
 * ConchJNI, events under ThinkingData) and from the debug overlay's TextViews. setUp clears the
 * AdsManager, Adjust and remote-config singletons so tests don't share state. await pumps the main
 * looper until work from other threads arrives.
 */
package com.priletec.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    private Activity activity;
    private AdsManager ads;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Static fields outlive a test in the same sandbox, so both singletons are cleared.
        // Otherwise a test would inherit the previous test's adapter, counters and Adjust session.
        java.lang.reflect.Field instance = AdsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        java.lang.reflect.Field adjust = Adjust.class.getDeclaredField("defaultInstance");
        adjust.setAccessible(true);
        adjust.set(null, null);
        // Clearing the defaults keeps the MediationType set by remoteConfigPicksAdapterThroughLaya
        // from reaching emptyRemoteConfigGoesOnToHttp.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.emptyMap());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ads = AdsManager.instance();
    }

    @After
    public void tearDown() {
        // Only the last server started is stopped here, so a test that starts two stops the first
        // one itself.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Takes key, value pairs and replaces the whole bundle, so keys from an earlier call are gone.
     * An odd count throws ArrayIndexOutOfBoundsException at the missing value.
     */
    private void metaData(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = bundle;
    }

    /** Serves the ads config with this status and body at 127.0.0.1, and names it as AdsUrl. */
    private String serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ads", exchange -> {
            exchange.sendResponseHeaders(status, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ads";
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<String> engine() {
        return logs("ConchJNI");
    }

    private static String js(String message) {
        return "window.onAdsCallback('" + message + "')";
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    private static void await(Supplier<Boolean> condition) throws InterruptedException {
        // At most 100 rounds of a 50 ms sleep (about 5 seconds), each followed by running what was
        // posted to the main looper. The assertion then fails if the condition never held.
        for (int i = 0; i < 100 && !condition.get(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.get());
    }

    /**
     * Every test that reads the overlay first inits with debug true and idles the main looper, so
     * the posted text updates have landed.
     */
    private String overlay(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void initFromManifestCreatesAdapterAndReportsInit() {
        metaData("MediationType", "StubAdapter");
        ads.initAdsFromLocal(activity, false);
        assertTrue(engine().containsAll(List.of(js("INIT_ADS"), js("LOAD_CONFIG"), js("INIT_SUCCEED"))));
        List<String> events = logs("ThinkingData");
        assertEquals("track INIT_ADS null", events.get(0));
        // duration varies with timing, so only the prefix is compared. isLocalConfig true with
        // state false marks the manifest path, against false and true when the HTTP config was
        // used.
        assertTrue(events.get(1).startsWith("track LOAD_CONFIG {\"isLocalConfig\":true,\"state\":false,"
                + "\"mediationType\":\"StubAdapter\",\"duration\":"));
        assertEquals("userAdd {\"MediationType\":\"StubAdapter\"}", events.get(2));
        assertTrue(events.get(3).startsWith("track INIT_SUCCEED {\"duration\":"));
    }

    @Test
    public void mediationWithoutClassLeavesAdCallsNoOps() {
        metaData("MediationType", "NoSuchNetwork");
        // No class matches this name, so no adapter is made and every later call returns without
        // effect.
        ads.initAdsFromLocal(activity, false);
        ads.requestInterstitial(activity);
        ads.requestRewardVideo(activity);
        ads.showBanner(activity, true);
        ads.loadSplash(activity, 3000);
        ads.agreeGDPR(true);
        assertFalse(ads.hasInterstitial(activity));
        assertFalse(ads.hasRewardVideo(activity));
        // Not even INIT_ADS is sent, so that event comes from the adapter's initAds callback
        // rather than from AdsManager's own init.
        assertTrue(engine().isEmpty());
        assertTrue(logs("ThinkingData").isEmpty());
    }

    @Test
    public void httpConfigPicksAdapterFromItsJson() throws Exception {
        metaData("AdsUrl", serve(200, "{\"MediationType\": \"StubAdapter\"}"));
        ads.initAdsFromService(activity, false);
        // The config arrives from another thread, so the result has to be awaited.
        await(() -> engine().contains(js("INIT_SUCCEED")));
        assertTrue(logs("ThinkingData").get(1).startsWith("track LOAD_CONFIG {\"isLocalConfig\":false,\"state\":true,"
                + "\"mediationType\":\"StubAdapter\","));
    }

    @Test
    public void httpErrorMissingUrlOrBadJsonFallsBackToManifest() throws Exception {
        // Three fallbacks in turn: a 404 response, no AdsUrl at all, and a body that is not JSON.
        // Each still ends with the manifest's StubAdapter.
        metaData("AdsUrl", serve(404, "missing"), "MediationType", "StubAdapter");
        ads.initAdsFromService(activity, false);
        await(() -> engine().contains(js("INIT_SUCCEED")));
        assertTrue(logs("ThinkingData").get(1).startsWith("track LOAD_CONFIG {\"isLocalConfig\":true,\"state\":false,"));
        metaData("MediationType", "StubAdapter");
        ads.initAdsFromService(activity, false);
        // Engine logs accumulate within a test, so each round waits for one more INIT_SUCCEED: 2
        // after the second init, 3 after the third.
        await(() -> Collections.frequency(engine(), js("INIT_SUCCEED")) == 2);
        // serve overwrites the server field, so the first server has to be stopped here; tearDown
        // only reaches the second.
        server.stop(0);
        metaData("AdsUrl", serve(200, "not json"), "MediationType", "StubAdapter");
        ads.initAdsFromService(activity, false);
        await(() -> Collections.frequency(engine(), js("INIT_SUCCEED")) == 3);
    }

    @Test
    public void remoteConfigPicksAdapterThroughLaya() {
        // The stub's fetch always fails, so the adapter name comes from these defaults through
        // getString. The stub also calls the fetch listener at once, so no await follows.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("MediationType", "StubAdapter"));
        ads.initAdsFromLaya(activity, false);
        assertTrue(engine().contains(js("INIT_SUCCEED")));
    }

    @Test
    public void emptyRemoteConfigGoesOnToHttp() throws Exception {
        // setUp left the remote config empty, so getString gives an empty name and init moves on
        // to the AdsUrl server. state true in LOAD_CONFIG shows that server's JSON was used.
        metaData("AdsUrl", serve(200, "{\"MediationType\": \"StubAdapter\"}"));
        ads.initAdsWithRemoteConfig(activity, false);
        await(() -> engine().contains(js("INIT_SUCCEED")));
        assertTrue(logs("ThinkingData").get(1).contains("\"state\":true"));
    }

    @Test
    public void splashInActivityAndInContainer() {
        metaData("MediationType", "StubAdapter");
        ads.initAdsFromLocal(activity, false);
        // Without a container the splash goes into the activity's content view; with one, it goes
        // into the given FrameLayout. Each shown splash sends one SPLASH_IMPRESSION.
        ads.loadSplash(activity, 3000);
        FrameLayout container = new FrameLayout(activity);
        ads.loadSplash(activity, container, 3000);
        assertEquals(1, container.getChildCount());
        assertEquals(2, Collections.frequency(engine(), js("SPLASH_IMPRESSION")));
        assertTrue(engine().containsAll(List.of(js("SPLASH_REQUEST"), js("SPLASH_LOADED"))));
    }

    @Test
    public void bannerShowsInActivityAndContainerAndHides() {
        metaData("MediationType", "StubAdapter");
        ads.initAdsFromLocal(activity, true);
        ads.showBanner(activity, true);
        FrameLayout container = new FrameLayout(activity);
        // StubAdapter removes its earlier banner before showing a new one, so afterwards only the
        // container holds it.
        ads.showBanner(activity, container);
        assertEquals(1, container.getChildCount());
        ads.hideBanner();
        assertEquals(0, container.getChildCount());
        assertEquals(2, Collections.frequency(engine(), js("BANNER_IM")));
        assertTrue(engine().contains(js("BANNER_LOADED")));
        shadowOf(Looper.getMainLooper()).idle();
        // After two shows the overlay counts 2 requests, 2 successes, 2 impressions, 0 failures
        // and no failure reason.
        assertEquals("Banner 请求:2次，成功:2次，展示:2次，失败:0次，失败原因:无", overlay(R.id.tv_banner_result));
    }

    @Test
    public void interstitialRequestShowAndShowWithNothingLoaded() {
        metaData("MediationType", "StubAdapter");
        ads.initAdsFromLocal(activity, false);
        ads.requestInterstitial(activity);
        assertTrue(ads.hasInterstitial(activity));
        ads.showInterstitial(activity);
        // A show uses up the loaded ad, so the next show finds nothing and is reported as
        // INTERSTITIAL_PLAY_ERROR.
        assertFalse(ads.hasInterstitial(activity));
        ads.showInterstitial(activity);
        assertTrue(engine().containsAll(List.of(js("INTERSTITIAL_REQUEST"), js("INTERSTITIAL_LOADED"),
                js("INTERSTITIAL_SHOW"), js("INTERSTITIAL_OPEN"), js("INTERSTITIAL_CLOSE"), js("INTERSTITIAL_PLAY_ERROR"))));
    }

    @Test
    public void rewardVideoRequestAndShow() {
        metaData("MediationType", "StubAdapter");
        ads.initAdsFromLocal(activity, false);
        ads.requestRewardVideo(activity);
        assertTrue(ads.hasRewardVideo(activity));
        ads.showRewardVideo(activity);
        assertFalse(ads.hasRewardVideo(activity));
        assertTrue(engine().containsAll(List.of(js("REWARD_REQUEST"), js("REWARD_LOADED"),
                js("REWARD_SHOW"), js("REWARD_OPEN"), js("REWARD_COMPLETE"))));
    }

    @Test
    public void failedLoadsMarkRetriesUntilALoadSucceeds() {
        metaData("MediationType", "StubAdapter");
        ads.initAdsFromLocal(activity, true);
        // AdsManager is the adapter's listener, so the test injects load failures by calling its
        // callbacks directly.
        ads.onInterstitialLoadedFailed("no fill");
        ads.onInterstitialLoadedFailed("no fill");
        ads.onRewardVideoLoadedFailed("timeout");
        // Each failed load adds one to the matching retry counter: 2 interstitial failures give 2,
        // and 1 reward failure gives 1.
        assertEquals(2, ads.currentlyRecycleRequestInterstitialTimes);
        assertEquals(1, ads.currentlyRecycleRequestRewardVideoTimes);
        shadowOf(Looper.getMainLooper()).idle();
        // The overlay counts the injected failures and keeps the last reason. Requests and
        // successes stay 0 because none were made.
        assertEquals("插屏 请求:0次，成功:0次，加载时长:0展示:0次，失败:2次，失败原因:no fill",
                overlay(R.id.tv_interstitial_result));
        assertEquals("激励 请求:0次，成功:0次，加载时长:0：展示:0次，失败:1次，失败原因:timeout",
                overlay(R.id.tv_reward_result));
        // The first requests after failures are tagged isRecycle true. StubAdapter's load succeeds
        // at once and resets the counter, so the second interstitial request is tagged false with
        // times 2. The success clears the shown reason but keeps the failure count.
        ads.requestInterstitial(activity);
        ads.requestRewardVideo(activity);
        ads.requestInterstitial(activity);
        List<String> events = logs("ThinkingData");
        assertTrue(events.contains("track INTERSTITIAL_FAILED {\"times\":2,\"errorCode\":\"no fill\"}"));
        assertTrue(events.contains("track INTERSTITIAL_REQUEST {\"times\":1,\"isRecycle\":true}"));
        assertTrue(events.contains("track REWARD_REQUEST {\"times\":1,\"isRecycle\":true}"));
        assertTrue(events.contains("track INTERSTITIAL_REQUEST {\"times\":2,\"isRecycle\":false}"));
        assertEquals(0, ads.currentlyRecycleRequestInterstitialTimes);
        assertEquals(0, ads.currentlyRecycleRequestRewardVideoTimes);
        assertTrue(overlay(R.id.tv_interstitial_result).endsWith("展示:0次，失败:2次，失败原因:无"));
    }

    @Test
    public void consentReachesAdapterAndAnalytics() {
        metaData("MediationType", "StubAdapter");
        ads.initAdsFromLocal(activity, false);
        ads.agreeGDPR(true);
        ads.agreeCOPPA(false);
        // Consent values reach the adapter unchanged; analytics records accepted GDPR and refused
        // COPPA as separate events.
        assertEquals(List.of("GDPR consent: true", "COPPA consent: false"), logs("StubAdapter"));
        List<String> events = logs("ThinkingData");
        assertTrue(events.containsAll(List.of("track ACCEPTS_GDPR null", "track REFAUSE_COPPA null")));
    }

    @Test
    public void callsBeforeAnyAdapterDoNothing() {
        // No init has run, so there is no adapter or overlay, and each call has to return without
        // sending anything.
        ads.agreeGDPR(true);
        ads.agreeCOPPA(true);
        ads.showInterstitial(activity);
        ads.showRewardVideo(activity);
        ads.hideBanner();
        ads.hideLogView();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine().isEmpty());
        assertTrue(logs("ThinkingData").isEmpty());
    }

    @Test
    public void debugOverlayShowsVersionAndMediationAndToggles() throws Exception {
        metaData("AdsUrl", serve(404, "missing"), "MediationType", "StubAdapter");
        ads.initAdsFromLocal(activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("V 0.4.0b", overlay(R.id.tv_version_no));
        assertEquals("聚合/广告方式：StubAdapter", overlay(R.id.tv_mediation_type));
        View view = (View) activity.findViewById(R.id.tv_version_no).getParent();
        // The overlay's parent starts INVISIBLE even in debug mode, and only showLogView makes it
        // VISIBLE. Each toggle is posted, hence the idle after it.
        assertEquals(View.INVISIBLE, view.getVisibility());
        ads.showLogView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        ads.hideLogView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, view.getVisibility());
        // A second init through the service path, whose 404 falls back to the manifest, completes
        // again with the overlay already built.
        ads.initAdsFromService(activity, true);
        await(() -> Collections.frequency(engine(), js("INIT_SUCCEED")) == 2);
    }

    @Test
    public void stateListenerGetsStates() {
        List<String> states = new ArrayList<>();
        ads.setAdsStateChangeListener(states::add);
        metaData("MediationType", "StubAdapter");
        ads.initAdsFromLocal(activity, false);
        ads.requestRewardVideo(activity);
        ads.showRewardVideo(activity);
        // The list is compared exactly, so the listener gets these states in this order and
        // nothing else. INIT_ADS, LOAD_CONFIG and REWARD_SHOW reach the engine but not the
        // listener.
        assertEquals(List.of("INIT_SUCCEED", "REWARD_REQUEST", "REWARD_LOADED", "REWARD_OPEN", "REWARD_COMPLETE"), states);
    }

    @Test
    public void imeiOfTheGivenSlot() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setImei(1, "356938035643809");
        assertEquals("356938035643809", AdsManager.getIMEI(activity, 1));
    }

    @Test
    public void googleAdIdReachesEngineFromAnalyticsAndAdapter() throws Exception {
        metaData("MediationType", "StubAdapter");
        ads.initAdsFromLocal(activity, false);
        // The AdvertisingIdClient stub gives the same id on every call, so both deliveries match
        // this one string.
        String googleId = "window.onGoogleId('" + AdvertisingIdClient.getAdvertisingIdInfo(activity).getId() + "')";
        // One delivery comes through the adapter's getDeviceID during init; the other comes
        // through Adjust's advertising id lookup, which answers later.
        await(() -> Collections.frequency(engine(), googleId) == 2);
    }

    @Test
    public void adjustImpressionTokensFromManifest() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        AdjustConfig config = new AdjustConfig(activity, "game12token0", AdjustConfig.ENVIRONMENT_SANDBOX);
        config.setLogLevel(LogLevel.DEBUG);
        Adjust.onCreate(config);
        // in_im is left out: the missing interstitial token is logged under Ads, and no event is
        // built from it.
        metaData("MediationType", "StubAdapter", "sp_im", "spls01", "ba_im", "bann01", "re_im", "rewd01");
        ads.initAdsFromLocal(activity, true);
        ads.loadSplash(activity, 3000);
        ads.showBanner(activity, false);
        ads.requestRewardVideo(activity);
        ads.showRewardVideo(activity);
        ads.requestInterstitial(activity);
        ads.showInterstitial(activity);
        // Waits until Adjust has logged four added packages, then checks that the splash, banner
        // and reward tokens are among them.
        await(() -> logs("Adjust").stream().filter(line -> line.startsWith("Added package")).count() == 4);
        String added = String.join("\n", logs("Adjust"));
        assertTrue(added.contains("(event'spls01')") && added.contains("(event'bann01')") && added.contains("(event'rewd01')"));
        assertFalse(added.contains("(event'null')"));
        assertTrue(logs("Ads").contains("请在清单文件中配置插屏广告的展示Adjsut token,key=in_im"));
    }
}

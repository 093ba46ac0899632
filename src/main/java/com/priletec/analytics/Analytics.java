/*
 * A lazily created process-wide instance passes each call straight to the static Adjust or
 * ThinkingData API, with nothing buffered or checked here. The advertising id arrives later
 * through the listener rather than as a return value.
 */
package com.priletec.analytics;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnDeviceIdsRead;

import org.json.JSONObject;

import cn.thinkingdata.analytics.TDAnalytics;

/**
 * Adjust events and the Google advertising id, and ThinkingData events and user properties.
 */
public class Analytics {

    private static Analytics instance;

    public static Analytics instance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void getGAID(Context context, OnDeviceIdsRead listener) {
        Adjust.getGoogleAdId(context, listener);
    }

    public void logAdjustEvent(String token) {
        Adjust.trackEvent(new AdjustEvent(token));
    }

    /**
     * properties may be null for events without any, as the INIT_ADS event shows.
     */
    public void logThinkingDataEvent(String eventName, JSONObject properties) {
        TDAnalytics.track(eventName, properties);
    }

    public void setThinkingDataUserAdd(JSONObject properties) {
        TDAnalytics.userAdd(properties);
    }
}

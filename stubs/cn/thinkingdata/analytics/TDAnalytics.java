// Stand-in for the ThinkingData SDK (not served here): instead of sending each event and user
// property to ThinkingData, it writes them to the log.
package cn.thinkingdata.analytics;

import android.util.Log;

import org.json.JSONObject;

public class TDAnalytics {

    public static void track(String eventName, JSONObject properties) {
        Log.i("ThinkingData", "track " + eventName + " " + properties);
    }

    public static void userAdd(JSONObject properties) {
        Log.i("ThinkingData", "userAdd " + properties);
    }
}

/*
 * Runs window.onAdsCallback or window.onGoogleId in the engine through ConchJNI.RunJS, passing the
 * value as a single-quoted string literal.
 */
package com.priletec.ads;

import layaair.game.browser.ConchJNI;

/**
 * Hands ad events and the Google advertising id to the game's JavaScript in the Laya engine.
 */
public class AdsCallbackCenter {

    public static void sendMessageToEngine(String message) {
        ConchJNI.RunJS("window.onAdsCallback('" + message + "')");
    }

    public static void sendGoogleId(String id) {
        ConchJNI.RunJS("window.onGoogleId('" + id + "')");
    }
}

// Stand-in for the ad SDK's bridge to the game engine (the host): the game's player activity, and
// messages to the game, which the game receives by setting `game`.
package com.yb.adsdk.polybridge;

import android.app.Activity;
import android.util.Log;

import ybad.AdManager;
import ybad.ResultCallback;

public class SDKBridge {
    /** The game's side of the bridge; null until the game sets it. */
    public static ResultCallback<String> game;

    public static Activity getUnityPlayerActivity() {
        return AdManager.getUnityActivity();
    }

    public static void sendToGame(String message) {
        Log.d("SDKBridge", "to game: " + message);
        if (game != null) {
            game.onResult(message);
        }
    }
}

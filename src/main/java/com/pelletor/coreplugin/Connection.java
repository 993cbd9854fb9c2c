/*
 * Bridges Android network status and window brightness to a Unity game object. Init stores the
 * name of the object that receives messages and the current Unity activity. Every other call
 * returns early while that activity is null, and Reset clears it. CheckConnection classifies the
 * active network and reports it through SendConnectResult as a UnitySendMessage to the method
 * ConnectionResult. SetBrightness reads the system brightness on the UI thread and only ever
 * lowers the window's brightness.
 */
package com.pelletor.coreplugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class Connection {
    static String targetObject = "Connection";
    /**
     * Last system brightness read by SetBrightness, scaled to 0..1. It is 1.0 while automatic
     * brightness is on, and -1 before any read.
     */
    static float brightness = -1;
    private static Activity activity;
    public static void Init(String objectName) {
        targetObject = objectName;
        activity = getActivity();
    }

    public static void Reset() {
        activity = null;
    }

    public static void CheckConnection() {
        if(activity == null)
            return;

        ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        // No active network means there is no connection at all, so "disconnected" is reported.
        if(activeNetwork == null)
        {
            Log.d("ConnectionCheck", "Network connect fail");
            SendConnectResult("disconnected");
            return;
        }
        // Only mobile and Wi-Fi types send a result. An active network of any other type falls
        // through and Unity receives nothing.
        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            Log.d("ConnectionCheck", "Network connect success");
            SendConnectResult("mobile");
            return;
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            // 네트워크 연결 와이파이
            Log.d("ConnectionCheck", "Network connect success");
            SendConnectResult("wifi");
            return;
        }
    }

    public static void SendConnectResult(String result) {
        // A finishing activity gets no message, so results that arrive while the app is closing
        // are dropped.
        if(activity == null || activity.isFinishing())
            return;

        UnityPlayer.UnitySendMessage(targetObject, "ConnectionResult", result);
    }

    public static void SetBrightness(float _brightness) {
        if(activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();

                try {
                    if (Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) ==
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                        brightness = 1.0f;
                    } else {
                        // Manual brightness is stored as an integer from 0 to 255, so a setting of
                        // 128 gives 128 / 255 ≈ 0.50.
                        brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                    Log.d("ConnectionCheck", "SetBrightness Failed");
                    return;
                }

                // The request is applied only when it is below the current level. With the system
                // at 0.8, a request of 0.5 is set, while 0.9 leaves the window unchanged. In
                // automatic mode the level counts as 1.0, so any request below 1 applies.
                if (brightness > _brightness) {
                    params.screenBrightness = _brightness;
                    activity.getWindow().setAttributes(params);
                }

                Log.d("ConnectionCheck", "SetBrightness");
            }});
    }

    static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }
}

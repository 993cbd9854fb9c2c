/*
 * Drives Connection through Robolectric and treats UnityPlayer's recorded messages as its output.
 * setUp gives every test a fresh activity, an empty message list and a reset Connection, and
 * setNetwork fakes the active network. Each test then asserts the exact messages, or the window
 * brightness, that follow.
 */
package com.pelletor.coreplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        // Connection keeps static state, so this Reset stops one test's Init from leaking into the
        // next.
        Connection.Reset();
    }

    private void setNetwork(int type) {
        // A negative type means no active network at all, which the first test expects to be
        // reported as disconnected.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void checkConnectionSendsTheActiveNetworkAfterInit() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Before Init, CheckConnection sends nothing.
        Connection.CheckConnection();
        assertEquals(List.of(), UnityPlayer.messages);

        Connection.Init("Net");
        Connection.CheckConnection();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        Connection.CheckConnection();
        setNetwork(-1);
        Connection.CheckConnection();
        // Ethernet sends no message, which is why four checks give only three lines, ending with
        // disconnected.
        setNetwork(ConnectivityManager.TYPE_ETHERNET);
        Connection.CheckConnection();

        assertEquals(List.of("Net ConnectionResult wifi", "Net ConnectionResult mobile",
                "Net ConnectionResult disconnected"), UnityPlayer.messages);
    }

    @Test
    public void resetOrAFinishingActivityStopsTheMessages() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        Connection.Init("Net");
        Connection.Reset();
        Connection.CheckConnection();

        Connection.Init("Net");
        // Even after Init, a finishing current activity keeps CheckConnection silent.
        activity.finish();
        Connection.CheckConnection();

        assertEquals(List.of(), UnityPlayer.messages);
    }

    @Test
    public void setBrightnessOnlyDimsBelowTheSystemLevel() {
        Connection.Init("Net");
        // With no brightness settings stored yet, the window stays at -1, the system default.
        Connection.SetBrightness(0.1f);
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);

        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        // In manual mode at 128, a brighter 0.7 is left at -1 while a dimmer 0.3 is applied.
        Connection.SetBrightness(0.7f);
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        Connection.SetBrightness(0.3f);
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0f);

        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // In automatic mode 0.7 is applied, although the same value was refused at manual level
        // 128.
        Connection.SetBrightness(0.7f);
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }
}

/*
 * Plays the host side end to end so that the printed lines can be read: a Wi-Fi network and manual
 * brightness 128 are faked, then Connection and GoogleIAB are called in script order. Nothing is
 * asserted, so the run passes whatever is printed.
 */
package com.pelletor.coreplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.security.KeyPairGenerator;
import java.util.Base64;

/**
 * Does the Unity game's part: a phone's activity, network and brightness, then the calls that a
 * Unity script makes. The UnityPlayer stand-in prints each answer. Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plug-in call, as in every test here.
        UnityPlayer.currentActivity = activity;
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);

        Connection.Init("Connection");
        Connection.CheckConnection();
        // 0.3 is dimmer than manual level 128, so, as in ConnectionTest, the printed window
        // brightness should be 0.3.
        Connection.SetBrightness(0.3f);
        System.out.println("window brightness " + activity.getWindow().getAttributes().screenBrightness);
        // Stops Connection's messages before the billing part runs.
        Connection.Reset();

        BillingClient.productsOnSale.add(new ProductDetails("gem_100", "KRW", "₩1,200"));
        BillingClient.productsOnSale.add(new ProductDetails("gem_500", "KRW", "₩5,500"));
        // A newly made key that signs nothing; no purchase is paid here, so none needs verifying.
        String key = Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
        // Both products are on sale, so Init should print a SendPrice line for each, then
        // SendInitResult true.
        GoogleIAB.Init(key, "GoogleIAB", "payload",
                "{\"managedProducts\":[\"gem_100\",\"gem_500\"],\"subscription\":[]}");
        // paidPurchases is empty, so this purchase is canceled and an Error 1 line is printed.
        GoogleIAB.PurchaseInappItem("gem_100");
    }
}

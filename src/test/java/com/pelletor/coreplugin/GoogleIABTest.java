/*
 * Runs GoogleIAB against BillingClient's in-memory store, which answers at once on the calling
 * thread. setUp empties the store, puts gem_100 and vip on sale and clears GoogleIAB's static
 * fields. init passes the public half of one RSA pair, and pay records a purchase signed with its
 * private half. Each test compares the Unity messages in order and what is left in paidPurchases,
 * which shows what was consumed.
 */
package com.pelletor.coreplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleIABTest {
    /**
     * gem_500 is listed but never put on sale, so it gets no price, and buying it does nothing;
     * vip is on sale but is a subscription, so it gets no price either.
     */
    private static final String PRODUCTS = "{\"managedProducts\":[\"gem_100\",\"gem_500\"],\"subscription\":[\"vip\"]}";
    private static KeyPair keys;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Made once and kept in a static field, so every test signs and verifies with the same
        // pair.
        if (keys == null)
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        BillingClient.productsOnSale.clear();
        BillingClient.paidPurchases.clear();
        BillingClient.productsOnSale.add(new ProductDetails("gem_100", "KRW", "₩1,200"));
        BillingClient.productsOnSale.add(new ProductDetails("vip", "KRW", "₩9,900"));
        // GoogleIAB keeps its client, product lists and init flag in static fields; without these
        // resets a test's Init would be ignored like the second Init in the first test.
        GoogleIAB.billingClient = null;
        GoogleIAB.productDetailsList = null;
        GoogleIAB.managedProductIds = null;
        GoogleIAB.subscriptionProductIds = null;
        GoogleIAB.isInit = false;
    }

    private static void init(String products) {
        GoogleIAB.Init(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), "Shop", "payload", products);
    }

    /** Records a paid purchase in the store; a wrongly signed one carries the signature of other data. */
    private static Purchase pay(String productId, String token, int state, boolean rightlySigned) throws Exception {
        String json = "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state + "}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        // Appending a space changes the signed bytes but not the JSON the purchase carries, so the
        // signature is well formed yet fails IabVerify.
        signer.update((rightlySigned ? json : json + " ").getBytes(StandardCharsets.UTF_8));
        Purchase purchase = new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
        BillingClient.paidPurchases.add(purchase);
        return purchase;
    }

    @Test
    public void initSendsThePricesOfManagedProductsOnSaleOnce() {
        init(PRODUCTS);
        // This second Init is ignored: no price for vip and no second SendInitResult appear.
        init("{\"managedProducts\":[\"vip\"]}");

        assertEquals(List.of("Shop SendPrice gem_100:KRW:₩1,200", "Shop SendInitResult true"), UnityPlayer.messages);
    }

    @Test
    public void initWithoutManagedProductsLeavesBothListsEmpty() {
        // Without managedProducts, even the given subscription list is left empty, as the
        // assertions show.
        init("{\"subscription\":[\"vip\"]}");

        assertEquals(List.of(), GoogleIAB.managedProductIds);
        assertEquals(List.of(), GoogleIAB.subscriptionProductIds);
        assertEquals(List.of("Shop SendInitResult true"), UnityPlayer.messages);
    }

    @Test
    public void initDeliversAndConsumesEarlierPurchases() throws Exception {
        Purchase forged = pay("gem_100", "t1", 0, false);
        Purchase earlier = pay("gem_100", "t2", 0, true);
        init(PRODUCTS);

        // Earlier purchases are handled inside Init, after the prices and before SendInitResult.
        // The forged one yields Error 4 and stays in the store. The rightly signed one is sent as
        // SendResult with its JSON, then consumed and reported by its token t2.
        assertEquals(List.of("Shop SendPrice gem_100:KRW:₩1,200", "Shop Error 4",
                "Shop SendResult " + earlier.getOriginalJson(), "Shop PurchaseCompletedManaged t2",
                "Shop SendInitResult true"), UnityPlayer.messages);
        assertEquals(List.of(forged), BillingClient.paidPurchases);
    }

    @Test
    public void earlierPurchasesFollowTheirProductTypeAndState() throws Exception {
        Purchase subscription = pay("vip", "t1", 0, true);
        Purchase pending = pay("gem_100", "t2", Purchase.PurchaseState.PENDING, true);
        Purchase both = pay("both", "t3", 0, true);
        init("{\"managedProducts\":[\"gem_100\",\"both\"],\"subscription\":[\"vip\",\"both\"]}");

        // An id in both lists counts as managed, so both is delivered and consumed, while the vip
        // subscription and the pending gem_100 stay in the store without any message.
        assertEquals(PurchaseType.managed, GoogleIAB.getProductType("both"));
        assertEquals(List.of("Shop SendPrice gem_100:KRW:₩1,200", "Shop SendResult " + both.getOriginalJson(),
                "Shop PurchaseCompletedManaged t3", "Shop SendInitResult true"), UnityPlayer.messages);
        assertEquals(List.of(subscription, pending), BillingClient.paidPurchases);
    }

    @Test
    public void purchaseOfAProductOnSaleIsCanceledUnpaidAndCompletedPaid() throws Exception {
        init(PRODUCTS);
        UnityPlayer.messages.clear();
        // Nothing is paid yet, so the store cancels the flow and GoogleIAB sends Error 1.
        GoogleIAB.PurchaseInappItem("gem_100");
        Purchase paid = pay("gem_100", "t1", 0, true);
        GoogleIAB.PurchaseInappItem("gem_100");

        assertEquals(List.of("Shop Error 1", "Shop SendResult " + paid.getOriginalJson(),
                "Shop PurchaseCompletedManaged t1"), UnityPlayer.messages);
        // Empty because the completed purchase t1 was consumed.
        assertEquals(List.of(), BillingClient.paidPurchases);
    }

    @Test
    public void purchaseWithABadSignatureOrOfAnIdNotOnSaleCompletesNothing() throws Exception {
        init(PRODUCTS);
        UnityPlayer.messages.clear();
        Purchase forged = pay("gem_100", "t1", 0, false);
        // The forged payment gives Error 4 and is not consumed; gem_500 has no details on sale and
        // produces no message at all.
        GoogleIAB.PurchaseInappItem("gem_100");
        GoogleIAB.PurchaseInappItem("gem_500");

        assertEquals(List.of("Shop Error 4"), UnityPlayer.messages);
        assertEquals(List.of(forged), BillingClient.paidPurchases);
    }

    @Test
    public void purchaseReconnectsAClientThatIsNotReady() {
        init(PRODUCTS);
        UnityPlayer.messages.clear();
        // A fresh, unconnected client and cleared details make PurchaseInappItem connect again; it
        // ends ready and still reaches the billing flow, which cancels the unpaid purchase.
        GoogleIAB.billingClient = BillingClient.newBuilder(activity).setListener(GoogleIAB.purchasesUpdatedListener).build();
        GoogleIAB.productDetailsList = null;
        GoogleIAB.PurchaseInappItem("gem_100");

        assertTrue(GoogleIAB.billingClient.isReady());
        assertEquals(List.of("Shop Error 1"), UnityPlayer.messages);
    }
}

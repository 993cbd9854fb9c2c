// Stand-in for Google Play's billing library, which no registry here serves; the plug-in's jar leaves it out.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

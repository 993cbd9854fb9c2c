/*
 * Checks that data was signed with the private half of a given RSA key by decoding the base64 key,
 * verifying the UTF-8 bytes of the data with SHA1withRSA, and turning every failure into false
 * instead of an exception.
 */
package com.pelletor.coreplugin;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase against the app's RSA public key, given by Play as base64 of its X.509 form.
 */
class IabVerify {
    /**
     * True only when signature, the base64 SHA1withRSA signature of signedData, verifies; an empty
     * or undecodable key or signature gives false.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Tested before any decoding, so an empty argument never reaches Base64 or KeyFactory.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
            return false;

        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The data must match byte for byte, so GoogleIABTest's forged purchases, signed over
            // their JSON plus one space, fail here.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.d("AndroidBilling", "Signature verification failed: " + e);
            return false;
        }
    }
}

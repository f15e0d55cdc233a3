/*
 * Verifies a purchase signature. The base64 X.509 public key is decoded into an RSA key, and the
 * UTF-8 bytes of the signed data are checked against the base64-decoded signature with
 * SHA1withRSA. Every failure returns false and logs instead of throwing.
 */
package com.norlanex.lfs.billing.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by Play: the signature must be the RSA/SHA1 signature of the
 * purchase JSON under the app's public key (base64 X.509).
 */
public class Security {
    private static final String TAG = "LfsBillingSecurity";

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // An empty or null argument fails here, before any decoding is tried.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        // Bad base64, a malformed key or an unknown algorithm all land in the catch below. Only a
        // true result from verify passes.
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed.", e);
            return false;
        }
    }
}

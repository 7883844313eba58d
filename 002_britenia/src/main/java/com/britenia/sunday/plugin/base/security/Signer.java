/*
 * Builds a small JSON token holding the current time in milliseconds, a user id and a random UUID,
 * then RSA-encrypts it with a caller-supplied public key and returns the ciphertext as Base64
 * text. getSign assembles the payload and encrypt parses the key and encrypts; the result is null
 * whenever the key or text is empty or any crypto step fails.
 */
package com.britenia.sunday.plugin.base.security;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class Signer {
    private static final String TAG = "Signer";

    public static String getSign(String publicKeyStr, String uid) {

        JSONObject payload = new JSONObject();
        try {
            payload.put("time", System.currentTimeMillis());
            payload.put("userId", uid);
            // The random UUID makes each token distinct even for the same user within the same
            // millisecond.
            payload.put("uuid", UUID.randomUUID().toString());
        } catch (Exception e) {
        }
        String signTxt = payload.toString();
        return encrypt(publicKeyStr, signTxt);
    }

    private static String encrypt(String pemPublicKey, String signTxt) {

        if (TextUtils.isEmpty(pemPublicKey) || TextUtils.isEmpty(signTxt)) {
            return null;
        }

        try {
            // The key string must be Base64 of an X.509 SubjectPublicKeyInfo DER block; flag 0 is
            // Base64.DEFAULT.
            byte[] keyBuf = Base64.decode(pemPublicKey, 0);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            X509EncodedKeySpec x509EncodedKeySpec2 = new X509EncodedKeySpec(keyBuf);

            PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec2);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            byte[] secretTextDecoded = signTxt.getBytes("UTF-8");
            // PKCS#1 v1.5 padding limits the input to the key size in bytes minus 11, e.g. 245
            // bytes for a 2048-bit key; a longer payload makes doFinal throw and the method return
            // null.
            byte[] encryptedBytes = cipher.doFinal(secretTextDecoded);
            encryptedBytes = Base64.encode(encryptedBytes, Base64.NO_WRAP);

            return new String(encryptedBytes);
        } catch (Exception e) {
            Log.e(TAG, "rsa encrypt error", e);
            return null;
        }
    }
}

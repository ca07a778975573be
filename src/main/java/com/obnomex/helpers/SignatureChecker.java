/*
 * Reads the first signing certificate through PackageManager, falls back to the package name's
 * bytes when there is none or the package isn't found, then hashes the bytes and returns the
 * digest as one unbroken Base64 line.
 */
package com.obnomex.helpers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Gives the Base64 SHA hash of the package's signing certificate. A package without a signature
 * (as under Robolectric) gets the hash of its package name instead.
 */
public class SignatureChecker {

    public String getSignatureHash(PackageManager packageManager, String packageName) {
        byte[] data;
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            data = (signatures != null && signatures.length > 0) ? signatures[0].toByteArray() : packageName.getBytes();
        } catch (PackageManager.NameNotFoundException e) {
            data = packageName.getBytes();
        }
        try {
            // The "SHA" algorithm name means SHA-1, so the result is a 20-byte digest, 28 Base64
            // characters.
            MessageDigest digest = MessageDigest.getInstance("SHA");
            return Base64.encodeToString(digest.digest(data), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

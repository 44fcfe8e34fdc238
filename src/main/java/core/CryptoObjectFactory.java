/*
 * Wraps a given cipher in a FingerprintManager.CryptoObject, a type present from API 23 onward.
 */
package core;

import android.hardware.fingerprint.FingerprintManager;

import javax.crypto.Cipher;

public final class CryptoObjectFactory {
    public static FingerprintManager.CryptoObject create(Cipher cipher) {
        return new FingerprintManager.CryptoObject(cipher);
    }
}

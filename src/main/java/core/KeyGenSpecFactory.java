/*
 * Starts a key spec builder from an alias and a purpose mask; the caller sets the rest and calls
 * build().
 */
package core;

import android.security.keystore.KeyGenParameterSpec;

public final class KeyGenSpecFactory {
    /** purposes is a mask of KeyProperties.PURPOSE_* values. */
    public static KeyGenParameterSpec.Builder create(String alias, int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }
}

/*
 * A holder for init(), whose body is empty, so calling it does nothing.
 */
package core;

/**
 * Runs before the fingerprint key is generated. The "AndroidKeyStore" provider is installed by
 * the system, so nothing more is needed.
 */
public final class KeyStoreProvider {
    public static void init() {
    }
}

/*
 * Its only method, init(), has an empty body and changes nothing.
 */
package core;

/**
 * Runs once the fingerprint cipher is ready. The cipher's provider needs no further setup.
 */
public final class CipherProviderInit {
    public static void init() {
    }
}

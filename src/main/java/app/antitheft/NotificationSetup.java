/*
 * Holds one static method, prepare(), whose body is empty, so calling it changes nothing.
 */
package app.antitheft;

/**
 * Runs before each notification is built. The channel and the tap intent are already set up by
 * NotificationHelper's constructor, so nothing more is needed.
 */
public final class NotificationSetup {
    public static void prepare() {
    }
}

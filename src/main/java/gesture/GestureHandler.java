/*
 * A method-free interface that serves only to name a type.
 */
package gesture;

public interface GestureHandler {
}

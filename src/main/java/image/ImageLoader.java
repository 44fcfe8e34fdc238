/*
 * Declares a public interface with no methods, so implementing it requires no code.
 */
package image;

public interface ImageLoader {
}

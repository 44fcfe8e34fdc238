/*
 * Has no members, so implementing it requires no code at all.
 */
package runtime;

public interface ResourceResolver {
}

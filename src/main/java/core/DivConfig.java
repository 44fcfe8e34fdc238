/*
 * Declares no methods; any class may implement it as a plain type.
 */
package core;

public interface DivConfig {
}

/*
 * Declares no methods; it exists only as a named type.
 */
package runtime;

public interface ExpressionEvaluator {
}

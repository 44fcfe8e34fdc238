/*
 * An interface with an empty body that names a type only.
 */
package widget;

public interface TabsPool {
}

/*
 * One-method interface: get() returns an object whenever it is called.
 */
package provider;

/**
 * Supplies an object on demand.
 */
public interface ObjectProvider<T> {
    T get();
}

package factory;

import provider.ObjectProvider;

/**
 * A provider that builds a new object on each get().
 */
public interface ObjectFactory<T> extends ObjectProvider<T> {
}

// Stand-in for the ad SDK's result type: a result that is either a value (Success) or a failure.
package com.zipoapps.premiumhelper.util;

public abstract class PHResult<T> {

    /** A successful result holding its value. */
    public static final class Success<T> extends PHResult<T> {
        private final T value;

        public Success(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }
}

// Stand-in for the ad SDK's result type: a result that is either a value (c_2) or a failure.
package com.zipoapps.premiumhelper.util;

public abstract class u_2<T> {

    /** A successful result holding its value. */
    public static final class c_2<T> extends u_2<T> {
        private final T value;

        public c_2(T value) {
            this.value = value;
        }

        public T a() {
            return value;
        }
    }
}

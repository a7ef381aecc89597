/*
 * The one instance is created when Holder is first initialized, relying on class loading.
 */
package com.mivorio.dev674155.app715704;

public final class Singleton {

    private Singleton() {
        // Instantiated only through Holder.
    }

    static final class Holder {
        public static final Singleton INSTANCE = new Singleton();
    }
}

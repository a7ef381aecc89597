package com.mivorio.dev674155.app715704;

public final class AppSingleton {

    private AppSingleton() {
        // Instantiated only through Holder.
    }

    static final class Holder {
        public static final AppSingleton INSTANCE = new AppSingleton();
    }
}

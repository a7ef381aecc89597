/*
 * At startup, installs multidex in attachBaseContext, before onCreate. onCreate then keeps the
 * application resources and context in static fields and reads the singleton holder. Finally it
 * configures the analytics library with a launch callback and initializes AdManager.
 */
package com.mivorio.dev674155.app715704;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {

  @SuppressLint("StaticFieldLeak")
  private static Context sContext;
  private static Resources sResources;
  @SuppressWarnings("unused")
  private a analytics;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Must run here, before onCreate, so that classes in secondary dex files can be loaded by
    // anything onCreate touches.
    android.support.multidex.MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    analytics = a.a;

    sResources = getResources();
    // The application context, not an activity, is stored, so the static field holds a context
    // that lives as long as the process.
    sContext = getApplicationContext();
    // Reading the holders makes sure the singletons are created at startup
    Singleton first = Singleton.Holder.INSTANCE;
    Singleton second = Singleton.Holder.INSTANCE;
    Singleton third = Singleton.Holder.INSTANCE;
    Singleton fourth = Singleton.Holder.INSTANCE;
    com.flurry.android.a.a(
            "5.0.10");

    com.flurry.android.a.a_2 config = new com.flurry.android.a.a_2();
    config.b = false;
    config.c = 2;
    // The callback is stored in a static field of the config class and then passed in explicitly
    // with the other config values.
    com.flurry.android.a.a_2.a = new AppLaunchCallback();
    com.flurry.android.a.a(com.flurry.android.a.a_2.a,
            config.b,
            config.c,
            config.d,
            config.e,
            config.f,
            config.g,
            config.h,
            this, "YOUR_FLURRY_API_KEY");
    AdManager.init(this);

    Singleton singleton = Singleton.Holder.INSTANCE;
    Singleton sameSingleton = Singleton.Holder.INSTANCE;
  }
}

/*
 * Implements interface b; its a() passes the package name once as a key/value pair, then inside a
 * map under "app_launch".
 */
package com.mivorio.dev674155.app715704;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

// Class for summarily logging application launch
final class AppLaunchCallback implements b {
    @Override
    public void a() {
        a.a("package_name", "com.mivorio.dev674155.app715704");
        // A fresh map is built on each call, holding only the package name.
        final Map<String, String> eventParams = new HashMap<>();
        eventParams.put("package_name", "com.mivorio.dev674155.app715704");
        a.a("app_launch", eventParams);
    }
}

package com.mivorio.dev674155.app715704;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app the way the launcher does: resolve the manifest's MAIN/LAUNCHER activity and launch it. */
final class AppLauncher {
    private AppLauncher() {}

    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new AssertionError("AndroidManifest.xml declares no MAIN/LAUNCHER activity");
        }
        return launch;
    }

    /**
     * Robolectric does not run services on bindService(): create each service of the manifest and
     * answer bindService() with its real binder.
     */
    static void bindManifestServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
            ComponentName name = new ComponentName(info.packageName, info.name);
            Service service = Robolectric.buildService(
                    Class.forName(info.name).asSubclass(Service.class)).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    name, service.onBind(new Intent().setComponent(name)));
        }
    }

    /** create, start, postCreate, resume, visible; then run what the main looper has queued (layout, menus). */
    static ActivityController<? extends Activity> launch() throws Exception {
        Intent launch = launcherIntent();
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}

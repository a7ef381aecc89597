package com.mivorio.dev674155.app715704;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ListView;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the launcher does, and plays the host's part that Robolectric lacks: it
 * creates the manifest's services, answers bindService() with the service's real binder, and hands
 * each startService() intent to that service's onStartCommand. A started service that has stopped
 * itself, and that nothing has bound, gets onDestroy and is dropped; the next start intent creates it anew.
 */
final class AppLauncher {
    private static final Map<String, Service> services = new HashMap<>();
    private static final Set<String> bound = new HashSet<>();
    private static Application servicesApp;
    private static int startId;

    private AppLauncher() {}

    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new AssertionError("AndroidManifest.xml declares no MAIN/LAUNCHER activity");
        }
        return launch;
    }

    /** The manifest's service of that class, created once per test application and anew after it was dropped. */
    static Service service(String className) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (servicesApp != app) {
            services.clear();
            bound.clear();
            servicesApp = app;
        }
        dropIfStopped(className);
        Service service = services.get(className);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            services.put(className, service);
        }
        return service;
    }

    /** Creates each service of the manifest and answers bindService() with its real binder. */
    static void bindManifestServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo[] infos = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : infos == null ? new ServiceInfo[0] : infos) {
            ComponentName name = new ComponentName(info.packageName, info.name);
            if (IntentService.class.isAssignableFrom(Class.forName(info.name))) {
                continue; // binds nothing; created when a start intent reaches it
            }
            // Robolectric answers every bindService() with the last binder set here: services that
            // bind nothing are skipped, so the answer is AudioService's (the last service with a
            // binder in the manifest, and the one the pages bind).
            IBinder binder = service(info.name).onBind(new Intent().setComponent(name));
            if (binder != null) {
                bound.add(info.name);
                shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            }
        }
    }

    /**
     * Delivers the intents passed to startService() so far, and those they lead to, to the
     * services' onStartCommand, running the main and background loopers in between.
     */
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            start(intent);
        }
    }

    /** Hands the intent to its service's onStartCommand; drops the service if that stopped it. */
    static void start(Intent intent) throws Exception {
        String className = intent.getComponent().getClassName();
        service(className).onStartCommand(intent, 0, ++startId);
        dropIfStopped(className);
    }

    /** onDestroy for a service that has stopped itself and that nothing has bound, which is then dropped. */
    private static void dropIfStopped(String className) {
        Service service = services.get(className);
        if (service != null && shadowOf(service).isStoppedBySelf() && !bound.contains(className)) {
            services.remove(className).onDestroy();
        }
    }

    /** Runs what the main looper and the background loopers (IntentService workers) have queued. */
    static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** create, start, postCreate, resume, visible; then run what the main looper has queued (layout, menus). */
    static ActivityController<? extends Activity> launch() throws Exception {
        bindManifestServices();
        Intent launch = launcherIntent();
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Launches the home list, clicks the row of that entry and opens the activity it starts. */
    static ActivityController<? extends Activity> open(String entry) throws Exception {
        Activity home = launch().get();
        ListView list = home.findViewById(android.R.id.list);
        String[] entries = home.getResources().getStringArray(R.array.activity_000_classes);
        int position = java.util.Arrays.asList(entries).indexOf(entry);
        if (position < 0) {
            throw new AssertionError(entry + " is not on the home list");
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent started = shadowOf(home).getNextStartedActivity();
        Class<? extends Activity> cls =
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> page = Robolectric.buildActivity(cls, started).setup();
        runServices();
        return page;
    }
}

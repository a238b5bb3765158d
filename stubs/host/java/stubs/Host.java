/*
 * The host's part that Android plays on a phone and Robolectric leaves to its caller: the service
 * intents the app starts are delivered to the app's services (created and bound on first use; an
 * IntentService handles each intent), and the main thread runs while the app waits on its
 * background work. Used by the start command and the tests.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cydefen.ui.NavigationDrawerUtils;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class Host {

    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    private Host() {
    }

    /**
     * Starts hosting a new app: starts Firebase, drops the drawer an earlier one built, puts the phone on Wi-Fi, forgets the services of an earlier one, and registers the app's
     * manifest receivers with each intent filter the manifest gives them (Robolectric merges the
     * actions of a receiver's filters into one and drops their data, so a broadcast with data,
     * a call's number for example, would reach no receiver).
     */
    public static void reset() {
        running.clear();
        // a new process: the drawer's single instance keeps the context of the app that built it
        ReflectionHelpers.setStaticField(NavigationDrawerUtils.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        // a phone's FirebaseInitProvider does this as the app starts
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app);
        }
        onWifi();
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            List<IntentFilter> filters = shadowOf(app.getPackageManager())
                    .getIntentFiltersForReceiver(new ComponentName(app, receiver.getClass()));
            if (filters != null && filters.size() > 1) {
                wrapper.getContext().unregisterReceiver(receiver);
                for (IntentFilter filter : filters) {
                    app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                }
            }
        }
    }

    /** The phone is connected to a Wi-Fi network (named, as a phone's networks are). */
    public static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** Delivers every service intent the app has started, in order, as Android would. */
    public static void deliverServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            // Intents for another package's services are dropped here, which Android would
            // deliver.
            if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
                continue;
            }
            Class<? extends Service> type;
            try {
                type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (IntentService.class.isAssignableFrom(type)) {
                // Here each intent gets a new IntentService that is never destroyed, unlike
                // Android, which queues intents on one instance and destroys it when idle.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                // Here startId is always 1, whereas Android numbers each start of a service.
                service(type).withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** The app's service of this class, created on first use and bound for its class and each action of its intent filters. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> ServiceController<T> service(Class<T> type) {
        ServiceController<T> controller = (ServiceController<T>) running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
            Application app = RuntimeEnvironment.getApplication();
            ComponentName component = new ComponentName(app, type);
            List<Intent> binds = new ArrayList<>();
            binds.add(new Intent(app, type));
            List<IntentFilter> filters = shadowOf(app.getPackageManager()).getIntentFiltersForService(component);
            for (IntentFilter filter : filters == null ? new ArrayList<IntentFilter>() : filters) {
                for (int i = 0; i < filter.countActions(); i++) {
                    binds.add(new Intent(filter.getAction(i)).setPackage(app.getPackageName()));
                }
            }
            for (Intent bind : binds) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, controller.get().onBind(bind));
            }
        }
        return controller;
    }

    /** Stops the app's service of this class, as Android does when it ends the process. */
    public static void stopService(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Runs the main thread (its clock moving with the real one) and delivers services until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // what is already due runs even when the condition holds at once, such as the re-arming
        // of a debounced tap, which would otherwise be dropped with the test's queue
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            deliverServices();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Lets this much time pass on the main thread, delivering services on the way. */
    public static void advance(long millis) {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            deliverServices();
        }
    }
}

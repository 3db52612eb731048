package com.mivorio.dev614087.app1011267;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

/**
 * The host's part of running services under Robolectric, which only records startService and
 * answers bindService with a null binder: this shadow (named in robolectric.properties) hands each
 * started intent to the real service instance and answers each bind with that service's own binder.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {
	/**
	 * One controller per component, as the system keeps one instance of a service.
	 */
	private static final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * The last start id delivered to each service, checked against its stopSelf id.
	 */
	private static final Map<ComponentName, Integer> lastStart = new HashMap<>();
	/**
	 * A service with any connection here is never reaped.
	 */
	private static final Map<ServiceConnection, ComponentName> bound = new HashMap<>();
	/**
	 * The last application seen; a different one marks a new test.
	 */
	private static Object application;
	/**
	 * Never reset, so start ids stay unique across services and tests.
	 */
	private static int startId;

	/**
	 * At a new test's application: ends the services of the last one and drops the receivers that
	 * the support library's broadcast manager, a static that Robolectric does not reset, still holds.
	 */
	@SuppressWarnings("deprecation")
	private static synchronized void newApplication() {
		if (RuntimeEnvironment.application == null || application == RuntimeEnvironment.application) return;
		application = RuntimeEnvironment.application;
		// The maps are cleared before the old services are destroyed, so nothing called during
		// destroy finds them.
		List<ServiceController<? extends Service>> old = new ArrayList<>(running.values());
		running.clear();
		lastStart.clear();
		bound.clear();
		for (ServiceController<? extends Service> controller : old) {
			try {
				// An old test's service failing in onDestroy must not fail the new test.
				controller.destroy();
			} catch (RuntimeException ignored) {
			}
		}
		try {
			// The field name is read by reflection; nulling it makes the next getInstance build a
			// manager for the new application.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected Object getSystemService(String name) {
		// This runs early in each application's life, which is what triggers the per-test reset.
		newApplication();
		return super.getSystemService(name);
	}

	@SuppressWarnings("unchecked")
	static synchronized ServiceController<? extends Service> controller(Intent intent) {
		newApplication();
		ComponentName name = intent.getComponent();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			try {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
				controller = Robolectric.buildService(type, intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			running.put(name, controller);
			// onCreate runs once, only when the controller is first built.
			controller.create();
		}
		return controller;
	}

	/** The running instance of a service, created as the system would on its first start. */
	static <T extends Service> T service(Class<T> type) {
		return type.cast(controller(new Intent(RuntimeEnvironment.getApplication(), type)).get());
	}

	@Implementation
	protected ComponentName startService(Intent intent) {
		// Robolectric still records the start for its own checks.
		ComponentName name = super.startService(intent);
		if (intent.getComponent() != null) {
			// A copy, so later changes the caller makes to its intent don't reach the service.
			Intent delivered = new Intent(intent);
			// The id is taken at call time, so ids follow call order even though delivery is
			// posted.
			int id = ++startId;
			// onStartCommand runs later on the main looper, as on a device, so callers must idle
			// that looper.
			new Handler(Looper.getMainLooper()).post(() -> {
				ServiceController<? extends Service> controller = controller(delivered);
				// Recorded before startCommand, so a stopSelf(id) inside it compares against this
				// start.
				lastStart.put(delivered.getComponent(), id);
				controller.withIntent(delivered).startCommand(0, id);
				// Reaps a service that stopped itself during this start.
				reap();
			});
		}
		return name;
	}

	@Implementation
	protected ComponentName startForegroundService(Intent intent) {
		return startService(intent);
	}

	@Implementation
	protected boolean stopService(Intent intent) {
		ServiceController<? extends Service> controller;
		synchronized (ServiceHost.class) {
			// Removed under the lock but destroyed outside it.
			controller = running.remove(intent.getComponent());
		}
		if (controller != null) controller.destroy();
		return super.stopService(intent) || controller != null;
	}

	@Implementation
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		if (intent.getComponent() != null) {
			// The binder is handed to Robolectric, which passes it to onServiceConnected instead
			// of null.
			IBinder binder = controller(intent).get().onBind(intent);
			bound.put(connection, intent.getComponent());
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
		}
		return super.bindService(intent, connection, flags);
	}

	@Implementation
	protected void unbindService(ServiceConnection connection) {
		bound.remove(connection);
		super.unbindService(connection);
		// Dropping the last binding may leave a self-stopped service to destroy.
		reap();
	}

	/** Destroys each service that stopped itself after its last start and has no binding, as the system does. */
	static void reap() {
		List<ServiceController<? extends Service>> stopped = new ArrayList<>();
		synchronized (ServiceHost.class) {
			running.entrySet().removeIf(entry -> {
				ShadowService service = shadowOf(entry.getValue().get());
				boolean stop = service.isStoppedBySelf() && !bound.containsValue(entry.getKey())
						&& (service.getStopSelfId() == 0 || service.getStopSelfId() == lastStart.getOrDefault(entry.getKey(), -1));
				if (stop) stopped.add(entry.getValue());
				return stop;
			});
		}
		for (ServiceController<? extends Service> controller : stopped) controller.destroy();
	}

	/** Runs every looper's due work until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
			reap();
			// Loopers of service workers are idled too, so their queued work runs.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				try {
					// A quit looper throws IllegalStateException when idled.
					if (looper.getThread().isAlive()) shadowOf(looper).idle();
				} catch (IllegalStateException quit) {
					// the looper of a service destroyed while its worker still runs
				}
			}
			try {
				// The sleep gives worker threads time between polls.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

/*
 * Drives the daemon service by hand under Robolectric, in the order a run needs: install games,
 * write the config, deliver the start intent, wait for one pass, then destroy. service() builds
 * the controller lazily and registers its onBind binder, so the game's bindService calls reach the
 * same service that writeConfig and deliverStart use. stubUrl is cached in a static field, so
 * later calls reuse the URL of the first PushServerStub started.
 */
package com.valvizo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.valvizo.stub.PushServerStub;
import com.valvizo.util.ValviZoDaemonService;
import com.valvizo.util.ValviZoNotificationConfigManger;
import com.valvizo.util.ValviZoNotificationThread;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The part that Android plays for a game, done here under Robolectric: other installed games, the
 * push server stand-in, and ValviZoDaemonService, which gets the game's started and bound intents.
 */
public class Host {

	private static String stubUrl = null;

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<ValviZoDaemonService> controller = null;

	// Starts the push server stand-in once a run; returns the URL that the config names.
	public static String stubUrl() throws IOException {
		if (stubUrl == null)
			stubUrl = "http://127.0.0.1:" + new PushServerStub("stubs/push_data.txt").start(0) + "/index.php?";
		return stubUrl;
	}

	// Installs games with a launch activity each.
	public void installGames(String... packageNames) {
		for (String packageName : packageNames) {
			PackageInfo info = new PackageInfo();
			info.packageName = packageName;
			info.versionName = "2.0";
			shadowOf(app.getPackageManager()).installPackage(info);
			// The MAIN/LAUNCHER filter lets a launch intent resolve for the package;
			// PushServiceTest expects a game notification for a package without one to fall back
			// to text only.
			ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		}
	}

	// The created service; the game's binds reach the binder of its onBind.
	public ValviZoDaemonService service() {
		// The controller is created once per Host; the binder is handed to the shadow application
		// so a bind to this component gets it without a real connection.
		if (controller == null) {
			controller = Robolectric.buildService(ValviZoDaemonService.class).create();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ValviZoDaemonService.class),
					controller.get().onBind(new Intent("com.valvizo.util.DAEMON_SERVICE")));
		}
		return controller.get();
	}

	// Writes the private notification config that points the service at serverUrl.
	public void writeConfig(String serverUrl) {
		// service() is evaluated as the Context argument, so the service exists before the game
		// starts it.
		ValviZoNotificationConfigManger.writeConfigToPrivateFile(
				"<config>\n<server_url>" + serverUrl + "</server_url>\n</config>\n", service());
	}

	// Hands the game's next started intent to the service.
	public void deliverStart() {
		// Ensures controller is set; without this, calling deliverStart before any other method
		// would throw a NullPointerException.
		service();
		// The intent is the one the game passed to startService, so its version extra chooses
		// debug or release config; flags 0 and startId 1 are passed.
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
	}

	// Waits, 20 s at most, until the notification thread sleeps after its pass.
	public void awaitPass() throws InterruptedException {
		Thread thread = ValviZoNotificationThread.m_sNotificationThread;
		// Polls every 100 ms up to 200 times and returns quietly on timeout, so a caller's later
		// assertions are what fail.
		for (int i = 0; i < 200 && thread.getState() != Thread.State.TIMED_WAITING; i++)
			Thread.sleep(100);
	}

	// Destroys the service, which stops the thread; the interrupt wakes it to end.
	public void destroy() throws InterruptedException {
		controller.destroy();
		Thread thread = ValviZoNotificationThread.m_sNotificationThread;
		thread.interrupt();
		// join gives up after 20 s without an error, so callers check isAlive themselves.
		thread.join(20000);
	}
}

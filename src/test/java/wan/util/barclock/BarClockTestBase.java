/*
 * Shared Robolectric harness: open() builds and resumes the settings screen, started() and
 * stopped() turn the start and stop requests the app queued into a created or destroyed service,
 * and the other helpers tap preferences, the widget and list dialogs and wait for NTP threads. One
 * ServiceController is kept per test so repeated start commands reach the same service, and
 * tearDown stops the background threads and resets the app's statics, which would otherwise carry
 * into the next test.
 */
package wan.util.barclock;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The host's part for the tests: runs the screen and the service as Android would, and clears the app's static state. */
@RunWith(RobolectricTestRunner.class)
public abstract class BarClockTestBase {

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	ServiceController<BarClockService> service;

	ActivityController<BarClockConfigActivity> open() {
		// Reported on every open, so the screen always sees an accelerometer.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		return Robolectric.buildActivity(BarClockConfigActivity.class).setup();
	}

	/** Creates the service the app last asked for (unless it runs) and hands it the start command. */
	BarClockService started() {
		Intent intent = shadowOf(app).getNextStartedService();
		// Each call pops one request, so a test calls started() once per start it expects.
		assertNotNull("no service started", intent);
		if (service == null)
			service = Robolectric.buildService(BarClockService.class, intent).create();
		service.startCommand(0, 1);
		return service.get();
	}

	/** Destroys the service if the app asked to stop it; tells whether it did. */
	boolean stopped() {
		if (shadowOf(app).getNextStoppedService() == null)
			return false;
		// A stop request with no live service still counts as stopped.
		if (service != null)
			service.destroy();
		service = null;
		return true;
	}

	String icon(Notification n) {
		return app.getResources().getResourceEntryName(n.getSmallIcon().getResId());
	}

	/** Taps the home-screen widget. */
	void tapWidget() {
		app.sendBroadcast(new Intent(app, BarClockWidget1x1.class).setAction("wan.util.barclock.ACTION_CLICK"));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the preference with this key in the screen's list. */
	static void click(BarClockConfigActivity activity, String key) {
		PreferenceScreen screen = activity.getPreferenceScreen();
		ListAdapter adapter = screen.getRootAdapter();
		// Only preferences in the root adapter, the screen's flattened list, can be found, and the
		// first matching key wins; onItemClick is called with null views.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				screen.onItemClick(null, null, i, 0);
				idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Taps a list preference and picks the choice at this index. */
	static void pick(BarClockConfigActivity activity, String key, int index) {
		click(activity, key);
		// The latest alert dialog is the list dialog the click just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	/** Waits for the NTP queries under way to answer. */
	static void awaitNtpThreads() throws InterruptedException {
		// Each NtpQueryThread gets up to 6 s; a thread still running after that is left as it is.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof NtpQueryThread)
				t.join(6000);
	}

	/** Waits for the NTP queries under way and handles their answers. */
	static void awaitNtp() throws InterruptedException {
		awaitNtpThreads();
		idle();
	}

	@After
	public void tearDown() throws InterruptedException {
		// The ticker is read before destroying the service, since destroying clears the static.
		TickerThread ticker = BarClockService.tickTimer;
		if (service != null)
			service.destroy();
		if (ticker != null) {
			ticker.quit();
			// interrupt ends a sleep or wait early, so the join below need not wait out a full
			// tick.
			ticker.interrupt();
			ticker.join(3000);
		}
		// Pending NTP answers are waited for and handled now so they cannot write into the next
		// test's preferences.
		awaitNtp();
		BarClockService.tickTimer = null;
		BarClockService.appContext = null;
		BarClockService.screenOnFlag = false;
		BarClockService.syncOffsetMillis = 0;
		BarClockService.adjustSecond = 0;
		BarClockConfigActivity.clockOnPref = null;
		BarClockConfigActivity.syncOnPref = null;
		BarClockConfigActivity.adjustSecondPref = null;
	}
}

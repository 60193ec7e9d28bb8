/*
 * Boots the app under Robolectric the way a device launch would and prints what a user would see:
 * every preference title and summary, indented by nesting, then the clock notification's id,
 * title, text and icon name. It asserts nothing and serves as a plain run of the activity starting
 * its service.
 */
package wan.util.barclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app in its host, Robolectric: the application from the manifest, the launcher
 * activity to resumed, the service it starts; then prints the settings screen and the
 * notification. Run with: mvn -B test -Dtest=BarClockStart
 */
@RunWith(RobolectricTestRunner.class)
public class BarClockStart {

	@Test
	public void start() throws Exception {
		// The accelerometer feature is set before the activity is built so the screen finds a
		// sensor when it is created.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		BarClockConfigActivity activity = Robolectric.buildActivity(BarClockConfigActivity.class).setup().get();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The service is built from the intent the activity asked to start, then given one start
		// command.
		ServiceController<BarClockService> service = Robolectric.buildService(BarClockService.class, started).create().startCommand(0, 1);
		// The 1.5 s sleep lets the ticker thread pass a second boundary before the looper runs its
		// posted update.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + activity.getTitle());
		print(activity.getPreferenceScreen(), "");
		Notification n = shadowOf(service.get()).getLastForegroundNotification();
		System.out.println("== Notification " + shadowOf(service.get()).getLastForegroundNotificationId());
		System.out.println("title: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
		System.out.println("text:  " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		System.out.println("icon:  " + activity.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
		service.destroy();
	}

	static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			System.out.println(indent + p.getTitle() + (p.getSummary() != null ? " - " + p.getSummary() : ""));
			// Groups recurse with two more spaces of indent per level.
			if (p instanceof PreferenceGroup)
				print((PreferenceGroup) p, indent + "  ");
		}
	}
}

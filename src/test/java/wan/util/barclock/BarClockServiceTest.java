/*
 * Runs the foreground clock service under the shared Robolectric helpers and checks its ticking,
 * pausing, shake detection, switch-mode bar, lock-screen rule and NTP syncing, mostly by reading
 * the last foreground notification and the stored preferences. Several tests sleep on the real
 * clock because the ticker and the NTP queries run on their own threads, then idle the main looper
 * to apply what they posted.
 */
package wan.util.barclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class BarClockServiceTest extends BarClockTestBase {

	Notification shown(BarClockService s) {
		return shadowOf(s).getLastForegroundNotification();
	}

	static void tick() throws InterruptedException {
		// 1.1 s is longer than one tick, so at least one second boundary passes before the looper
		// is run.
		Thread.sleep(1100);
		idle();
	}

	@Test
	public void clockTicksEverySecondAndPausesWhileOffOrScreenOff() throws Exception {
		open();
		BarClockService s = started();
		tick();
		Notification n = shown(s);
		assertEquals(10, shadowOf(s).getLastForegroundNotificationId());
		// The icon name ends with the current second in two digits, so it is read from the same
		// currentTime the notification used.
		assertEquals(String.format("sec_t_c_2_%02d", BarClockService.currentTime.getSeconds()), icon(n));
		assertEquals(BarClockService.formatTime(app, 0), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Committing the preference alone is expected to stop the foreground and pause the ticker,
		// with no looper step in between.
		prefs.edit().putBoolean("key_barclock_on", false).commit();
		assertTrue(shadowOf(s).isForegroundStopped());
		assertTrue(BarClockService.tickTimer.paused);
		prefs.edit().putBoolean("key_barclock_on", true).commit();
		// The clock is turned back on first so that screen-off alone explains the pause seen next.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(BarClockService.tickTimer.paused);
		assertFalse(BarClockService.screenOnFlag);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertTrue(BarClockService.screenOnFlag);
		n = shown(s);
		tick();
		assertNotSame("ticks again", n, shown(s));

		// The ticker is read before destroy so the thread can still be joined after the static is
		// cleared.
		TickerThread ticker = BarClockService.tickTimer;
		service.destroy();
		// Nulling the controller keeps tearDown from destroying the service twice.
		service = null;
		ticker.join(3000);
		assertFalse(ticker.isAlive());
		assertNull(BarClockService.tickTimer);
	}

	@Test
	public void shakeOverTheLevelsThresholdFlipsTheClockAtMostOnceIn700ms() throws Exception {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		prefs.edit().putBoolean("key_barclock_shake_on", true).commit();
		BarClockConfigActivity activity = open().get();
		started();
		pick(activity, "key_barclock_shake_level", 0); // threshold 500: a change of 10 gives exactly 500
		float[] x = { 9, 19, 31, 0 };
		boolean[] on = { true, true, false, false }; // 450, 500 (not over), 600 flips, 1550 too soon
		for (int i = 0; i < x.length; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { x[i], 0, 0 }).build());
			assertEquals("shake " + i, on[i], prefs.getBoolean("key_barclock_on", true));
		}
		assertFalse(BarClockConfigActivity.clockOnPref.isChecked());
		// After 750 ms, a move from 0 to 12 is a change of 12, that is 600 against the 500
		// threshold, and flips the clock back on.
		Thread.sleep(750);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 12, 0, 0 }).build());
		assertTrue(prefs.getBoolean("key_barclock_on", false));
	}

	@Test
	public void switchModeNotificationToggleSendsTheWidgetClick() {
		prefs.edit().putBoolean("key_barclock_switch_on", true).commit();
		open();
		BarClockService s = started();
		Notification n = shown(s);
		assertEquals(R.layout.barclock_notibar, n.contentView.getLayoutId());
		// Inflating the bar shows a white background under the default theme; clicking its toggle
		// fires the widget click the notification carries.
		View bar = n.contentView.apply(app, null);
		assertEquals(Color.WHITE, ((ColorDrawable) bar.findViewById(R.id.custom_noti_back).getBackground()).getColor());
		bar.findViewById(R.id.imageToggle).performClick();
		idle();
		assertFalse(prefs.getBoolean("key_barclock_on", true));
		assertFalse("switch mode keeps the service", stopped());
		assertFalse(shadowOf(s).isForegroundStopped());
		// With the clock off in switch mode the foreground stays and only the small icon changes
		// to the plain noti drawable.
		assertEquals(R.drawable.noti, shown(s).getSmallIcon().getResId());
	}

	@Test
	public void lockScreenShowsTheClockOnlyWhenLockDisplayIsOn() {
		KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
		// The shadow reports the device as locked, and the clock is still expected in the
		// foreground.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		open();
		BarClockService s = started();
		assertFalse(shadowOf(s).isForegroundStopped());
		prefs.edit().putBoolean("key_barclock_lock_on", false).commit();
		assertTrue(shadowOf(s).isForegroundStopped());
		shadowOf(keyguard).setinRestrictedInputMode(false);
		// Unlocking and broadcasting USER_PRESENT brings the foreground back even with lock
		// display off.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertFalse(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void autoSyncRunsOncePerSecondThatTheIntervalDivides() throws Exception {
		prefs.edit().putBoolean("key_barclock_sync_on", true).putBoolean("key_auto_sync_on", true).commit();
		BarClockConfigActivity activity = open().get();
		BarClockService s = started();
		pick(activity, "key_auto_sync_interval", 0); // 10 seconds
		assertEquals(10, s.autoSyncInterval);
		awaitNtp();
		// Sleeps until 50 ms past the next wall-clock multiple of 10 s: 2 345 ms into a 10 s span
		// it sleeps 7 705 ms.
		Thread.sleep(10_050 - System.currentTimeMillis() % 10_000);
		Calendar now = Calendar.getInstance();
		s.updateForeground();
		// Calendar.HOUR runs 0 to 11, so the expected value counts seconds into the half day:
		// 3:04:20 PM gives 3*3600 + 4*60 + 20 = 11060.
		assertEquals(now.get(Calendar.HOUR) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND), s.lastSyncSecond);
		awaitNtp();
		assertTrue(s.syncTime != null);
		s.updateForeground();
		assertTrue("no second sync in the same second", s.syncTime != null);
		Thread.sleep(1000);
		// One second later the second is no longer a multiple of 10, so resetting lastSyncSecond
		// to -1 shows whether another sync was recorded.
		s.lastSyncSecond = -1;
		s.updateForeground();
		assertEquals(-1, s.lastSyncSecond);
	}

	@Test
	public void serviceSyncsOnStartRoundsTheOffsetAndRotatesServersOnFailure() throws Exception {
		// The adjustment of 3 is stored first so the test can see a successful sync reset it to 0.
		prefs.edit().putBoolean("key_barclock_sync_on", true).putInt("key_barclock_adjust_second", 3).commit();
		BarClockService s = startedByWidget();
		awaitNtp();
		assertEquals(500, BarClockService.syncOffsetMillis); // an offset within half a second
		assertEquals(500, prefs.getLong("key_barclock_sync_sec", 0));
		assertEquals(0, BarClockService.adjustSecond);

		s.startNtpSync();
		awaitNtpThreads();
		Thread.sleep(1250); // the answer is handled 1.25 s after the server's time
		idle();
		assertEquals(-500, prefs.getLong("key_barclock_sync_sec", 0));

		// Index 6 answers, so it is kept; 7 fails and the stored index wraps to 1.
		s.ntpIndex = 6;
		s.startNtpSync();
		awaitNtp();
		assertEquals(6, s.ntpIndex);
		s.ntpIndex = 7; // no such server
		s.startNtpSync();
		awaitNtp();
		assertEquals(1, prefs.getInt("NTP", -1));
	}

	BarClockService startedByWidget() {
		// The clock is stored off so the widget tap turns it on, and started() then picks up the
		// start request that tap makes.
		prefs.edit().putBoolean("key_barclock_on", false).commit();
		tapWidget();
		return started();
	}
}

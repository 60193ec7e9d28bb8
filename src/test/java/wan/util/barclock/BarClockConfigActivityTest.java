/*
 * Drives the settings screen through the Robolectric helpers of BarClockTestBase and checks what
 * each preference does to the stored preferences, the started or stopped service, dialogs, toasts
 * and launched intents. Most tests open the screen, act on a preference by key, then run the main
 * looper so posted work finishes before asserting. Several read or set BarClockService and
 * BarClockConfigActivity statics directly, which the base class resets after each test.
 */
package wan.util.barclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kakao.adfit.ads.ba.BannerAdView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BarClockConfigActivityTest extends BarClockTestBase {

	static int theme(BarClockConfigActivity activity) {
		// Calls getThemeResId on the activity by reflection and returns the style resource it was
		// themed with.
		return ReflectionHelpers.callInstanceMethod(activity, "getThemeResId");
	}

	static String summary(BarClockConfigActivity activity, String key) {
		CharSequence summary = activity.findPreference(key).getSummary();
		return summary == null ? null : summary.toString();
	}

	String startedUrl() {
		// Takes the next started activity off the shadow's queue, so each call consumes one launch
		// and two calls in a row see different intents.
		return shadowOf(app).getNextStartedActivity().getDataString();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	static void press(AlertDialog dialog, int button) {
		// Idling after the click lets the dialog's posted handlers run before the caller checks
		// results.
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void openAppliesStoredThemeLanguageAndSummariesCountsTheRunAndStartsTheService() {
		// Stored list values are strings: theme 1, language 1 and text colour 2 are expected to
		// show Black, English and Red; RUN 3 becomes 4 as opening counts one run.
		prefs.edit().putString("key_barclock_theme", "1").putString("config_language_type", "1")
				.putString("key_barclock_text_color", "2").putInt("RUN", 3).commit();
		BarClockConfigActivity activity = open().get();
		assertEquals(R.style.MyBlackTheme, theme(activity));
		assertEquals("en", activity.getResources().getConfiguration().locale.getLanguage());
		assertEquals("Red", summary(activity, "key_barclock_text_color"));
		assertEquals("Black", summary(activity, "key_barclock_theme"));
		assertEquals("English", summary(activity, "config_language_type"));
		assertEquals("1 hour", summary(activity, "key_auto_sync_interval"));
		assertEquals(4, prefs.getInt("RUN", 0));
		// A stored language that the list no longer holds: the screen opens without its summary, the clock runs.
		prefs.edit().putString("config_language_type", "9").commit();
		activity = open().get();
		assertNull(summary(activity, "config_language_type"));
		assertEquals("Red", summary(activity, "key_barclock_text_color"));
		assertEquals("1 hour", summary(activity, "key_auto_sync_interval"));
		assertEquals(10, shadowOf(started()).getLastForegroundNotificationId());
	}

	@Test
	public void serviceStartsOnOpenOnlyWhenClockShakeOrSwitchIsOn() {
		// With the clock off and neither shake nor switch mode stored, opening requests no
		// service; turning shake on alone is enough for a start request.
		prefs.edit().putBoolean("key_barclock_on", false).commit();
		open();
		assertNull(shadowOf(app).getNextStartedService());
		prefs.edit().putBoolean("key_barclock_shake_on", true).commit();
		open();
		started();
	}

	@Test
	public void clockCheckboxStartsTheServiceWithTheWidgetOnAndStopsItUnlessShakeOrSwitchKeepsIt() {
		prefs.edit().putBoolean("key_barclock_on", false).commit();
		BarClockConfigActivity activity = open().get();
		click(activity, "key_barclock_on");
		assertTrue(prefs.getBoolean("key_barclock_on", false));
		started();
		click(activity, "key_barclock_on");
		assertTrue(stopped());
		click(activity, "key_barclock_on");
		started();
		// Once switch mode is on, turning the clock off leaves the service running; only turning
		// switch mode off as well stops it.
		click(activity, "key_barclock_switch_on");
		click(activity, "key_barclock_on");
		assertFalse(stopped());
		click(activity, "key_barclock_switch_on");
		assertTrue(stopped());
	}

	@Test
	public void syncCheckboxStoresTheOffsetResetsTheAdjustmentAndShowsTheNetworkTime() throws Exception {
		// An adjustment of 3 half seconds is stored first so the test can see a successful sync
		// put it back to 0.
		prefs.edit().putInt("key_barclock_adjust_second", 3).commit();
		BarClockConfigActivity activity = open().get();
		click(activity, "key_barclock_sync_on");
		awaitNtp();
		assertEquals(500, prefs.getLong("key_barclock_sync_sec", 0)); // an offset within half a second
		assertEquals(500, BarClockService.syncOffsetMillis);
		assertEquals(0, prefs.getInt("key_barclock_adjust_second", -1));
		assertTrue(summary(activity, "key_barclock_sync_on").matches("Network:.+\nSystem:.+\nSynchronized:.+"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Synchronized:"));

		click(activity, "key_barclock_sync_on");
		assertEquals(0, prefs.getLong("key_barclock_sync_sec", -1));
		assertEquals("", summary(activity, "key_barclock_sync_on"));

		// Called directly, with no click involved; the wait below delays handling so that the same
		// kind of query stores -500 instead of +500.
		activity.syncNetworkTime();
		awaitNtpThreads();
		Thread.sleep(1250); // the answer is handled 1.25 s after the server's time
		idle();
		assertEquals(-500, prefs.getLong("key_barclock_sync_sec", 0));
	}

	@Test
	public void syncFailureShowsTheFailureAndMovesToTheNextServer() throws Exception {
		// Server index 7 is stored before opening so the sync that opening triggers, with the
		// checkbox already on, fails.
		prefs.edit().putBoolean("key_barclock_sync_on", true).putInt("NTP", 7).commit(); // no such server
		BarClockConfigActivity activity = open().get();
		awaitNtp();
		assertTrue(summary(activity, "key_barclock_sync_on").matches("Network:Connection failed\nSystem:.+"));
		// After the failure the stored index is 1, so stepping past the last index wraps to the
		// first rather than going to 8.
		assertEquals(1, prefs.getInt("NTP", -1));
	}

	@Test
	public void adjustButtonsStepHalfSecondsRepeatWhileHeldAndShiftTheShownTime() {
		BarClockConfigActivity activity = open().get();
		BarClockService service = started();
		// getView with no convertView builds and binds a fresh row for the static adjustment
		// preference, wiring its buttons.
		View row = BarClockConfigActivity.adjustSecondPref.getView(null, activity.getListView());
		View plus = row.findViewById(R.id.adjust_plus);
		touch(plus, MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // 1 + 7 repeats
		touch(plus, MotionEvent.ACTION_UP);
		// The extra second after release shows no repeat runs once the finger is up, so the value
		// stays at 8.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(8, prefs.getInt("key_barclock_adjust_second", 0));
		View minus = row.findViewById(R.id.adjust_minus);
		// Five quick taps take 8 down to 3, that is 3 half seconds, shown as +1.5.
		for (int i = 0; i < 5; i++) {
			touch(minus, MotionEvent.ACTION_DOWN);
			touch(minus, MotionEvent.ACTION_UP);
		}
		assertEquals("+1.5", ((TextView) row.findViewById(R.id.adjust_value)).getText().toString());
		assertEquals(3, BarClockService.adjustSecond);
		service.buildNotification();
		// The expected 1500 ms shift can only shrink by the time between building the notification
		// and reading the clock, so the window is 1400 to 1500.
		long shift = BarClockService.currentTime.getTime() - System.currentTimeMillis();
		assertTrue(shift > 1400 && shift <= 1500);
	}

	@Test
	public void colourListsAndCyclingSetTheIconName() {
		BarClockConfigActivity activity = open().get();
		BarClockService service = started();
		// List indices 2 and 5 are expected to read Red and Blue, and the icon name then begins
		// with the fixed prefix sec_b_r_2_ before its seconds.
		pick(activity, "key_barclock_text_color", 2);
		pick(activity, "key_barclock_back_color", 5);
		assertEquals("Red", summary(activity, "key_barclock_text_color"));
		assertEquals("Blue", summary(activity, "key_barclock_back_color"));
		assertTrue(icon(service.buildNotification()).startsWith("sec_b_r_2_"));

		// With cycling on for text and background, each notification built moves both colours one
		// step, so the fixed lists no longer apply and are disabled.
		click(activity, "key_barclock_text_color_change");
		click(activity, "key_barclock_back_color_change");
		assertFalse(activity.findPreference("key_barclock_text_color").isEnabled());
		assertFalse(activity.findPreference("key_barclock_back_color").isEnabled());
		// Both indices are reset to 0 so the cycle starts from a known colour no matter how far
		// earlier builds moved it.
		service.textColorIndex = 0;
		service.backColorIndex = 0;
		StringBuilder letters = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			String icon = icon(service.buildNotification());
			// Characters 4 and 6 are the two colour letters of the name; seven builds yield seven
			// pairs, six distinct ones and then the first again, so the cycle has length six.
			letters.append(icon.charAt(4)).append(icon.charAt(6));
		}
		assertEquals("rryyggccbbmmrr", letters.toString());
		click(activity, "key_barclock_text_color_change");
		assertTrue(activity.findPreference("key_barclock_text_color").isEnabled());
	}

	@Test
	public void themeListRecreatesTheScreenAndTheSwitchBarFollows() {
		prefs.edit().putBoolean("key_barclock_switch_on", true).commit();
		ActivityController<BarClockConfigActivity> screen = open();
		BarClockService service = started();
		assertEquals(R.style.MyWhiteTheme, theme(screen.get()));
		pick(screen.get(), "key_barclock_theme", 1);
		assertEquals(R.style.MyBlackTheme, theme(screen.get()));
		assertEquals("Black", summary(screen.get(), "key_barclock_theme"));
		// Inflating the RemoteViews into a real view shows the switch bar following the new theme
		// with a black background.
		View bar = service.buildNotification().contentView.apply(app, null);
		assertEquals(Color.BLACK, ((ColorDrawable) bar.findViewById(R.id.custom_noti_back).getBackground()).getColor());
	}

	@Test
	public void languageListRestartsTheServiceAndRecreatesTheScreenInKorean() {
		ActivityController<BarClockConfigActivity> screen = open();
		started();
		pick(screen.get(), "config_language_type", 2);
		// Picking a language stops the service; the next started() consumes the restart request
		// and builds the notification in the new locale.
		assertTrue(stopped());
		BarClockService service = started();
		assertEquals("시계 표시", screen.get().findPreference("key_barclock_on").getTitle().toString());
		assertEquals("한국어", summary(screen.get(), "config_language_type"));
		String text = service.buildNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// The pattern is month/day, a one-character weekday in parentheses, the Korean morning or
		// afternoon word and h:mm:ss; the text itself is the failure message.
		assertTrue(text, text.matches("\\d+/\\d+\\(.\\) (오전|오후) \\d+:\\d\\d:\\d\\d"));
		// Going back to the system language matters because setAppLocale calls Locale.setDefault,
		// which changes the whole JVM and would carry Korean into later tests.
		pick(screen.get(), "config_language_type", 0);
	}

	@Test
	public void emailSupportOpensAMailChooserWithTheDeviceDetails() {
		click(open().get(), "config_etc_email");
		// The launch is a chooser; the mail intent travels inside it as EXTRA_INTENT, and its data
		// URI carries the support address as the scheme-specific part.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Package : wan.util.barclock\n"));
	}

	@Test
	public void shareSendsTheStoreUrlThatTheScreenFlagPicks() {
		BarClockConfigActivity activity = open().get();
		click(activity, "config_etc_share");
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("[Bar Clock]\nhttps://play.google.com/"));
		// Setting the static screen flag by hand switches the shared link to the other store's own
		// scheme; tearDown puts it back to false.
		BarClockService.screenOnFlag = true;
		click(activity, "config_etc_share");
		share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("[Bar Clock]\nonestore://"));
	}

	@Test
	public void rateAndOtherAppsOpenStoreUrlsFallingBackWhenNoStoreAnswers() {
		BarClockConfigActivity activity = open().get();
		click(activity, "config_etc_rate");
		assertEquals("market://details?id=wan.util.barclock", startedUrl());
		assertEquals(3, prefs.getInt("RUN", 0));

		// From here a launch only succeeds when the package manager resolves the intent, so store
		// links with no handler fail and the screen falls back to the next one.
		shadowOf(app).checkActivities(true);
		String google = "https://play.google.com/store/search?q=wan.util";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Only this search URL gets a handler, so it is the one launch expected to succeed.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(google)), browser);
		click(activity, "config_etc_other");
		assertEquals(google, startedUrl());

		BarClockService.screenOnFlag = true;
		click(activity, "config_etc_other");
		assertEquals("Choose a store", shadowOf(dialog()).getTitle());
		press(dialog(), DialogInterface.BUTTON_POSITIVE); // ONE store, then the market, then Google
		assertEquals(google, startedUrl());
		assertEquals(5, prefs.getInt("RUN", 0));
	}

	@Test
	public void ratingPromptComesEveryTenthRunAndLaterStepsBackFive() {
		// Opening raises RUN from 9 to 10, a tenth run, so the rating dialog is shown; Later then
		// takes it down by five to 5.
		prefs.edit().putInt("RUN", 9).commit();
		open();
		assertEquals("Rate Bar Clock", shadowOf(dialog()).getTitle());
		press(dialog(), DialogInterface.BUTTON_POSITIVE); // Later
		assertEquals(5, prefs.getInt("RUN", 0));
	}

	@Test
	public void ratingRunCountRules() {
		// 19 becomes 20 on opening and the prompt shows; choosing Rate opens the store and adds
		// one more run, giving 21.
		prefs.edit().putInt("RUN", 19).commit();
		open();
		press(dialog(), DialogInterface.BUTTON_NEGATIVE); // Rate: the store opens, the run counts
		assertEquals("market://details?id=wan.util.barclock", startedUrl());
		assertEquals(21, prefs.getInt("RUN", 0));

		// At 29 the run becomes 30; Done steps it back to 25 and stores the done state, so a
		// second open at 30 shows no new dialog.
		prefs.edit().putInt("RUN", 29).commit();
		open();
		press(dialog(), DialogInterface.BUTTON_NEUTRAL); // Done
		assertEquals(25, prefs.getInt("RUN", 0));
		prefs.edit().putInt("RUN", 29).commit();
		int shown = ShadowDialog.getShownDialogs().size();
		open();
		assertEquals("no prompt once done", shown, ShadowDialog.getShownDialogs().size());

		// RATING_DONE is cleared so only the network decides; the activity is created first and
		// its network info removed before start and resume, when this run's prompt would otherwise
		// appear.
		prefs.edit().putBoolean("RATING_DONE", false).putInt("RUN", 49).commit();
		ActivityController<BarClockConfigActivity> offline = Robolectric.buildActivity(BarClockConfigActivity.class).create();
		ConnectivityManager network = offline.get().getSystemService(ConnectivityManager.class);
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		offline.start().resume();
		assertEquals("no prompt offline", shown, ShadowDialog.getShownDialogs().size());
		// Offline, 49 becomes 50 but no prompt appears, yet the count still steps back five to 45.
		assertEquals(45, prefs.getInt("RUN", 0));
	}

	@Test
	public void batteryPreferenceAndEverySeventhRunOfferTheOptimizationSettings() {
		click(open().get(), "key_battery_optimization");
		assertEquals("Battery optimization", shadowOf(dialog()).getTitle());
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		// RUN 6 becomes 7 on opening, which is expected to offer the battery dialog unasked; once
		// Done is stored, 13 becoming 14 shows nothing new.
		prefs.edit().putInt("RUN", 6).commit();
		open();
		assertEquals("Battery optimization", shadowOf(dialog()).getTitle());
		press(dialog(), DialogInterface.BUTTON_NEUTRAL); // Done
		assertTrue(prefs.getBoolean("battery_optimization_done", false));
		int shown = ShadowDialog.getShownDialogs().size();
		prefs.edit().putInt("RUN", 13).commit();
		open();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void backClosesOnlyWhenPressedTwiceWithinTwoSeconds() {
		BarClockConfigActivity activity = open().get();
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals("Press back again to close.", ShadowToast.getTextOfLatestToast());
		// Moving the last press 2100 ms into the past puts it outside the two-second window, so
		// the next press counts as a first press again and only shows the toast.
		ReflectionHelpers.setField(activity, "lastBackPressTime", System.currentTimeMillis() - 2100);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adBannerSitsInTheAdAreaAndGoesWithTheScreen() {
		ActivityController<BarClockConfigActivity> screen = open();
		RelativeLayout ads = screen.get().findViewById(R.id.RelativeLayoutAds);
		assertTrue(ads.getChildAt(0) instanceof BannerAdView);
		assertEquals(View.VISIBLE, ads.getChildAt(0).getVisibility());
		screen.pause().stop().destroy();
	}
}

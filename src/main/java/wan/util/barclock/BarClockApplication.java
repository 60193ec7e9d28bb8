/*
 * Sets up app-wide state: on start it registers one low-importance notification channel, and
 * setAppLocale switches the process default locale and the given context's resources to a language
 * picked by index from languages, so strings loaded afterwards through that context follow the
 * choice.
 */
package wan.util.barclock;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * The app: creates the low-importance channel that every clock notification is posted on, and
 * applies the language chosen in the settings.
 */
public class BarClockApplication extends Application {

	static String lowChannelName = "barclock_low";
	// Index 0 of str_language_type_options is the system's own language; the others in its order.
	// An index outside the list (a stored value that no longer names a language) is the system's too.
	static String[] languages = { null, "en", "ko" };

	@Override
	public void onCreate() {
		super.onCreate();
		// NotificationChannel exists only from API 26; older systems post without a channel, so
		// the block is skipped there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(lowChannelName,
					getString(R.string.str_app_name), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	public static void setAppLocale(Context context, int index) {
		// Index 1 gives new Locale("en"); 0, a negative index or 3 and up fall back to the system
		// configuration's locale, so the null at index 0 never reaches the constructor.
		Locale locale = index > 0 && index < languages.length ? new Locale(languages[index])
				: Resources.getSystem().getConfiguration().locale;
		Locale.setDefault(locale);
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}

/*
 * Checks the 1x1 home-screen widget: tapping it flips the stored clock flag, the screen's checkbox
 * and the service, and repaints every placed instance.
 */
package wan.util.barclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class BarClockWidget1x1Test extends BarClockTestBase {

	@Test
	public void tapFlipsTheClockTheCheckboxTheServiceAndEveryInstancesIcon() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int[] ids = widgets.createWidgets(BarClockWidget1x1.class, R.layout.barclock_widget1x1, 2);
		open();
		started();
		// The clock starts on, so the first tap turns it off and the second back on.
		boolean[] on = { false, true };
		for (boolean clockOn : on) {
			tapWidget();
			assertEquals(clockOn, prefs.getBoolean("key_barclock_on", !clockOn));
			assertEquals(clockOn, BarClockConfigActivity.clockOnPref.isChecked());
			if (clockOn)
				started();
			else
				assertTrue(stopped());
			// Both widget instances must show the icon for the new state.
			for (int id : ids)
				assertEquals(clockOn ? R.drawable.icon_on : R.drawable.icon_off,
						shadowOf(((ImageView) widgets.getViewFor(id)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void tapOffKeepsTheServiceWhileShakeModeUsesIt() {
		prefs.edit().putBoolean("key_barclock_shake_on", true).commit();
		open();
		started();
		tapWidget();
		assertFalse(prefs.getBoolean("key_barclock_on", true));
		// With shake mode on, turning the clock off leaves no stop request.
		assertFalse(stopped());
	}
}

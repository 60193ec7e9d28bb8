/*
 * Drives a TickerThread into a Handler on the main looper and counts its messages, checking that
 * ticks arrive while running, stop while paused and resume when unpaused, and that quit ends the
 * thread, even one paused and quit soon after starting.
 */
package wan.util.barclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;

public class TickerThreadTest extends BarClockTestBase {

	int ticks;

	int ticksAfter(long ms) throws InterruptedException {
		Thread.sleep(ms);
		idle();
		return ticks;
	}

	@Test
	public void tickerSendsNothingWhilePausedGoesOnWhenUnpausedAndEndsOnQuit() throws Exception {
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				ticks++;
			}
		};
		TickerThread ticker = new TickerThread(handler, 50);
		ticker.start();
		assertTrue(ticksAfter(300) >= 3);
		ticker.pause();
		// Reading after 100 ms lets ticks sent before the pause arrive first, so the later count
		// must match exactly.
		int paused = ticksAfter(100);
		assertEquals(paused, ticksAfter(300));
		ticker.unpause();
		assertTrue(ticksAfter(300) > paused);
		ticker.quit();
		ticker.join(1000);
		assertFalse(ticker.isAlive());

		TickerThread sleeping = new TickerThread(handler, 300); // paused and quit while it sleeps
		sleeping.start();
		Thread.sleep(100);
		sleeping.pause();
		sleeping.quit();
		sleeping.join(1000);
		assertFalse(sleeping.isAlive());
	}
}

/*
 * Turns press-and-hold into repeated clicks. clickListener fires once on ACTION_DOWN, again after
 * initialDelay, then every intervalMillis until ACTION_UP or ACTION_CANCEL. The repeat task clicks
 * pressedView, which down sets and up or cancel clears.
 */
package wan.util.barclock;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class RepeatTouchListener implements View.OnTouchListener {

	private final View.OnClickListener clickListener;
	private View pressedView;

	private Handler handler = new Handler();
	private int initialDelay;
	private final int intervalMillis;

	public RepeatTouchListener(int initialDelay, int intervalMillis,
			View.OnClickListener clickListener) {

		if (clickListener == null)
			throw new IllegalArgumentException("null runnable");
		if (initialDelay < 0 || intervalMillis < 0)
			throw new IllegalArgumentException("negative interval");

		this.initialDelay = initialDelay;
		this.intervalMillis = intervalMillis;
		this.clickListener = clickListener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// Dropping any pending task before posting keeps a second down from starting a second
			// chain.
			handler.removeCallbacks(repeatTask);
			handler.postDelayed(repeatTask, initialDelay);
			pressedView = view;
			pressedView.setPressed(true);
			clickListener.onClick(view);
			return true;
		}

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(repeatTask);
			pressedView.setPressed(false);
			pressedView = null;
			return true;

		default:
			break;
		}

		// Other actions, such as moves, return false while the repetition keeps running.
		return false;
	}

	private Runnable repeatTask = new Runnable() {
		public void run() {
			// Reposting before the click keeps the chain going. With initialDelay 500 and
			// intervalMillis 100, clicks land at 0, 500, 600, 700 ms and so on.
			handler.postDelayed(this, intervalMillis);
			clickListener.onClick(pressedView);
		}
	};
}

/*
 * Calls updateForeground on its context for every message; the context is cast to BarClockService
 * and any exception is dropped.
 */
package wan.util.barclock;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class TickHandler extends Handler {

	Context context;
	TickHandler(Context c) {
		context = c;
	}
	
	@Override
	public void handleMessage(Message msg) {
		try {
			((BarClockService) context).updateForeground();
		} catch (Exception e) {
		}
	}
}

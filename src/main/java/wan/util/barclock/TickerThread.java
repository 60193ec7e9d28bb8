package wan.util.barclock;

import android.os.Handler;

/**
 * Sends an empty message to handler about every intervalMs until quit.
 */
public class TickerThread extends Thread {
	
	int intervalMs = 1000;
	volatile boolean running = true, paused = false;
	Handler handler;
	
	public TickerThread(Handler h, int intervalMs) { 
		handler = h;
		this.intervalMs = intervalMs; 
	}

	public void pause() { setPaused(true); }
	public void setPaused(boolean paused) { 
	    synchronized (this) {
    		this.paused = paused;
    		notify();
	    }
	}
	public void unpause() { setPaused(false); }
	public void quit() { 
	    synchronized (this) {
			running = false;
			notify();
	    }
	}
	
	public void run() {
		
		while(running) {
			try {
				Thread.sleep(intervalMs);
			} catch(Exception e) {	}

			// When paused, it blocks until setPaused or quit notifies it; the flags are checked again
			// under the lock, so a quit or unpause during the sleep is not missed. One more tick is
			// still sent after waking, even after quit.
			if(paused) {
				try {
				    synchronized (this) {
				    	if(paused && running) wait();
				    }
				} catch (Exception e) {	}
			}
			
			handler.sendEmptyMessage(0);
		}
	}
}

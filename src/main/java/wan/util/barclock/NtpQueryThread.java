package wan.util.barclock;

import android.os.Handler;
import android.os.Message;

/**
 * Queries one server on its own thread. It replies with what 0 and client.c() as obj, or with what
 * 1 on any failure.
 */
class NtpQueryThread extends Thread {
	
	Handler replyHandler;
	int timeout;
	int serverIndex;
	
	NtpQueryThread(Handler h, int timeout, int serverIndex) {
		replyHandler = h;
		this.timeout = timeout;
		this.serverIndex = serverIndex;
	}
	
	public void queryTime() {
		String[] timeServerList = {
				"time.bora.net",
				"time.nist.gov",
				"wwv.nist.gov",
				"time-a.nist.gov",
				"time-b.nist.gov",
				"time-c.nist.gov",
				"time-d.nist.gov"
		};
		
		try {
			d.a.a.a.b.a_2 client = new d.a.a.a.b.a_2();
	        try {
	        	client.b(timeout);
	            // serverIndex must be 0 to 6; any other value ends in the failure reply.
	            final String serverName = timeServerList[serverIndex];
	            client.a(serverName);
	            replyHandler.sendMessage(Message.obtain(replyHandler, 0, client.c()));
	        }
	        finally {
	            client.b();
	        }
		} catch (Exception e) {
			replyHandler.sendMessage(Message.obtain(replyHandler, 1));
		}
	}
	
	public void run() {	queryTime(); }
}

package wan.util.barclock;

import android.os.Handler;
import android.os.Message;

import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * Queries one server on its own thread. It replies with what 0 and the server's transmit time (a
 * Date) as obj, or with what 1 on any failure.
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
			NTPUDPClient client = new NTPUDPClient();
	        try {
	        	client.setDefaultTimeout(timeout);
	            // serverIndex must be 0 to 6; any other value ends in the failure reply.
	            final String serverName = timeServerList[serverIndex];
	            TimeInfo timeInfo = client.getTime(InetAddress.getByName(serverName));
	            replyHandler.sendMessage(Message.obtain(replyHandler, 0, timeInfo.getMessage().getTransmitTimeStamp().getDate()));
	        }
	        finally {
	            client.close();
	        }
		} catch (Exception e) {
			replyHandler.sendMessage(Message.obtain(replyHandler, 1));
		}
	}
	
	public void run() {	queryTime(); }
}

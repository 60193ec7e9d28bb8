/*
 * Stand-in for the NTP client library that NtpQueryThread calls under its shortened names (the
 * library is not served). It hands the work on to commons-net's NTPUDPClient.
 */
package d.a.a.a.b;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class a_2 {

	private final NTPUDPClient client = new NTPUDPClient();
	private TimeInfo answer;

	/** Sets the timeout of a query in ms. */
	public void b(int timeout) {
		client.setDefaultTimeout(timeout);
	}

	/** Queries the host; throws when it gives no answer in time or can't be found. */
	public void a(String host) throws IOException {
		if (!client.isOpen())
			client.open();
		answer = client.getTime(InetAddress.getByName(host));
	}

	/** The network time of the last answer. */
	public Date c() {
		return answer.getMessage().getTransmitTimeStamp().getDate();
	}

	/** Closes the socket. */
	public void b() {
		client.close();
	}
}

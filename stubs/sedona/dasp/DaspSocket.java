package sedona.dasp;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Stand-in for Sedona's DaspSocket (stubs/, written for the R-ION Programmer, not Sedona's code): a plain
 * UDP socket. Its timeouts, in ms, are read from the system properties dasp.receiveTimeout (each answer)
 * and dasp.connectTimeout (the answer to the login) when it opens.
 */
public class DaspSocket {
	public boolean				traceSend		= false;
	public boolean				traceReceive	= false;
	public final DatagramSocket	socket;
	public final int			receiveTimeout	= Integer.getInteger("dasp.receiveTimeout", 5000);
	public final int			connectTimeout	= Integer.getInteger("dasp.connectTimeout", 5000);

	DaspSocket(DatagramSocket socket) {
		this.socket = socket;
	}

	//port -1 takes any free port, bindAddr null every local address; the last argument is not used here
	public static DaspSocket open(int port, InetAddress bindAddr, int options) throws SocketException {
		return new DaspSocket(new DatagramSocket(port < 0 ? 0 : port, bindAddr));
	}

	public void close() {
		socket.close();
	}
}

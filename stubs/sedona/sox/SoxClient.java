package sedona.sox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import sedona.Slot;
import sedona.Type;
import sedona.Value;
import sedona.dasp.DaspSocket;

/**
 * Stand-in for Sedona's SoxClient (stubs/, written for the R-ION Programmer, not Sedona's code): each call
 * is a request to the device (stubs/RionDevice.java) at the address and port it was given, and waits for
 * its answer. A request and an answer are frames: the body's length in two bytes, then the body. A
 * request's body is a command byte and its fields; an answer's is 0 and its fields, or 1 and the error.
 * A request is one datagram of at most 512 bytes, what the serial router relays; an answer may come
 * back in several datagrams, as the serial line delivers it.
 */
public class SoxClient {
	static final int	PIECE	= 256;		//file bytes in one putFile request
	DaspSocket			sock;
	InetAddress			addr;
	int					port;
	String				user;
	String				pass;

	public SoxClient(DaspSocket sock, InetAddress addr, int port, String user, String pass) {
		this.sock = sock;
		this.addr = addr;
		this.port = port;
		this.user = user;
		this.pass = pass;
	}

	//Logs in; throws when the device refuses or does not answer in dasp.connectTimeout
	public void connect() throws IOException {
		request(sock.connectTimeout, 'l', user, pass);
	}

	public SoxComponent load(int id) throws IOException {
		DataInputStream in = request(sock.receiveTimeout, 'r', id);
		Slot[] slots = new Slot[in.readUnsignedByte()];
		for(int i = 0; i < slots.length; i++)
			slots[i] = new Slot(i, in.readUTF());
		return new SoxComponent(id, new Type(slots));
	}

	public void invoke(SoxComponent c, Slot s, Value arg) throws IOException {
		request(sock.receiveTimeout, 'i', c.id, s.id, arg == null ? "" : arg.toString());
	}

	//Sends the whole file in pieces, each answered; the headers and the listener are not used here
	public void putFile(String name, SoxFile file, Object headers, Object listener) throws IOException {
		byte[] data = Files.readAllBytes(file.file.toPath());
		int offset = 0;
		do {
			request(sock.receiveTimeout, 'p', name, offset, Arrays.copyOfRange(data, offset, Math.min(offset + PIECE, data.length)));
			offset += PIECE;
		} while(offset < data.length);
	}

	//The session holds nothing of its own: the socket is closed by its owner
	public void close() {
	}

	DataInputStream request(int timeout, Object... fields) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeShort(0);
		for(Object f : fields) {
			if(f instanceof Character)		out.writeByte((Character)f);
			else if(f instanceof Integer)	out.writeInt((Integer)f);
			else if(f instanceof String)	out.writeUTF((String)f);
			else {
				out.writeShort(((byte[])f).length);
				out.write((byte[])f);
			}
		}
		byte[] frame = body.toByteArray();
		frame[0] = (byte)((frame.length - 2) >> 8);
		frame[1] = (byte)(frame.length - 2);
		if(sock.traceSend)
			System.out.println("DASP send " + frame.length + " bytes to " + addr + ":" + port);
		sock.socket.setSoTimeout(timeout);
		sock.socket.send(new DatagramPacket(frame, frame.length, addr, port));

		//The answer, read from datagrams as they come; a missing one ends in a SocketTimeoutException
		DataInputStream in = new DataInputStream(new InputStream() {
			byte[]	buf	= new byte[1024];
			int		pos	= 0;
			int		len	= 0;
			public int read() throws IOException {
				while(pos == len) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					sock.socket.receive(p);
					if(sock.traceReceive)
						System.out.println("DASP receive " + p.getLength() + " bytes");
					pos = 0;
					len = p.getLength();
				}
				return buf[pos++] & 0xff;
			}
		});
		byte[] answer = new byte[in.readUnsignedShort()];
		in.readFully(answer);
		in = new DataInputStream(new ByteArrayInputStream(answer));
		if(in.readByte() != 0)
			throw new IOException(in.readUTF());
		return in;
	}
}

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import gnu.io.SerialPortEvent;

//Job 8: the serial tunnel, opened as Start_Serial_Router opens it at the program's first upload
class TunnelTest {

	@Test
	void tunnelDropsWhatTheDeviceSendsBeforeAnyClientThenCarriesTheReplies() throws Exception {
		Bench.clear();
		Bench.device("SYSTEM:sleep 2; echo boot; exec cat");		//A device that speaks first, then echoes
		my_SerialPtpRouter router = new my_SerialPtpRouter();
		router.Start_Tunnel("COM7", RION_Programmer.disp);
		//The serial library's event for the device's first words is given here, where what it throws shows
		my_SerialPtpRouter.serialPort.notifyOnDataAvailable(false);
		Thread.sleep(3000);
		assertDoesNotThrow(() -> router.serialEvent(new SerialPortEvent(my_SerialPtpRouter.serialPort, SerialPortEvent.DATA_AVAILABLE, false, true)));
		my_SerialPtpRouter.serialPort.notifyOnDataAvailable(true);
		try(DatagramSocket client = new DatagramSocket()) {
			client.setSoTimeout(3000);
			client.send(new DatagramPacket("ping".getBytes(), 4, InetAddress.getByName("localhost"), 1876));
			DatagramPacket reply = new DatagramPacket(new byte[512], 512);
			client.receive(reply);
			assertEquals("ping", new String(reply.getData(), 0, reply.getLength()));
		}
		router.Close_Comms();
	}
}

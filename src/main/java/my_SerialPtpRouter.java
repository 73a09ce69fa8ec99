/*
 * Bridges a serial port and a UDP socket in both directions. Start_Tunnel opens the named port at
 * 115200 baud, 8 data bits, 1 stop bit, no parity, registers this object for data-available
 * events, binds a UDP socket on port 1876 and starts a Reroute thread. That thread writes each
 * non-empty datagram to the serial output and makes its sender the destination of the shared
 * sendPacket. serialEvent reads serial bytes into bbuffer and sends them to that last sender.
 * Close_Comms stops the thread, waits for it to exit, then closes the streams and port.
 */
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import javax.swing.JTextArea;

public class my_SerialPtpRouter implements SerialPortEventListener 
    {
	final static int                 bufferSize = 512;
	static byte[]                    bbuffer = new byte[bufferSize];
	static SerialPort             	 serialPort = null;
	static InputStream				 in = null;
	static OutputStream				 out = null;
	
	static DatagramSocket            datagramSocket = null;
	/**
	 * Wraps bbuffer, so bytes read in serialEvent become this packet's payload directly; its
	 * address stays unset until the first datagram arrives.
	 */
	static DatagramPacket 			 sendPacket = new DatagramPacket(bbuffer,bufferSize);
	
	static int                       retryDelay = 5;
	static int                       interMessageDelay = 0; // Delay (in ms) between the sending of each message, default is none
	
	static String                    comPort = null;
	JTextArea                        disp = null; 
	
	Reroute                          reroute = new Reroute();
	static volatile boolean          isRerouteRunning = false;
	
   void Start_Tunnel(String rionPort,JTextArea _disp)
	 {
	 disp = _disp;
	 reroute.connected = false;
	 comPort = rionPort;
	 try
		 {
	    CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(comPort);
	     
	    if ( portIdentifier.isCurrentlyOwned() )
	    	{
	    	serialPort.close();
	    	}
	    // The owner name is this class's name and the call waits up to 2000 ms for the port.
	    serialPort = (SerialPort)portIdentifier.open(this.getClass().getName(), 2000);
	    serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
	      
	    in = serialPort.getInputStream();
	    out = serialPort.getOutputStream();		
	
	    serialPort.addEventListener(this);
	    serialPort.notifyOnDataAvailable(true);
		} 
	 catch (Exception e) 
	 	{
	 	Close_Comms();
	 	disp.append("Start_Tunnel Port Exception:"+e.getMessage());
	 	e.printStackTrace();
	 	return;
	 	}
	   
	 try 
	 	{
		// An existing socket is reused; Close_Comms sets it to null, so the next start binds a new
		// one.
		if (datagramSocket==null)
			{
			datagramSocket = new DatagramSocket(1876); 
			}
		}
	 catch(SocketException e)
	 	{
	 	Close_Comms();
	 	disp.append("Start_Tunnel Socket Exception:"+e.getMessage()+"\r\n");
	 	e.printStackTrace();
	 	return;
	 	}
	 
	 // Set only after both the port and the socket opened, so serialEvent ignores serial data
	 // until then.
	 reroute.connected = true;
	 new Thread(reroute).start();	 
	 }
	 
	class Reroute implements Runnable
		{
		/**
		 * Volatile so the false written by Close_Comms on another thread is seen by this loop.
		 */
		private volatile boolean connected = true; 
	
		public void run()
			{
			// A separate buffer keeps incoming datagrams from overwriting bbuffer, which holds
			// outgoing serial data.
			byte[]			 buffer = new byte[bufferSize];
			DatagramPacket   packet = new DatagramPacket(buffer, bufferSize);
			while (this.connected)   
				{
				isRerouteRunning = true;
				if (datagramSocket!=null)
					{
					try 
						{
						// Blocks until a datagram arrives; when Close_Comms closes the socket this
						// throws, the catch below absorbs it and the loop rechecks connected.
						datagramSocket.receive(packet);

						// Send the response to the socket that sent the request
						sendPacket.setSocketAddress(packet.getSocketAddress());

						// Send response to the serial port
						try 
							{
							if (packet.getLength()>0)
								{
								// Send the data to the port
								out.write(packet.getData(), 0 , packet.getLength());
								}	
							}
						catch (IOException e) 
							{
							e.printStackTrace();
							}
                        if (interMessageDelay>0)
                        	{
                            Thread.sleep(interMessageDelay);    
                        	}
                        else
                        	{
                        	Thread.yield();
                        	}
						}
					catch (Exception e)
						{
						e.printStackTrace();
						}
					}
				}
			isRerouteRunning=false;
			}
		}	
	
	void Close_Comms()
		{
		// Cleared first so the reroute loop ends and serialEvent stops forwarding.
		reroute.connected = false;
		if (datagramSocket!=null)
		    {
			datagramSocket.close();
			datagramSocket = null;		
		    }
		// Repeats until the reroute thread leaves its loop and clears isRerouteRunning, so the
		// streams below are not closed while it writes.
		while(isRerouteRunning)
			{
			RION_Programmer.BAS("*");
			RION_Programmer.UYU(1000);		
			}
		try
			{
			// Close streams and the port
			if (out!=null)
				{
				out.close();
				}
			if (in!=null)
				{
				in.close();
				}
			if (serialPort!=null)
				{
				serialPort.close();
				}
			}
		catch(Exception e)
			{
			disp.append("Close_Comms Exception:"+e.getMessage()+"\r\n");
			e.printStackTrace();
			}
		}

public void serialEvent(SerialPortEvent evt) 
	{
	if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE)
		{
		try 
			{
			if (reroute.connected)
				{
				// Reads at most bufferSize bytes; if 20 bytes are waiting, length is 20 and the
				// datagram carries exactly those 20.
				int length = in.read(bbuffer,0,bufferSize);
				sendPacket.setLength(length);
				// What the device sends before any client has sent a packet has nowhere to go
				if (sendPacket.getAddress()!=null)
					datagramSocket.send(sendPacket);
				}
			} 
		catch (IOException e1) 
			{
			e1.printStackTrace();
			}
		}
	}
   }

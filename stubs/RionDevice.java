import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Comparator;

/**
 * Stand-in for the R-ION device (stubs/, not the device's own software): the Sox server of its Sedona VM
 * and its flash files, on the serial line that socat hands it as standard input and output:
 *   socat pty,link=COM7,raw,echo=0 EXEC:"java -cp rion-programmer.jar RionDevice <flash folder> <user> <password>"
 * It answers the frames of the SoxClient stand-in (stubs/sedona/sox/SoxClient.java): the login, checked
 * against its user and password; a component's slots; an action; a piece of a file, kept in the flash
 * folder under its path ("\" separates folders). Component 2's deleteFile with "0:" empties the flash.
 * Component 0's slot 4 restarts it: app.sab.stage and kits.scode.stage become app.sab and kits.scode, and
 * it starts afresh, logged out.
 */
public class RionDevice {
	static String[][] components = {{"meta", "appName", "version", "save", "restart"}, {"meta"}, {"meta", "fileCount", "deleteFile"}};

	public static void main(String[] args) throws IOException {
		File flash = new File(args[0]);
		DataInputStream in = new DataInputStream(new BufferedInputStream(System.in));
		FileOutputStream out = new FileOutputStream(FileDescriptor.out);
		boolean loggedIn = false;
		while(true) {
			int length = in.read() << 8 | in.read();
			if(length < 0)		//The line dropped
				return;
			byte[] request = new byte[length];
			in.readFully(request);
			DataInputStream r = new DataInputStream(new ByteArrayInputStream(request));
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			DataOutputStream a = new DataOutputStream(answer);
			boolean restart = false;
			try {
				a.writeShort(0);
				a.writeByte(0);
				char command = (char)r.readByte();
				if(command == 'l') {
					loggedIn = r.readUTF().equals(args[1]) & r.readUTF().equals(args[2]);
					if(!loggedIn)
						throw new IOException("login refused");
				}
				else if(!loggedIn)
					throw new IOException("not logged in");
				else if(command == 'r') {
					String[] slots = components[r.readInt()];
					a.writeByte(slots.length);
					for(String s : slots)
						a.writeUTF(s);
				}
				else if(command == 'i') {
					String slot = components[r.readInt()][r.readInt()];
					String arg = r.readUTF();
					if(slot.equals("restart"))
						restart = true;
					else if(slot.equals("deleteFile") && arg.equals("0:"))
						Files.walk(flash.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> {
							if(!p.equals(flash.toPath())) p.toFile().delete();
						});
					else
						throw new IOException(slot + "(" + arg + ") can not be run");
				}
				else if(command == 'p') {
					File f = new File(flash, r.readUTF().replace('\\', '/'));
					int offset = r.readInt();
					byte[] data = new byte[r.readUnsignedShort()];
					r.readFully(data);
					f.getParentFile().mkdirs();
					try(RandomAccessFile file = new RandomAccessFile(f, "rw")) {
						if(offset == 0)
							file.setLength(0);
						file.seek(offset);
						file.write(data);
					}
				}
				else
					throw new IOException("unknown command " + command);
			} catch(Exception e) {
				answer.reset();
				a.writeShort(0);
				a.writeByte(1);
				a.writeUTF(e.toString());
			}
			byte[] frame = answer.toByteArray();
			frame[0] = (byte)((frame.length - 2) >> 8);
			frame[1] = (byte)(frame.length - 2);
			out.write(frame);
			if(restart) {
				for(String name : new String[] {"app.sab", "kits.scode"})
					new File(flash, name + ".stage").renameTo(new File(flash, name));
				loggedIn = false;
			}
		}
	}
}

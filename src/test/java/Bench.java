import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.apache.commons.io.FileUtils;

/**
 * The tests' work folder, as the program runs in it (surefire starts each test class there, in
 * target/work/sedona/ontrol/R-ION_Firmware), laid out by stubs/layout, and the R-ION device stand-in.
 */
class Bench {
	static final String	basedir	= System.getProperty("basedir");
	static final File	flash	= new File(basedir, "target/device");		//The device stand-in's files
	static Process		device	= null;										//The device stand-in's socat

	//Empties the work folder, the Windows names beside it, the device's files and the stand-in drive
	static File clear() throws IOException {
		File work = new File(".").getCanonicalFile();
		FileUtils.cleanDirectory(work);
		for(File f : work.getParentFile().listFiles())
			if(f.getName().startsWith(work.getName() + "\\"))
				Files.delete(f.toPath());
		FileUtils.deleteDirectory(new File(System.getenv("SystemDrive")).getParentFile());
		FileUtils.deleteDirectory(flash);
		flash.mkdirs();
		return work;
	}

	static void layout() throws Exception {
		new ProcessBuilder("bash", basedir + "/stubs/layout", ".").inheritIO().start().waitFor();
	}

	static byte[] write(String name, int size) throws IOException {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		FileUtils.writeByteArrayToFile(new File(name), data);
		return data;
	}

	//The R-ION device stand-in on a pty linked as COM7 in the work folder, in place of the one before; it ends with the tests
	static void device() throws Exception {
		device("EXEC:java -cp " + basedir + "/target/classes RionDevice " + flash + " admin PASSWORD_PLACEHOLDER");
	}

	//Another program on the device's end of the COM7 pty, a socat address
	static void device(String program) throws Exception {
		if(device == null)
			Runtime.getRuntime().addShutdownHook(new Thread(() -> device.destroy()));
		else {
			device.destroy();
			device.waitFor();
		}
		device = new ProcessBuilder("socat", "pty,link=COM7,raw,echo=0", program).inheritIO().start();
		while(!new File("COM7").exists())
			Thread.sleep(100);
	}
}

/*
 * Calls Send_Files directly against RionDevice on COM7. setUp builds an R-ION folder with one
 * 1300-byte file per folder, plus app.sab and kits.scode, and puts old.txt in the device's flash.
 * The dasp timeouts are read when a DaspSocket opens, so they are set before any upload.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

//Jobs 7, 8 and 9: the R-ION folder upload through devcon, the serial tunnel and the device stand-in
class UploadTest {
	/**
	 * The empty entry stands for the R-ION folder itself, whose file is R-ION//1.bin.
	 */
	static final String[] folders = {"", "system", "fonts", "images", "m", "apps"};

	@BeforeEach
	void setUp() throws Exception {
		RION_Programmer.workFolder = Bench.clear();
		RION_Programmer.isOperatingSystem64bit = true;
		System.setProperty("dasp.receiveTimeout", "8000");
		System.setProperty("dasp.connectTimeout", "1000");
		for(String folder : folders)
			Bench.write("R-ION/" + folder + "/" + folder + "1.bin", 1300);
		Bench.write("R-ION/app.sab", 700);
		Bench.write("R-ION/kits.scode", 900);
		Bench.write(Bench.flash + "/old.txt", 10);
	}

	@Test
	void uploadFormatsSendsEveryFileAndRestarts() throws Exception {
		Bench.layout();
		Bench.device();
		assertTrue(RION_Programmer.Send_Files(false));
		// With false, old.txt is gone, so the flash was emptied first.
		assertFalse(new File(Bench.flash, "old.txt").exists());
		for(String folder : folders) {
			String name = folder + "/" + folder + "1.bin";
			assertArrayEquals(Files.readAllBytes(new File("R-ION/" + name).toPath()), Files.readAllBytes(new File(Bench.flash, name).toPath()));
		}
		assertArrayEquals(Files.readAllBytes(new File("R-ION/app.sab").toPath()), Files.readAllBytes(new File(Bench.flash, "app.sab").toPath()));
		assertTrue(new File(Bench.flash, "kits.scode").exists());
		// The restart renames app.sab.stage to app.sab, so no stage file remains.
		assertFalse(new File(Bench.flash, "app.sab.stage").exists());
	}

	@Test
	void missingFolderFailsAndUpgradedFirmwareKeepsTheFlash() throws Exception {
		// The file goes first because Files.delete removes only an empty folder.
		Files.delete(new File("R-ION/m/m1.bin").toPath());
		Files.delete(new File("R-ION/m").toPath());
		Bench.layout();
		Bench.device();
		// With true, old.txt stays, and system1.bin still arrives even though m is missing.
		assertFalse(RION_Programmer.Send_Files(true));
		assertTrue(new File(Bench.flash, "old.txt").exists());
		assertTrue(new File(Bench.flash, "system/system1.bin").exists());
	}
}

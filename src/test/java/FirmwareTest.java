/*
 * Checks the firmware steps of RION_Programmer one call at a time: checkFirmwareFile,
 * Create_tclFile, Programming and SHOW_RESULT. Each test sets RION_Programmer's static fields
 * directly and reads the results back from those fields, from the written script and from the
 * flash file named by SAMBA_FLASH. Because that state is static and shared, each test relies on
 * setUp to rebuild the work folder and set workFolder and sambaPath afresh.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

//Jobs 4, 5 and 6: the firmware choice, its programming through the cmd.exe and SAM-BA stand-ins, the result
class FirmwareTest {

	@BeforeEach
	void setUp() throws Exception {
		// clear returns the canonical work folder, and the script path read at the tcl check is
		// built from it.
		RION_Programmer.workFolder = Bench.clear();
		Bench.layout();
		RION_Programmer.sambaPath = System.getenv("SystemDrive") + "\\Program Files (x86)\\Atmel\\sam-ba_2.12";
	}

	@Test
	void firmwareChoiceTakesRndThenTestThenTheHighestVersion() throws Exception {
		// All three files are 10 bytes, and Bench.write seeds its bytes with the size, so their
		// contents match and only the names decide. Numerically 095 < 307 < 310, so 310 wins.
		Bench.write("R-ION_307.bin", 10);
		Bench.write("R-ION_310.bin", 10);
		Bench.write("R-ION_095.bin", 10);
		RION_Programmer.checkFirmwareFile();
		assertEquals("R-ION_310.bin", RION_Programmer.firmwareFile);
		assertEquals(310, RION_Programmer.versiyon);
		Bench.write("R-ION_TEST2.bin", 10);
		RION_Programmer.checkFirmwareFile();
		assertEquals("R-ION_TEST2.bin", RION_Programmer.firmwareFile);
		// R-ION.bin has no number, yet it is taken over the TEST file, and versiyon drops to 0.
		Bench.write("R-ION.bin", 10);
		RION_Programmer.checkFirmwareFile();
		assertEquals("R-ION.bin", RION_Programmer.firmwareFile);
		assertEquals(0, RION_Programmer.versiyon);
	}

	@Test
	void tclScriptSendsTheFirmwareAndLocksSectors0To15() throws Exception {
		RION_Programmer.firmwareFile = "R-ION_307.bin";
		RION_Programmer.Create_tclFile();
		String script = Files.readString(new File(RION_Programmer.workFolder + "\\files\\r-ion.tcl").toPath());
		// The script's lines end in CRLF, so the expected text spells out \r\n.
		assertTrue(script.startsWith("FLASH::EraseAll\r\nsend_file {Flash} \"R-ION_307.bin\" 0x400000 0\r\n"));
		assertTrue(script.contains("for {set i 0} {$i <= 15 } {incr i} {\r\n"));
		assertTrue(script.endsWith("\r\nTCL_Write_Int $target(handle) 0xA5000005 0x400E1400"));
	}

	@Test
	void programmingWritesTheFirmwareIntoTheChipsFlash() throws Exception {
		byte[] firmware = Bench.write("R-ION_307.bin", 20000);
		RION_Programmer.firmwareFile = "R-ION_307.bin";
		RION_Programmer.Create_tclFile();
		assertTrue(RION_Programmer.Programming());
		assertArrayEquals(firmware, Files.readAllBytes(new File(System.getenv("SAMBA_FLASH")).toPath()));

		// R-ION_308.bin was never written, so Programming must report failure.
		RION_Programmer.firmwareFile = "R-ION_308.bin";
		RION_Programmer.Create_tclFile();
		assertFalse(RION_Programmer.Programming());
	}

	@Test
	void resultShowsTheVersion() {
		// 307 is shown as 3.07, with the last two digits after the point.
		RION_Programmer.versiyon = 307;
		RION_Programmer.SHOW_RESULT(true);
		assertTrue(RION_Programmer.disp.getText().contains("VERSION : 3.07\r\n"));
	}
}

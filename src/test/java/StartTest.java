/*
 * Runs the whole program through main while RionDevice answers on COM7. The test polls the text of
 * RION_Programmer.disp for each prompt and sets tus to stand for a key press. Between prompts it
 * checks the installed SAM-BA tcl files, the serial library dll, the window title and the green
 * result.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

//Jobs 1, 2 and 3, and the round that joins every job, through main as the program runs it
class StartTest {

	@Test
	void startInstallsTheBoardThenProgramsUploadsAndBeginsTheNextRound() throws Exception {
		// The work folder is emptied before the firmware and R-ION files are written, so layout
		// finds them.
		Bench.clear();
		Bench.write("R-ION_307.bin", 30000);
		// Names with a slash, such as system/s, put the file inside that subfolder.
		for(String name : new String[] {"app.sab", "kits.scode", "system/s", "fonts/f", "images/i", "m/m", "apps/a"})
			Bench.write("R-ION/" + name, 100);
		Bench.layout();
		Bench.device();
		Thread program = new Thread(() -> {
			try {
				RION_Programmer.main(new String[0]);
			} catch(IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		// Daemon, so the JVM can exit while main is still waiting for the next key.
		program.setDaemon(true);
		program.start();

		waitFor("The Firmware Version to be loaded : 3.07\r\n");
		assertEquals("R-ION PROGRAMMER   V3.07", RION_Programmer.pencere.getTitle());
		String tcl = System.getenv("SystemDrive") + "\\Program Files (x86)\\Atmel\\sam-ba_2.12\\tcl_lib\\";
		assertEquals(Files.readString(Path.of(Bench.basedir, "files/boards.tcl")), Files.readString(Path.of(tcl + "boards.tcl")));
		assertEquals(Files.readString(Path.of(Bench.basedir, "files/devices.tcl")), Files.readString(Path.of(tcl + "devices\\devices.tcl")));
		assertTrue(new File(tcl + "r-ion_board\\r-ion_board.tcl").exists());
		assertTrue(new File(System.getProperty("java.home") + "\\bin\\rxtxSerial.dll").exists());

		press("Press any key to start programming.");
		press("Press any key to program again.");
		assertTrue(RION_Programmer.disp.getText().contains("R-ION firmware is updated, restarting..."));
		assertTrue(RION_Programmer.disp.getText().contains("...FIRMWARE UPDATE IS SUCCESSFUL...\r\n"));
		assertEquals(Color.green, RION_Programmer.disp.getBackground());
		// After success a new round starts, and its display no longer holds the SUCCESSFUL line.
		waitFor("Press any key to start programming.");
		assertFalse(RION_Programmer.disp.getText().contains("SUCCESSFUL"));
	}

	static void waitFor(String text) throws InterruptedException {
		// Polls every 50 ms up to 1200 times, about 60 seconds, then fails with the display's
		// text.
		for(int i = 0; !RION_Programmer.disp.getText().contains(text); i++) {
			assertTrue(i < 1200, "waiting for: " + text + "\n" + RION_Programmer.disp.getText());
			Thread.sleep(50);
		}
	}

	//A key, once the prompt shows
	static void press(String prompt) throws InterruptedException {
		waitFor(prompt);
		// Set only after the prompt shows, so the key lands at that wait and not earlier.
		RION_Programmer.tus = true;
	}
}

package sedona.sox;

import java.io.File;

/**
 * Stand-in for Sedona's SoxFile (stubs/, written for the R-ION Programmer, not Sedona's code): a local
 * file for SoxClient.putFile.
 */
public class SoxFile {
	final File file;

	SoxFile(File file) {
		this.file = file;
	}

	public static SoxFile make(File file) {
		return new SoxFile(file);
	}
}

package sedona.sox;

import sedona.Type;

/**
 * Stand-in for Sedona's SoxComponent (stubs/, written for the R-ION Programmer, not Sedona's code): a
 * component that SoxClient.load read from the device.
 */
public class SoxComponent {
	public final int id;
	public final Type type;

	SoxComponent(int id, Type type) {
		this.id = id;
		this.type = type;
	}
}

package sedona;

/**
 * Stand-in for Sedona's Slot (stubs/, written for the R-ION Programmer, not Sedona's code): a component
 * type's slot, by its index on the device and its name.
 */
public class Slot {
	public final int id;
	public final String name;

	public Slot(int id, String name) {
		this.id = id;
		this.name = name;
	}
}

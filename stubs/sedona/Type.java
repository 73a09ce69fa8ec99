package sedona;

/**
 * Stand-in for Sedona's Type (stubs/, written for the R-ION Programmer, not Sedona's code): a component
 * type's slots, in the order the device reports them.
 */
public class Type {
	public final Slot[] slots;

	public Type(Slot[] slots) {
		this.slots = slots;
	}
}

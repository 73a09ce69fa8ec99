package sedona;

/**
 * Stand-in for Sedona's Str (stubs/, written for the R-ION Programmer, not Sedona's code): a string value.
 */
public class Str extends Value {
	final String val;

	Str(String val) {
		this.val = val;
	}

	public static Str make(String val) {
		return new Str(val);
	}

	public String toString() {
		return val;
	}
}

package sedona;

/**
 * Stand-in for Sedona's Value (stubs/, written for the R-ION Programmer, not Sedona's code): an action's
 * argument, sent to the device as its text.
 */
public abstract class Value {
}

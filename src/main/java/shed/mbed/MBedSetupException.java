package shed.mbed;

/** Thrown when setting up the connection to an <tt>mbed</tt> fails. */
public class MBedSetupException extends RuntimeException {
	/**
	 * Unchecked, so callers need not catch it despite throws clauses.
	 */
	MBedSetupException(String message){
		super(message);
	}
}

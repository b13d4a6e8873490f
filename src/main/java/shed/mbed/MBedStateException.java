package shed.mbed;

/** Thrown when trying to use an <tt>mbed</tt> in a invalid state. */
public class MBedStateException extends IllegalStateException {
	/**
	 * Extends IllegalStateException, so handlers catching that also catch this.
	 */
	MBedStateException(String message){
		super(message);
	}

	MBedStateException(String message, Throwable cause) {
		super(message, cause);
	}
}

package shed.mbed;

/**
 * Listener for change of potentiometer value.
 */
@FunctionalInterface
public interface PotentiometerListener {
	/**
	 * Called when potentiometer value changes.
	 * @param value New potentiometer value.
	 */
	public void change(double value);
}

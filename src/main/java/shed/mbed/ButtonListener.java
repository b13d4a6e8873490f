package shed.mbed;

/**
 * Listener for change of a button state.
 */
@FunctionalInterface
public interface ButtonListener {
	/**
	 * Called when button is pressed/released.
	 * @param state State of button, {@code true} for pressed, {@code false} for released.
	 */
	public void changed(boolean state);
}

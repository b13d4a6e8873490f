package shed.mbed;

/**
 * Button of the EA MBed2 Board.
 */
public interface Button {
	/**
	 * Add the specified listener to this button.
	 * @param listener Listener, not {@code null}.
	 */
	public void addListener(ButtonListener listener);
	/**
	 * Remove the specified listener from this button, if present.
	 * @param listener Listener, not {@code null}.
	 */
	public void removeListener(ButtonListener listener);
	/**
	 * Check if this button is currently pressed.
	 * @return {@code true} if pressed, {@code false} otherwise.
	 */
	public boolean isPressed();
	
	/**
	 * Wait for this button to be pressed.
	 */
	public void blockUntilPressed();
	/**
	 * Remove all listeners from this button.
	 */
	public void removeAllListeners();
}

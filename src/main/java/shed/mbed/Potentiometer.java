package shed.mbed;

/**
 * A potentiometer on an mbed.
 */
public interface Potentiometer {
    /**
     * Get a current potentiometer value.
     * @return Potentiometer value.
     */
	public double getValue();
	
	/**
	 * Add a new listener object to get called when this
	 * potentiometer's value changes by more than {@link #getEpsilon()}.
	 * @param listener Listener to register.
	 * @see #getEpsilon()
	 */
	public void addListener(PotentiometerListener listener);

	/**
	 * Remove the specified listener, if present.
	 * @param listener Listener to remove, not {@code null}.
	 */
	public void removeListener(PotentiometerListener listener);

	/** Remove any listeners from this potentiometer. */
	public void removeAllListeners();
	
	/**
	 * Get the change in value that this potentiometer requires for its listeners to be updated.
	 * @return Change required for updating listeners.
	 * @see #setEpsilon(double)
	 */
	public double getEpsilon();

	/**
	 * Set the change in value this potentiometer requires for its listeners to be updated.
	 * @param value New epsilon value.
	 * @see #getEpsilon()
	 */
	public void setEpsilon(double value);
}

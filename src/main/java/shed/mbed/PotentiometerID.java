package shed.mbed;

/**
 * ID for a potentiometer on the board.
 */
public enum PotentiometerID {
	/**
	 * The number is the 1-based index used by getPotentiometer(int).
	 */
	POT1(1),
	POT2(2);
    
    private final int id;
    
    private PotentiometerID(int id){
        this.id = id;
    }
    
    int getId(){
        return this.id;
    }
}

package shed.mbed;

/**
 * ID for buttons on the board.
 */
public enum ButtonID {
	SW2('2'), SW3('3'), UP('u'),
	DOWN('d'), LEFT('l'), RIGHT('r'),
	/** Joystick fire. */
	FIRE('f');
    
    private final char id;
    
    ButtonID(char id){
        this.id = id;
    }
    
    /**
     * Get the char that represents this button.
     * @return Char.
     */
    char getID(){
        return this.id;
    }
    
    /**
     * Linear search over all constants; a char no button uses throws IllegalArgumentException, so
     * this never returns null.
     */
    static ButtonID fromChar(char c){
    	for (ButtonID bid : values())
    		if (bid.id == c)
    			return bid;
    	throw new IllegalArgumentException("The character " + c + " does not represent a  button.");
    }
}

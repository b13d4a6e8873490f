package shed.mbed;

/**
 * ID for buttons on the board.
 */
public enum ButtonID {
	SW2((int)'2'), SW3((int)'3'), UP((int)'u'),
	DOWN((int)'d'), LEFT((int)'l'), RIGHT((int)'r'),
	/** Joystick fire. */
	FIRE((int)'f');
    
    private final char id;
    
    ButtonID(int id){
        this.id = (char)id;
    }
    
    /**
     * Get the char that represents this button.
     * @return Char.
     */
    char getID(){
        return this.id;
    }
    
    static ButtonID fromChar(char c){
    	for (ButtonID bid : values())
    		if (bid.id == c)
    			return bid;
    	throw new IllegalArgumentException("The character " + c + " does not represent a  button.");
    }
}

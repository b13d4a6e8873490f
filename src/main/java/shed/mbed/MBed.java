package shed.mbed;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import jssc.SerialPort;

/**
 * Allows connection to and control of an <tt>mbed</tt> board. The board should be connected
 * over USB. The BAUD rate is 115200.
 * <p>
 * The board is connected automatically when calling the constructor. The serial port which to use
 * is discovered automatically on Windows, Linux and Mac OS X. The mbed board must be plugged in
 * and recognized by the operating system before calling the constructor however.
 * If the discovery fails the other constructor can be used to specify a serial port manually.
 * Every {@link MBed} object created by the constructor must be closed using the {@link #close()}
 * method to release the allocated serial port and other resources.
 * <p>
 * Once created, all hardware on the board is exposed and can be interacted with. The 7 buttons
 * are handled by the {@link Button} objects. Use {@link #readBoardAccelerometer()},
 * {@link #readShieldAccelerometer} and {@link #readBoardMagnetometer()} to get the values of the
 * accelerometers and the magnetometer. {@link #getHeading()} and {@link #getOrientation()} return
 * the heading and orientation reported by the board. Use {@link #readTemperature()} to read the
 * temperature on the board. The {@link #setBoardLED(int)} and {@link #setShieldLED(int)} methods
 * control LEDs on the board and shield respectively, use {@link #LED_RED}, {@link #LED_GREEN},
 * {@link #LED_BLUE} or any combination (by {@code OR}ing the values) to change what the LED
 * displays. Alternatively, use {@link #setBoardLED(Color)} or {@link #setShieldLED(Color)}.
 * <p>
 * Use {@link #setPiezo(double, double)} to play a signal at a certain volume and frequency on
 * the speaker on the shield. {@link #playNote(Note)} is the same, but accepts predefined notes
 * instead of frequencies. {@link #piezoOff()} will stop the tone.
 * <p>
 * Text can be printed or raw pixel data can be set on the LCD. This is done using 
 * {@link #printLCDText(int, int, String)} and {@link #setPixel(int, int, boolean)}.
 * {@link #clearLCD()} will turn off all pixels. The text will be printed starting at the given 
 * x and y coordinates and may be at most 255 characters long.
 * @see MBedSetupException
 * @see MBedStateException
 */
public class MBed implements AutoCloseable {
    /** LED on the shield and one the PCB will be off. **/
    public static final int LED_OFF     = 0;
    /** LED on the shield and one the PCB will show blue. **/
    public static final int LED_BLUE    = 1;
    /** LED on the shield and one the PCB will show green. **/
    public static final int LED_GREEN   = 2;
    /** LED on the shield and one the PCB will show cyan. **/
    public static final int LED_CYAN    = 3;
    /** LED on the shield and one the PCB will show red. **/
    public static final int LED_RED     = 4;
    /** LED on the shield and one the PCB will show magenta. **/
    public static final int LED_MAGENTA = 5;
    /** LED on the shield and one the PCB will show yellow. **/
    public static final int LED_YELLOW  = 6;
    /** LED on the shield and one the PCB will show white. **/
    public static final int LED_WHITE   = 7;
    /** Maximum frequency of the piezo buzzer. */
    public static final double PIEZO_MAX_FREQUENCY = 12000.0;
    /** Minimum frequency of the piezo buzzer. */
    public static final double PIEZO_MIN_FREQUENCY = 20.0;
    /**
     * Every request appends a command byte, flushes, then reads the reply; the methods that do
     * this are synchronized so two callers cannot read each other's replies.
     */
    private final MBedDataSerial port;
    private final Potentiometer[] potentiometers = new Potentiometer[]{
    	new PotentiometerImpl(this, 1),
    	new PotentiometerImpl(this, 2)
    };
    
    private final Map<ButtonID, ButtonImpl> buttonMap = new EnumMap<>(ButtonID.class);
    /**
     * Live unmodifiable view of the map's values, created while the map is still empty and filled
     * at the end of the constructor.
     */
    private final Collection<Button> buttons = Collections.unmodifiableCollection(buttonMap.values());
    
    /**
     * Tries to discover the serial port to which the mbed is connected and constructs a new
     * client object. Discovering the port is automatic on Windows, OS X and Linux.
     * If the discovery fails a {@link MBedSetupException} is thrown.
     * Use the other constructor to specify the serial port explicitly (the discovery 
     * method is not exposed). The BAUD rate of the connection is set to 115200. Make sure 
     * the board is plugged into the computer and properly recognized by the operating 
     * system when running this method, otherwise the serial port detection might fail.
     * @throws MBedSetupException If the port is not connecting, the board does not show it 
     * has reconnected or the port discovery fails.
     * @see MBed#discoverPort() 
     */
    public MBed() throws MBedSetupException{
    	// discoverPort yields null when no port is found; the other constructor turns that into
    	// MBedSetupException.
    	this(discoverPort());
    }
    
    /**
     * Construct an object to represent an <tt>mbed</tt> board connected to the serial port 
     * specified by {@code portName} at a BAUD rate 115200 and try to connect to it. Make sure 
     * the board is plugged into the computer and properly recognized by the operating system 
     * when running this method.
     * @param portName Name of serial port. Windows expects something like <tt>"\\\\.\\COM3"</tt>.
     * @throws MBedSetupException If {@code null} is supplied, the port is not connecting or the 
     * board does not show it has reconnected.
     * @see MBed#discoverPort() 
     */
    public MBed(String portName) throws MBedSetupException{
        if (portName == null)
            throw new MBedSetupException("Couldn't find MBed port... must supply manually.");
        
        this.port = new MBedDataSerial(portName);
        // try to connect, otherwise throw exception
        port.connect(SerialPort.BAUDRATE_115200);
        // check if the board can be reconnected
        port.appendBytes(Command.RECONNECT.ordinal());
        port.flush();
        // The board must echo the RECONNECT command byte back; any other reply closes the port and
        // fails construction before buttons exist.
        if (port.getByte() != Command.RECONNECT.ordinal()){
        	port.close();
        	throw new MBedSetupException("MBed hand-shake failed.");
        }
        // only do this when we know it has connected, otherwise interrupt 
        // could be trigger after creating exception leading to a bad reference
    	port.setSpecialCommandHandler(this::handleInterrupt);
        // add handles for all interrupts
    	for (ButtonID bid : ButtonID.values())
    		buttonMap.put(bid, new ButtonImpl(this, bid));
    }

    /**
     * Close the serial connection to the mbed. All attached action and potentiometer listeners are 
     * removed. Changes to this object's fields after calling this are undefined.
     * @throws MBedStateException If the port can not be closed.
     */
    @Override
    public synchronized void close() throws MBedStateException {
    	// turn off piezo
    	piezoOff();
    	// delete all listeners
    	for (Potentiometer p : potentiometers)
    		p.removeAllListeners();
    	// Each of the seven buttons loses its listeners; the buttons themselves stay in the map.
    	for (Button btn : buttonMap.values())
    		btn.removeAllListeners();
    	// short pause before closing the port
    	try{
    		Thread.sleep(50);
    	}catch (InterruptedException ex){}
    	// close communication to mbed
        port.close();
    }

    synchronized boolean getButtonState(ButtonID btn){
        if (btn == null)
            throw new NullPointerException("Button must be provided.");
        port.appendBytes(Command.READ_DIGITAL.ordinal());
        // The button's ID char follows the command byte; the board answers with a single boolean.
        port.appendChars(btn.getID());
        port.flush();
        return port.getBool();
    }
    
    /**
     * Collection of available buttons on the mbed. The returned collection will always have length 7. The collection is not 
     * modifiable ({@link Button#removeAllListeners()} can still be used).
     * @return All buttons {@link #getButton(ButtonID)} yields.
     * @see #getButton(ButtonID)
     */
    public Collection<Button> getButtons(){
    	// Same view on every call, so it always reflects the map.
    	return buttons;
    }
    
    /**
     * Get the button by the specified ID.
     * @param id ID of button.
     * @return Button.
     * @throws NullPointerException If {@code id} is {@code null}.
     * @see #getButtons()
     */
    public Button getButton(ButtonID id){
    	if (id == null)
    		throw new NullPointerException("id must not be null.");
    	// Never null for a non-null id, since the constructor puts every ButtonID into the map.
    	return buttonMap.get(id);
    }
    
    public synchronized double readTemperature(){
        port.appendBytes(Command.READ_TEMP.ordinal());
        port.flush();
        return port.getFloat();
    }

    public synchronized AccelerometerData readShieldAccelerometer(){
        port.appendBytes(Command.READ_SHIELD_ACCEL.ordinal());
        port.flush();
        
        // The three floats arrive in x, y, z order; reading them in another order would swap axes.
        float x = port.getFloat();
        float y = port.getFloat();
        float z = port.getFloat();
        return new AccelerometerData(x, y, z);
    }

    public synchronized AccelerometerData readBoardAccelerometer(){
        port.appendBytes(Command.READ_BOARD_ACCEL.ordinal());
        port.flush();
        
        float x = port.getFloat();
        float y = port.getFloat();
        float z = port.getFloat();
        return new AccelerometerData(x, y, z);
    }

    public synchronized MagnetometerData readBoardMagnetometer(){
        port.appendBytes(Command.READ_BOARD_MAGNO.ordinal());
        port.flush();
        
        float x = port.getFloat();
        float y = port.getFloat();
        float z = port.getFloat();
        return new MagnetometerData(x, y, z);
    }

    public synchronized Orientation getOrientation(){
        port.appendBytes(Command.GET_ORIENTATION.ordinal());
        port.flush();
        // The reply byte indexes Orientation in declaration order, so reordering the enum changes
        // its meaning; a value outside 0 to 6 throws ArrayIndexOutOfBoundsException.
        return Orientation.values()[port.getByte()];
    }

    public synchronized Orientation getSide(){
        port.appendBytes(Command.GET_SIDE.ordinal());
        port.flush();
        // Same byte-to-enum decoding as getOrientation.
        return Orientation.values()[port.getByte()];
    }
    
    /**
     * Get the potentiometer by the specified ID.
     * @param id ID of potentiometer.
     * @return Potentiometer.
     * @throws NullPointerException If {@code id} is {@code null}.
     */
    public Potentiometer getPotentiometer(PotentiometerID id){
    	if (id == null)
    		throw new NullPointerException("id must not be null.");
    	// POT1 maps to array element 0 and POT2 to element 1.
    	return getPotentiometer(id.getId());
    }
    
    /**
     * Get the potentiometer specified by the ID.
     * @param id Potentiometer ID. 
     * @return Potentiometer object with the given ID.
     * @throws IllegalArgumentException If {@code id} is not 1 or 2, potentiometers on the board.
     * @see #getPotentiometer(PotentiometerID)
     */
    @Deprecated
    public Potentiometer getPotentiometer(int id){
    	if (id != 1 && id != 2)
    		throw new IllegalArgumentException("Potentiometer ID must be either 1 or 2: " + id);
    	// IDs are 1-based; id 1 reads element 0.
    	return potentiometers[id - 1];
    }
    
    synchronized double readPotentiometer(int id){
    	if (id != 1 && id != 2)
    		throw new IllegalArgumentException("Potentiometer ID must be either 1 or 2: " + id);
    	// The ID is sent as an ASCII digit: 1 becomes '1', 2 becomes '2'.
    	char charID = (char) ('0' + id);
        port.appendBytes(Command.READ_POT.ordinal());
        port.appendChars(charID);
        port.flush();
        return port.getFloat();
    }
    
    public synchronized double getHeading(){
        port.appendBytes(Command.GET_HEADING.ordinal());
        port.flush();
        return port.getFloat();
    }
    
    /**
     * Set the combination of red, green and blue LEDs on the board. Use {@link #LED_RED}, 
     * {@link #LED_GREEN}, {@link #LED_BLUE} or an {@code OR}ed combination of those constants.
     * @param color Colour constant defined by this class.
     */
    public synchronized void setBoardLED(int color){
        port.appendBytes(Command.SET_BOARD_LED.ordinal());
        // The colour follows as its own value; constants combine by OR, e.g. LED_RED | LED_GREEN =
        // 4 | 2 = 6, the same as LED_YELLOW.
        port.appendBytes(color);
        port.flush();
    }
    
    /**
     * Set the red, green and blue LEDs.
     * @param redOn If {@code true} turn red on, otherwise turn red off.
     * @param greenOn If {@code true} turn green on, otherwise turn green off.
     * @param blueOn If {@code true} turn blue on, otherwise turn blue off.
     */
    public synchronized void setBoardLED(boolean redOn, boolean greenOn, boolean blueOn){
    	// Each flag contributes its bit or 0; red and blue on gives 4 | 1 = 5, LED_MAGENTA.
    	setBoardLED((redOn ? MBed.LED_RED : MBed.LED_OFF) | (greenOn ? MBed.LED_GREEN : MBed.LED_OFF) | (blueOn ? MBed.LED_BLUE : MBed.LED_OFF));
    }

    /**
     * Set the board LED on the PCB to show a specific color. Possible colors:
     * red, green, blue, cyan, purple, yellow, white and off. Depending on whether
     * their red, green and blue components are greater or less than 0.5 (128 out of 255).
     * @param color Color of LED. Not {@code null}.
     * @see Color
     */
    @Deprecated
    public synchronized void setBoardLED(Color color){
    	if (color == null)
    		throw new NullPointerException("Color must be provided.");
    	// Each component is compared with 128: Color(200, 100, 130) lights red and blue only.
    	setBoardLED(color.getRed() >= 128, color.getGreen() >= 128, color.getBlue() >= 128);
    }

    /**
     * Set the combination of red, green and blue LEDs on the shield. Use {@link #LED_RED}, 
     * {@link #LED_GREEN}, {@link #LED_BLUE} or an {@code OR}ed combination of those constants.
     * @param colour Colour constant defined by this class.
     */
    public synchronized void setShieldLED(int colour){
        port.appendBytes(Command.SET_SHIELD_LED.ordinal());
        port.appendBytes(colour);
        port.flush();
    }
    
    /**
     * Set the red, green and blue LEDs.
     * @param redOn If {@code true} turn red on, otherwise turn red off.
     * @param greenOn If {@code true} turn green on, otherwise turn green off.
     * @param blueOn If {@code true} turn blue on, otherwise turn blue off.
     */
    public synchronized void setShieldLED(boolean redOn, boolean greenOn, boolean blueOn){
    	setShieldLED((redOn ? MBed.LED_RED : MBed.LED_OFF) | (greenOn ? MBed.LED_GREEN : MBed.LED_OFF) | (blueOn ? MBed.LED_BLUE : MBed.LED_OFF));
    }

    /**
     * Set the board LED on the shield to show a specific color. Possible colors:
     * red, green, blue, cyan, purple, yellow, white and off. Depending on whether
     * their red, green and blue components are greater or less than 0.5 (128 out of 255).
     * @param colour Colour of LED. Not {@code null}.
     * @see Color
     */
    @Deprecated
    public synchronized void setShieldLED(Color colour){
    	if (colour == null)
    		throw new NullPointerException("Color must be provided.");
    	// Same 128 threshold as setBoardLED(Color).
    	setShieldLED(colour.getRed() >= 128, colour.getGreen() >= 128, colour.getBlue() >= 128);
    }
    
    /**
    * Set the piezo's volume and frequency. To turn it off, use {@link #piezoOff()}. To
    * play notes instead of frequencies, see {@link #playNote(Note)}
    * @param volume Volume in range <tt>[0.0, 1.0]</tt>.
    * @param freq Frequency in range <tt>[20.0, 12000.0]</tt>.
    * @see #playNote(Note)
    */
    public synchronized void setPiezo(double volume, double freq){
    	// Both bounds are inclusive: 20.0 and 12000.0 pass, 19.99 does not.
    	if (freq < PIEZO_MIN_FREQUENCY || freq > PIEZO_MAX_FREQUENCY)
        	throw new IllegalArgumentException("Frequency " + freq + " out of range. [" + PIEZO_MIN_FREQUENCY + ".." + PIEZO_MAX_FREQUENCY + "]");
        if (volume < 0 || volume > 1)
        	throw new IllegalArgumentException("Volume " + volume + " out of range. [0..1]");
        port.appendBytes(Command.SET_PIEZO.ordinal());
        // Sent as floats, volume first then frequency, so precision beyond float is dropped.
        port.appendFloats((float)volume, (float)freq);
        port.flush();
    }
    
    /**
     * Play the specified note at the highest volume the piezo supports or stop playing if {@code null}.
     * @see #piezoOff()
     * @see #setPiezo(double, double)
     */
    public void playNote(Note note){
    	// A null note means silence rather than an error.
    	if (note == null)
    		piezoOff();
    	else
    		setPiezo(1, note.getFreq());
    }

    /**
     * Turn the piezo off. To play something again, use {@link #setPiezo(double, double)}, or {@link #playNote(Note)}
     * if the sound should be related to a note.
     * @see #setPiezo(double, double) 
     * @see #playNote(Note)
     */
    public synchronized void piezoOff(){
        // Goes around setPiezo, whose range check would reject 10 Hz; the silence comes from
        // volume 0.
        port.appendBytes(Command.SET_PIEZO.ordinal());
        // volume 0 at 10Hz
        port.appendFloats(0, 10);
        port.flush();
    }
    
    /**
     * Print the given text, starting at the specified position.
     * @param x X position to start at, first column.
     * @param y Y position to start at, first row.
     * @param text Text to print, at most 255 characters long. If {@code null} or empty nothing is printed.
     * @throws IllegalArgumentException If {@code text} is longer than 255 characters.
     */
    public synchronized void printLCDText(int x, int y, String text){
    	// Checked before the length so empty text sends nothing at all, not even the cursor
    	// position.
    	if (text == null || text.isEmpty())
    		return;
    	
    	int len = text.length();
    	// The length is appended as a byte value right after PRINT_TEXT, which caps it at 255.
    	if (len > 255)
    		throw new IllegalArgumentException("Can not send strings with length greater than 255.");
    	
        // The position is set first; the text is then printed from there.
        port.appendBytes(Command.SET_LCD_POSITION.ordinal());
        port.appendBytes(x, y);
        port.appendBytes(Command.PRINT_TEXT.ordinal(), len);
        port.appendChars(text.toCharArray());
        port.flush(true);
    }
    
    /**
     * Turn off all pixels. 
     */
    public synchronized void clearLCD(){
        port.appendBytes(Command.CLEAR_LCD.ordinal());
        port.flush(true);
    }
    
    /**
     * Set the state of the pixel specified by {@code x} and {@code y}. Use {@link #clearLCD()}
     * to turn all pixels off.
     * @param x X position, column.
     * @param y Y position, row.
     * @param on {@code true} to turn the pixel on, {@code false} to turn it off.
     */
    public synchronized void setPixel(int x, int y, boolean on){
    	port.appendBytes(Command.SET_PIXEL.ordinal());
        // The pixel state is sent as 1 or 0 after the coordinates.
        port.appendBytes(x, y, on ? 1 : 0);
        port.flush();
    }
    
    /**
     * Blocks until another thread calls wake(); wait releases the monitor, so other synchronized
     * board calls can run meanwhile. An interrupt also ends the wait.
     */
    public void sleep(){
    	synchronized (this){
    		try{
    			this.wait();
    		}catch (InterruptedException ex){}
    	}
    }
    
    /**
     * Wakes every thread blocked in sleep() on this object.
     */
    public void wake(){
    	synchronized (this){
    		this.notifyAll();
    	}
    }
    
    /**
     * Add an action listener to the specified button that will call {@link #wake()}
     * when pressed.
     * @param button Button to listen to, not {@code null}.
     */
    public void wakeOnButton(ButtonID button){
    	// Only a press (state true) wakes; releases are ignored.
    	getButton(button).addListener((state) -> {
    		if (state)
    			wake();
    	});
    }
    
    /**
     * Add an action listener to the specified button that will call {@link #close()}
     * and exit the VM when pressed.
     * @param button Button to listen to, not {@code null}.
     * @see System#exit(int)
     */
    public void exitOnButton(ButtonID button){
    	// Exits with status 0 only on a press, after closing the board and a 50 ms pause.
    	getButton(button).addListener((state) -> {
    		if (state){
    			// stop listening to serial
    			close();
				try{
		    		Thread.sleep(50);
		    	}catch (InterruptedException ex){}
    			System.exit(0);
    		}
    	});
    }
    
    /**
     * Get the serial ID for the MBed. For MacOS and Linux returns the first matching
     * device file in <tt>/dev</tt>. On Windows queries the device list with <tt>wmic</tt>
     * and returns the COM port name.
     * @return Serial port ID or {@code null} if not found.
     */
    private static String discoverPort(){
    	try{
    		String portName;
    		
            // Windows: run wmic and take the text from "COM" up to the next ')', e.g. "(COM3)"
            // gives "COM3".
            if (isWindows()){
            	// parse the output of this:
            	// wmic path Win32_PnPEntity Where "Caption LIKE '%mbed Serial%'" Get Caption
            	// returns something like this
            	// Caption   
            	// mbed Serial Port (usbserial300) (COM3)
                BufferedReader reader = new BufferedReader(
                		new InputStreamReader(Runtime.getRuntime().exec("wmic path Win32_PnPEntity Where \"Caption LIKE '%mbed Serial%'\" Get Caption").getInputStream()));
                portName = null;
                String line;
                // The whole output is read even after a match; only the first line containing COM
                // counts.
                while ((line = reader.readLine()) != null)
                	if (portName == null){
                		int i = line.indexOf("COM");
                		if (i >= 0)
                			portName = line.substring(i, line.indexOf(')', i));
                	}
            } else if (isMac()){
                Path dir = Paths.get("/dev");
                // Only the first entry matching the pattern is used; directory order decides
                // between several boards.
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "tty.usbmodem*")) {
                    portName = null;
                    for (Path file : stream){
                        portName = file.toFile().getAbsolutePath();
                        break;
                    }
                }
            } else if (isUnix()){
            	Path dir = Paths.get("/dev");
	    		// The first ttyACM entry in /dev is taken.
	    		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "ttyACM*")) {
	    			portName = null;
	                for (Path file : stream){
		                portName = file.toFile().getAbsolutePath();
	                    break;
	                }
	    		}
            } else
            	// cannot discover port on unknown system
            	portName = null;
            // null when nothing matched, which the public constructor turns into
            // MBedSetupException.
            return portName;
    	}catch (IOException ex){
    		// An I/O failure during discovery is reported the same way as no port found.
    		return null;
    	}
    }
    
    /**
     * Read once at class load; the checks below are substring tests on the lower-cased name.
     */
    private static String OS = System.getProperty("os.name").toLowerCase();

    private static boolean isWindows(){
        return (OS.contains("win"));
    }

    private static boolean isMac(){
        return (OS.contains("mac"));
    }

    private static boolean isUnix(){
        // Matches names containing "nux"; other systems fall through to no discovery.
        return (OS.contains("nux"));
    }

	/**
	 * c1 is a button char, c2 the event: 'd' means pressed, 'u' released, any other event char is
	 * ignored. An unknown button char throws from fromChar.
	 */
	private void handleInterrupt(char c1, char c2) {
		ButtonImpl btn = buttonMap.get(ButtonID.fromChar(c1));
		if (btn != null)
			switch (c2){
				case 'd': // button pushed down
					btn.notifyListeners(true);
					break;
				case 'u': // button released
					btn.notifyListeners(false);
					break;
			}
	}
}

package shed.mbed;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A plain stand-in for the firmware of an mbed board with its application shield, for tests and
 * for trying the library without a board. It serves one end of a pty pair (made by socat) with
 * the protocol written down in {@link MBedDataSerial}: it answers every {@link Command} from the
 * state below, which a test sets, tells what it is told through {@link #told}, and sends an
 * event when a button is pressed or released with {@link #press(ButtonID, boolean)}.
 * <p>
 * Run with the path of a pty, it prints what it is told; typing a button's name (such as SW2)
 * presses and releases that button.
 */
public class MBedStandIn {
	public final Map<ButtonID, Boolean> buttons = new EnumMap<>(ButtonID.class);
	public final float[] potentiometers = {0, 0};
	public volatile float temperature;
	public final float[] boardAccelerometer = {0, 0, 0};
	public final float[] shieldAccelerometer = {0, 0, 0};
	public final float[] magnetometer = {0, 0, 0};
	public volatile float heading;
	public volatile Orientation orientation = Orientation.Up;
	public volatile Orientation side = Orientation.Up;
	/** What the board was told, a line each: LCD, LEDs, piezo, pixels. */
	public final BlockingQueue<String> told = new LinkedBlockingQueue<>();
	
	private final DataInputStream in;
	private final OutputStream out;
	private int lcdX, lcdY;
	
	public MBedStandIn(String path) throws IOException {
		in = new DataInputStream(new FileInputStream(path));
		out = new FileOutputStream(path);
		for (ButtonID id : ButtonID.values())
			buttons.put(id, false);
		Thread t = new Thread(this::serve);
		t.setDaemon(true);
		t.start();
	}
	
	/** Set a button's state and send the event to the host. */
	public void press(ButtonID id, boolean pressed) throws IOException {
		buttons.put(id, pressed);
		send(MBedDataSerial.TAG_EVENT, id.getID(), pressed ? 'd' : 'u');
	}
	
	private void serve(){
		try{
			for (;;){
				switch (Command.values()[in.readUnsignedByte()]){
					case READ_DIGITAL:
						reply(buttons.get(ButtonID.fromChar((char) in.readUnsignedByte())) ? 1 : 0);
						break;
					case READ_POT:
						reply(potentiometers[in.readUnsignedByte() - '1']);
						break;
					case READ_TEMP:
						reply(temperature);
						break;
					case READ_BOARD_ACCEL:
						reply(boardAccelerometer);
						break;
					case READ_SHIELD_ACCEL:
						reply(shieldAccelerometer);
						break;
					case READ_BOARD_MAGNO:
						reply(magnetometer);
						break;
					case SET_SHIELD_LED:
						told.add("SHIELD_LED " + in.readUnsignedByte());
						break;
					case SET_BOARD_LED:
						told.add("BOARD_LED " + in.readUnsignedByte());
						break;
					case SET_PIEZO:
						told.add("PIEZO " + readFloat() + " " + readFloat());
						break;
					case GET_ORIENTATION:
						reply(orientation.ordinal());
						break;
					case GET_SIDE:
						reply(side.ordinal());
						break;
					case GET_HEADING:
						reply(heading);
						break;
					case SET_LCD_POSITION:
						lcdX = in.readUnsignedByte();
						lcdY = in.readUnsignedByte();
						break;
					case PRINT_TEXT:
						byte[] text = new byte[in.readUnsignedByte()];
						in.readFully(text);
						told.add("LCD " + lcdX + "," + lcdY + " " + new String(text, "ISO-8859-1"));
						send(MBedDataSerial.TAG_DONE);
						break;
					case SET_PIXEL:
						told.add("PIXEL " + in.readUnsignedByte() + "," + in.readUnsignedByte() + " " + in.readUnsignedByte());
						break;
					case CLEAR_LCD:
						told.add("CLEAR_LCD");
						send(MBedDataSerial.TAG_DONE);
						break;
					case RECONNECT:
						reply(Command.RECONNECT.ordinal());
						break;
				}
			}
		}catch (IOException ex){
			// the line is gone
		}
	}
	
	private float readFloat() throws IOException {
		byte[] b = new byte[4];
		in.readFully(b);
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getFloat();
	}
	
	private void reply(int b) throws IOException {
		send(MBedDataSerial.TAG_REPLY, 1, b);
	}
	
	private void reply(float... values) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(2 + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) MBedDataSerial.TAG_REPLY).put((byte) (4 * values.length));
		for (float f : values)
			b.putFloat(f);
		write(b.array());
	}
	
	private void send(int... bytes) throws IOException {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) bytes[i];
		write(b);
	}
	
	private synchronized void write(byte[] b) throws IOException {
		out.write(b);
		out.flush();
	}
	
	public static void main(String[] args) throws Exception {
		MBedStandIn board = new MBedStandIn(args[0]);
		Thread printer = new Thread(() -> {
			try{
				for (;;)
					System.out.println(board.told.take());
			}catch (InterruptedException ex){}
		});
		printer.setDaemon(true);
		printer.start();
		System.out.println("mbed stand-in on " + args[0] + "; type a button (SW2, SW3, UP, DOWN, LEFT, RIGHT, FIRE) to press it.");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null){
			try{
				ButtonID id = ButtonID.valueOf(line.trim().toUpperCase());
				board.press(id, true);
				board.press(id, false);
			}catch (IllegalArgumentException ex){
				System.out.println("No such button: " + line);
			}
		}
	}
}

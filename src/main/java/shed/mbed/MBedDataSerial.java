package shed.mbed;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * Serial link to the firmware of an <tt>mbed</tt> board, 8N1.
 * <p>
 * Host to board: each command is its {@link Command} ordinal as one byte, followed by its
 * arguments as {@link MBed} appends them: an int or a char as one byte, a float as four bytes
 * (IEEE 754, least significant byte first). {@link Command#PRINT_TEXT} is followed by the
 * length of the text as one byte, then its characters.
 * <p>
 * Board to host: every message starts with a tag byte, so replies and button events can share
 * the line.
 * <ul>
 * <li>{@code 'R'} count byte, then that many bytes: a reply. Bytes and booleans are one byte,
 * floats four bytes as above. {@link Command#RECONNECT} is answered with its own ordinal.</li>
 * <li>{@code 'E'} button char, {@code 'd'} (pressed) or {@code 'u'} (released): a button event,
 * sent at any time, also between a command and its reply.</li>
 * <li>{@code 'D'}: sent once {@link Command#PRINT_TEXT} or {@link Command#CLEAR_LCD} has been
 * carried out.</li>
 * </ul>
 * Events are handed to the special command handler on a thread of their own, so it may call
 * back into the board.
 */
class MBedDataSerial {
	/**
	 * Tags are ints so they compare directly with the values taken from the received queue.
	 */
	static final int TAG_REPLY = 'R';
	static final int TAG_EVENT = 'E';
	static final int TAG_DONE = 'D';
	// how long to wait for the board to answer, in milliseconds
	private static final long TIMEOUT = 2000;
	
	private final String portName;
	private final SerialPort port;
	private final ByteArrayOutputStream message = new ByteArrayOutputStream();
	// bytes as they arrive, then sorted into replies and events
	private final BlockingQueue<Integer> received = new LinkedBlockingQueue<>();
	private final BlockingQueue<Integer> replies = new LinkedBlockingQueue<>();
	/**
	 * Counts 'D' confirmations. It starts at 0, so flush(true) waits until one arrives.
	 */
	private final Semaphore done = new Semaphore(0);
	private final Thread sorter = new Thread(this::sortReceived);
	/**
	 * Events run on their own single thread, so the sorter keeps sorting while a handler waits on
	 * getByte. Handlers run one at a time, in arrival order. The thread is a daemon, so it never
	 * keeps the JVM running.
	 */
	private final ExecutorService events = Executors.newSingleThreadExecutor((r) -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});
	/**
	 * Set by the caller's thread and read by the sorter, hence volatile.
	 */
	private volatile BiConsumer<Character, Character> handler;
	
	/**
	 * @param portName Name of the serial port, not yet opened.
	 */
	MBedDataSerial(String portName){
		this.portName = portName;
		this.port = new SerialPort(portName);
		// As a daemon, the sorter does not keep the JVM alive if close is never called.
		sorter.setDaemon(true);
	}
	
	/**
	 * Open the port at the given BAUD rate, 8N1.
	 * @param baud BAUD rate.
	 * @throws MBedSetupException If the port can not be opened or set up.
	 */
	void connect(int baud){
		try{
			if (!port.openPort() || !port.setParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE))
				throw new MBedSetupException("Could not set up port " + portName + ".");
			port.addEventListener((event) -> {
				try{
					// The event value is the number of bytes waiting, so 0 is skipped.
					if (event.isRXCHAR() && event.getEventValue() > 0)
						for (byte b : port.readBytes(event.getEventValue()))
							received.add(b & 0xFF);
				}catch (SerialPortException ex){}
			}, SerialPort.MASK_RXCHAR);
		}catch (SerialPortException ex){
			throw new MBedSetupException("Could not open port " + portName + ": " + ex.getMessage());
		}
		// A Thread can be started only once, so connect works once per instance.
		sorter.start();
	}
	
	void setSpecialCommandHandler(BiConsumer<Character, Character> handler){
		this.handler = handler;
	}
	
	void appendBytes(int... bytes){
		for (int b : bytes)
			message.write(b);
	}
	
	void appendChars(char... chars){
		// Only the low byte of each char is sent.
		for (char c : chars)
			message.write(c);
	}
	
	void appendFloats(float... floats){
		for (float f : floats){
			// Least significant byte first: 1.0f, bits 0x3F800000, is sent as 00 00 80 3F.
			int bits = Float.floatToIntBits(f);
			for (int shift = 0; shift < 32; shift += 8)
				message.write(bits >>> shift);
		}
	}
	
	/**
	 * Send the appended message.
	 * @throws MBedStateException If it can not be sent.
	 */
	void flush(){
		try{
			port.writeBytes(message.toByteArray());
		}catch (SerialPortException ex){
			throw new MBedStateException("Could not send to the board.", ex);
		}finally{
			// Reset even on failure, so unsent bytes never prefix the next command.
			message.reset();
		}
	}
	
	/**
	 * Send the appended message.
	 * @param await If {@code true} return only once the board confirms it has carried it out.
	 * @throws MBedStateException If it can not be sent or the board does not confirm in time.
	 */
	void flush(boolean await){
		flush();
		try{
			if (await && !done.tryAcquire(TIMEOUT, TimeUnit.MILLISECONDS))
				throw new MBedStateException("The board did not confirm the command.");
		}catch (InterruptedException ex){
			throw new MBedStateException("Interrupted waiting for the board.", ex);
		}
	}
	
	/**
	 * Read one byte of the board's reply.
	 * @return The byte, 0 to 255, or -1 if the board does not answer in time.
	 */
	int getByte(){
		try{
			Integer b = replies.poll(TIMEOUT, TimeUnit.MILLISECONDS);
			return b == null ? -1 : b;
		}catch (InterruptedException ex){
			return -1;
		}
	}
	
	boolean getBool(){
		return nextByte() != 0;
	}
	
	float getFloat(){
		int bits = 0;
		for (int shift = 0; shift < 32; shift += 8)
			bits |= nextByte() << shift;
		return Float.intBitsToFloat(bits);
	}
	
	/**
	 * Close the port.
	 * @throws MBedStateException If the port can not be closed.
	 */
	void close(){
		// The interrupt ends the sorter's blocking take. shutdown still runs events already
		// queued.
		sorter.interrupt();
		events.shutdown();
		try{
			if (!port.closePort())
				throw new MBedStateException("Could not close port " + portName + ".");
		}catch (SerialPortException ex){
			throw new MBedStateException("Could not close port " + portName + ".", ex);
		}
	}
	
	private int nextByte(){
		int b = getByte();
		if (b < 0)
			throw new MBedStateException("The board did not answer.");
		return b;
	}
	
	// sort what the board sends into replies, confirmations and button events
	private void sortReceived(){
		try{
			for (;;){
				int tag = received.take();
				if (tag == TAG_REPLY){
					// take blocks, so a reply split across several serial events is still read
					// whole.
					for (int count = received.take(); count > 0; count--)
						replies.add(received.take());
				}else if (tag == TAG_DONE){
					done.release();
				}else if (tag == TAG_EVENT){
					char button = (char) (int) received.take();
					char state = (char) (int) received.take();
					BiConsumer<Character, Character> h = handler;
					// Events that arrive while no handler is set are dropped. Unknown tags are
					// skipped byte by byte.
					if (h != null)
						events.execute(() -> h.accept(button, state));
				}
			}
		}catch (InterruptedException ex){}
	}
}

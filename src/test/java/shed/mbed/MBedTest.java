/*
 * Each test opens a fresh pty pair, with MBedStandIn on the device end and MBed on the library
 * end. It sets board state through MBedStandIn's public fields and checks what MBed reads back,
 * or, for commands that only set something, the line logged in told.
 */
package shed.mbed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import shed.PtyPair;

public class MBedTest {
	private PtyPair pair;
	private MBedStandIn board;
	private MBed mbed;
	
	@Before
	public void connect() throws Exception {
		pair = new PtyPair();
		// MBedStandIn must already be serving before MBed is built, since MBed's constructor waits
		// for a hand-shake reply.
		board = new MBedStandIn(pair.device);
		mbed = new MBed(pair.library);
	}
	
	@After
	public void close() throws Exception {
		mbed.close();
		pair.close();
	}
	
	/**
	 * Returns null after two seconds without a line, so a missing command fails the assertion
	 * instead of hanging.
	 */
	private String told() throws InterruptedException {
		return board.told.poll(2, TimeUnit.SECONDS);
	}
	
	@Test
	public void connectFailsWithoutPortOrHandShake() throws Exception {
		try{
			new MBed(null);
			fail();
		}catch (MBedSetupException ex){}
		try (PtyPair silent = new PtyPair()){
			// Nothing serves this pair's device end, so the hand-shake gets no reply.
			new MBed(silent.library);
			fail();
		}catch (MBedSetupException ex){
			assertEquals("MBed hand-shake failed.", ex.getMessage());
		}
	}
	
	@Test
	public void sensorsReturnTheBoardsValues(){
		board.temperature = 21.5f;
		board.boardAccelerometer[2] = 9.81f;
		board.shieldAccelerometer[0] = -1.25f;
		board.magnetometer[1] = 0.5f;
		board.heading = 270f;
		board.orientation = Orientation.Left;
		board.side = Orientation.Back;
		// The values are exact in float, so zero deltas hold after the four-byte trip.
		assertEquals(21.5, mbed.readTemperature(), 0);
		assertEquals(9.81f, mbed.readBoardAccelerometer().getZ(), 0);
		assertEquals(-1.25f, mbed.readShieldAccelerometer().getX(), 0);
		assertEquals(0.5f, mbed.readBoardMagnetometer().getY(), 0);
		assertEquals(270, mbed.getHeading(), 0);
		assertEquals(Orientation.Left, mbed.getOrientation());
		assertEquals(Orientation.Back, mbed.getSide());
	}
	
	@Test
	public void ledsTakeConstantsBooleansAndColours() throws Exception {
		// The logged bytes show the colour bits: blue 1, green 2, red 4, so red with blue is 5,
		// (false, true, true) is 3, and yellow, red with green, is 6.
		mbed.setBoardLED(MBed.LED_RED | MBed.LED_BLUE);
		assertEquals("BOARD_LED 5", told());
		mbed.setBoardLED(false, true, true);
		assertEquals("BOARD_LED 3", told());
		mbed.setBoardLED(Color.YELLOW);
		assertEquals("BOARD_LED 6", told());
		mbed.setShieldLED(MBed.LED_WHITE);
		assertEquals("SHIELD_LED 7", told());
		mbed.setShieldLED(true, false, false);
		assertEquals("SHIELD_LED 4", told());
		mbed.setShieldLED(Color.BLUE);
		assertEquals("SHIELD_LED 1", told());
	}
	
	@Test
	public void piezoPlaysChecksItsRangeAndTurnsOff() throws Exception {
		mbed.setPiezo(0.5, 1000);
		assertEquals("PIEZO 0.5 1000.0", told());
		mbed.playNote(Note.A4);
		assertEquals("PIEZO 1.0 440.0", told());
		mbed.piezoOff();
		assertEquals("PIEZO 0.0 10.0", told());
		// Volume 1.5 and 19 Hz are refused, and the next logged line is the CLEAR_LCD, so neither
		// bad call reached the board.
		for (double[] bad : new double[][]{{1.5, 440}, {0.5, 19}})
			try{
				mbed.setPiezo(bad[0], bad[1]);
				fail();
			}catch (IllegalArgumentException ex){}
		mbed.clearLCD();
		assertEquals("CLEAR_LCD", told());
	}
	
	@Test
	public void lcdPrintsAtPositionClearsAndSetsPixels() throws Exception {
		// The position travels in SET_LCD_POSITION, which logs nothing, and MBedStandIn puts it
		// into the following PRINT_TEXT line.
		mbed.printLCDText(3, 12, "Hello, world");
		assertEquals("LCD 3,12 Hello, world", told());
		// Empty text must log nothing, because the next poll expects the 255-character line.
		mbed.printLCDText(0, 0, "");
		// 255 is the most the one-byte length can carry, and one more character is refused.
		char[] longest = new char[255];
		java.util.Arrays.fill(longest, 'x');
		mbed.printLCDText(0, 0, new String(longest));
		assertEquals("LCD 0,0 " + new String(longest), told());
		try{
			mbed.printLCDText(0, 0, new String(longest) + "x");
			fail();
		}catch (IllegalArgumentException ex){}
		mbed.setPixel(5, 6, true);
		assertEquals("PIXEL 5,6 1", told());
		mbed.clearLCD();
		assertEquals("CLEAR_LCD", told());
	}
	
	@Test
	public void buttonEventsReachListenersWhileQueriesRun() throws Exception {
		assertEquals(7, mbed.getButtons().size());
		BlockingQueue<Boolean> states = new LinkedBlockingQueue<>();
		board.temperature = -40.25f;
		// Listeners run on the event thread while MBedDataSerial's sorter keeps filling replies,
		// so this nested read can complete.
		ButtonListener listener = (state) -> {
			// a listener may call back into the board
			if (mbed.readTemperature() == -40.25)
				states.add(state);
		};
		Button sw2 = mbed.getButton(ButtonID.SW2);
		sw2.addListener(listener);
		AtomicBoolean repliesRight = new AtomicBoolean(true);
		// Events arrive between these commands and their replies, and no reply may take in event
		// bytes.
		Thread queries = new Thread(() -> {
			for (int i = 0; i < 200; i++)
				if (mbed.readTemperature() != -40.25)
					repliesRight.set(false);
		});
		queries.start();
		for (int i = 0; i < 20; i++){
			board.press(ButtonID.SW2, true);
			board.press(ButtonID.SW2, false);
		}
		queries.join();
		assertTrue(repliesRight.get());
		for (int i = 0; i < 20; i++){
			assertEquals(true, states.poll(2, TimeUnit.SECONDS));
			assertEquals(false, states.poll(2, TimeUnit.SECONDS));
		}
		
		board.press(ButtonID.FIRE, true);
		assertTrue(mbed.getButton(ButtonID.FIRE).isPressed());
		assertFalse(sw2.isPressed());
		
		sw2.removeListener(listener);
		// The 200 ms delay lets blockUntilPressed record its press count first, since it waits
		// only for presses after that. With the listener removed, states stays empty.
		Thread presser = new Thread(() -> {
			try{
				Thread.sleep(200);
				board.press(ButtonID.SW2, true);
			}catch (Exception ex){}
		});
		presser.start();
		sw2.blockUntilPressed();
		assertTrue(sw2.isPressed());
		assertNull(states.poll(200, TimeUnit.MILLISECONDS));
	}
	
	@Test
	public void wakeOnButtonEndsSleep() throws Exception {
		mbed.wakeOnButton(ButtonID.UP);
		// sleep blocks, so it runs on its own thread, and the 100 ms pause lets it start before UP
		// is pressed.
		Thread sleeper = new Thread(mbed::sleep);
		sleeper.start();
		Thread.sleep(100);
		board.press(ButtonID.UP, true);
		sleeper.join(2000);
		assertFalse(sleeper.isAlive());
	}
	
	@Test
	public void potentiometerListenerIsCalledOnlyPastEpsilon() throws Exception {
		board.potentiometers[1] = 0.5f;
		Potentiometer pot = mbed.getPotentiometer(PotentiometerID.POT2);
		assertEquals(0.5, pot.getValue(), 0);
		BlockingQueue<Double> values = new LinkedBlockingQueue<>();
		pot.setEpsilon(0.1);
		pot.addListener(values::add);
		// The board sends no potentiometer events, so changes must be found by polling, and the
		// pause lets 0.5 be taken as the starting value.
		Thread.sleep(300);
		board.potentiometers[1] = 0.55f;
		// 0.55 is 0.05 from 0.5, under the 0.1 epsilon, so nothing is delivered, while 0.75 is
		// 0.25 away and is delivered.
		assertNull(values.poll(400, TimeUnit.MILLISECONDS));
		board.potentiometers[1] = 0.75f;
		assertEquals(0.75, values.poll(2, TimeUnit.SECONDS), 0);
	}
}

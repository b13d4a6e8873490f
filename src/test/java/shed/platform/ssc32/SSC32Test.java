/*
 * Runs the SSC32 classes against SSC32StandIn on a fresh pty pair per test, and takes each command
 * the controller sends as one entry of its lines queue. The tests cover servo moves and limits,
 * group moves, outputs and inputs, channel checks, frames, a missing port and a port chosen by
 * typing. Teardown requires the controller to stop running on close before socat is ended.
 */
package shed.platform.ssc32;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jssc.SerialPortException;
import jssc.SerialPortList;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import shed.PtyPair;

public class SSC32Test {
    private PtyPair pair;
    private SSC32StandIn standIn;
    private SSC32 ssc;

    @Before
    public void open() throws Exception {
        pair = new PtyPair();
        standIn = new SSC32StandIn(pair.device);
        ssc = new SSC32(pair.library);
    }

    @After
    public void close() throws Exception {
        ssc.close();
        assertFalse(ssc.isRunning());
        pair.close();
    }

    private String line() throws InterruptedException {
        return standIn.lines.poll(2, TimeUnit.SECONDS);
    }

    @Test
    public void servoMovesWithinItsLimitsAndReadsBack() throws Exception {
        assertTrue(ssc.isRunning());
        Servo servo = new Servo(ssc, 3);
        // A new Servo sends the centre pulse, 1500, at once.
        assertEquals("S#3 P1500 ", line());
        // The target 3000 is cut to 2500, and after setLimits(1000, 2000) the target 600 is raised
        // to 1000.
        servo.setTargetLocation(3000);
        assertEquals("S#3 P2500 ", line());
        servo.setLimits(1000, 2000);
        servo.setTargetLocation(600);
        assertEquals("S#3 P1000 ", line());
        // Rated moves append S with the speed, and timed moves append T with the time.
        servo.setLocationRated(1200, 100);
        assertEquals("S#3 P1200 S100 ", line());
        servo.setLocationTimed(1870, 50);
        assertEquals("S#3 P1870 T50 ", line());
        assertEquals(1870, servo.getCurrentLocation());
        assertEquals(1870, servo.getTargetLocation());
        // Limits must lie within 500 to 2500: 499 and 2501 sit just outside, and a reversed pair
        // is refused too.
        for (int[] bad : new int[][]{{499, 2000}, {500, 2501}, {2000, 1000}})
            try {
                servo.setLimits(bad[0], bad[1]);
                fail();
            } catch (IllegalArgumentException ex) {}
    }

    @Test
    public void groupModeSendsOneTimedLine() throws Exception {
        Servo first = new Servo(ssc, 0);
        Servo second = new Servo(ssc, 1);
        line();
        line();
        ssc.startGroupMode();
        first.setTargetLocation(1000);
        second.setTargetLocation(2000);
        // In group mode nothing goes out until endGroupMode, which sends both targets in one line
        // ending in T and the given time.
        assertNull(standIn.lines.poll(200, TimeUnit.MILLISECONDS));
        ssc.endGroupMode(800);
        String group = line();
        assertTrue(group, group.startsWith("S#") && group.contains("#0 P1000") && group.contains("#1 P2000") && group.endsWith("T800"));
        // The move lasts 800 ms, so isMoving is true at once and false after a second.
        assertTrue(ssc.isMoving());
        Thread.sleep(1000);
        assertFalse(ssc.isMoving());
        assertEquals(2000, second.getCurrentLocation());
    }

    @Test
    public void outputsAndInputsFollowTheController() throws Exception {
        // The output starts high on the controller, yet constructing it sends L, so construction
        // drives a high output low.
        standIn.outputsHigh[31] = true;
        DiscreteOutput output = new DiscreteOutput(ssc, 31);
        assertEquals("S#31 L", line());
        output.setState(true);
        assertEquals("S#31 H", line());
        output.setState(false);
        assertEquals("S#31 L", line());
        assertFalse(standIn.outputsHigh[31]);

        standIn.digitalInputs[0] = true;
        standIn.latchedInputs[1] = true;
        standIn.analogInputs[3] = 200;
        // A reads index 0 of digitalInputs and B reads index 1 of latchedInputs, while C is unset
        // and reads false.
        assertTrue(new DigitalInput(ssc, 'A').readState());
        assertTrue(new LatchedDigitalInput(ssc, 'B').readState());
        assertFalse(new DigitalInput(ssc, 'C').readState());
        // 200 does not fit a signed byte and comes back as -56, hence the cast.
        assertEquals((byte) 200, new AnalogInput(ssc, 3).readState());
        // The queries as sent are A, BL for the latched read of B, C, and VD for analog channel 3.
        assertEquals(Arrays.asList("A", "BL", "C", "VD"), Arrays.asList(line(), line(), line(), line()));
        assertEquals(4, ssc.getInputs().size());
        assertEquals(Arrays.asList(output), ssc.getOutputs());

        // Sequencer arguments go out separated by spaces, with one space at the end.
        ssc.sendSequencerCommand("PL", "0", "SQ", "1");
        assertEquals("PL 0 SQ 1 ", line());
    }

    @Test
    public void badChannelsAreRefused() throws Exception {
        // Servo 7 holds channel 7, so a DiscreteOutput on 7 is refused, even though 32 is the
        // first output number refused for range. Analog 4 and digital E are out of range.
        new Servo(ssc, 7);
        for (Runnable bad : new Runnable[]{
                () -> new AnalogInput(ssc, 4),
                () -> new DigitalInput(ssc, 'E')})
            try {
                bad.run();
                fail();
            } catch (IllegalArgumentException ex) {}
        try {
            new DiscreteOutput(ssc, 32);
            fail();
        } catch (IllegalArgumentException ex) {}
        try {
            new DiscreteOutput(ssc, 7);
            fail();
        } catch (IllegalArgumentException ex) {}
        // Analog channel 0 and digital input A share a channel, so A is refused once analog 0
        // exists.
        new AnalogInput(ssc, 0);
        try {
            new DigitalInput(ssc, 'A');
            fail();
        } catch (IllegalArgumentException ex) {}
    }

    @Test
    public void frameTakesCurrentTargetsOrSetPositions() throws Exception {
        Servo servo = new Servo(ssc, 2);
        Servo other = new Servo(ssc, 4);
        servo.setTargetLocation(1800);
        Frame frame = ssc.createFrame();
        // A servo not yet set gives -1. setPositionsFromCurrent fills in the targets, 1800 and the
        // 1500 centre, and setServoPosition then stores 100 for one servo.
        assertEquals(-1, frame.getServoPosition(servo));
        frame.setPositionsFromCurrent();
        assertEquals(1800, frame.getServoPosition(servo));
        assertEquals(1500, frame.getServoPosition(other));
        frame.setServoPosition(other, 100);
        assertEquals(100, frame.getServoPosition(other));
    }

    @Test(expected = SerialPortException.class)
    public void missingPortIsRefused() throws Exception {
        new SSC32(new File("target", "no-such-port").getAbsolutePath());
    }

    @Test
    public void portIsChosenByTyping() throws Exception {
        // the ports offered are the system's serial devices: give the stand-in's line such a name
        String device = "/dev/ttyUSB" + (100 + (System.currentTimeMillis() % 900));
        try {
            Files.createSymbolicLink(Paths.get(device), Paths.get(pair.library).toRealPath());
        } catch (Exception ex) {
            // Without write access to /dev the test is skipped, not failed.
            Assume.assumeNoException("needs to write to /dev", ex);
        }
        InputStream in = System.in;
        PrintStream out = System.out;
        try {
            // The typed index is the link's place in jssc's port list, and the prompt must still
            // return the device after the two other lines that come before it.
            int index = Arrays.asList(SerialPortList.getPortNames()).indexOf(device);
            ByteArrayOutputStream shown = new ByteArrayOutputStream();
            System.setIn(new ByteArrayInputStream(("x\nr\n" + index + "\n").getBytes()));
            System.setOut(new PrintStream(shown));
            assertEquals(device, SSC32.getPortFromTerminal());
            assertTrue(shown.toString().contains(index + ": " + device));
        } finally {
            System.setIn(in);
            System.setOut(out);
            Files.delete(Paths.get(device));
        }
    }
}

/*
 * Builds a Twitch on the library end of a pty pair, and checks how its joints turn degrees into
 * pulse widths and how a gait sequence plays. Setup expects eighteen centring lines at 1500, one
 * per joint, and teardown closes the controller the joints share.
 */
package shed.platform.twitch;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import shed.PtyPair;
import shed.platform.ssc32.SSC32StandIn;
import shed.platform.twitch.gait.GaitPosition;
import shed.platform.twitch.gait.GaitSequence;

public class TwitchTest {
    private PtyPair pair;
    private SSC32StandIn standIn;
    private Twitch twitch;

    @Before
    public void open() throws Exception {
	pair = new PtyPair();
	standIn = new SSC32StandIn(pair.device);
	twitch = new Twitch(pair.library);
	for (int i = 0; i < 18; i++)
	    assertTrue(standIn.lines.poll(2, TimeUnit.SECONDS).endsWith(" P1500 "));
    }

    @After
    public void close() throws Exception {
	twitch.getLeftRear().getHip().getController().close();
	pair.close();
    }

    @Test
    public void jointsTurnInDegreesWithinBounds() throws Exception {
	// The joints use channels 0-2, 4-6, 8-10, 16-18, 20-22 and 24-26.
	for (int channel : new int[]{0, 1, 2, 4, 5, 6, 8, 9, 10, 16, 17, 18, 20, 21, 22, 24, 25, 26})
	    assertEquals(1500, standIn.pulseWidths[channel]);
	TwitchServo right = twitch.getRightRear().getHip();
	TwitchServo left = twitch.getLeftRear().getHip();
	// 10 degrees sends 1544 to the right rear hip but 1356 to the left one, so the two sides turn
	// in opposite directions.
	right.setPosition(10);
	assertEquals("S#0 P1544 ", standIn.lines.poll(2, TimeUnit.SECONDS));
	left.setPosition(10);
	assertEquals("S#18 P1356 ", standIn.lines.poll(2, TimeUnit.SECONDS));
	// getPosition queries with QP and converts the answer back, hence the 1.1-degree tolerance.
	assertEquals(10, right.getPosition(), 1.1);
	assertEquals(10, left.getPosition(), 1.1);
	assertEquals("QP0", standIn.lines.poll(2, TimeUnit.SECONDS));
	assertEquals("QP18", standIn.lines.poll(2, TimeUnit.SECONDS));
	// 200 and -200 degrees are beyond range, so the hip stops at 2300 and the ankle at 1900.
	right.setPosition(200);
	assertEquals("S#0 P2300 ", standIn.lines.poll(2, TimeUnit.SECONDS));
	twitch.getRightFront().getAnkle().setPosition(-200);
	assertEquals("S#10 P1900 ", standIn.lines.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void gaitPlaysPositionsInTimeOrder() throws Exception {
	TwitchServo hip = twitch.getRightRear().getHip();
	TwitchServo knee = twitch.getLeftCentre().getKnee();
	GaitSequence sequence = new GaitSequence();
	// Positions are added out of order but play sorted by time: the hip at 10, 20 and 30 degrees
	// and the knee at 0 (P1700). Each line carries T200, the gap to the time before.
	int[] times = {600, 200, 400};
	for (int time : times){
	    GaitPosition position = new GaitPosition();
	    position.setPosition(hip, time / 20.0);
	    position.setPosition(knee, 0);
	    sequence.addPosition(position, time);
	}
	sequence.play();
	long start = System.currentTimeMillis();
	String[] hipPulses = {"#0 P1544 ", "#0 P1638 ", "#0 P1733 "};
	for (int i = 0; i < 3; i++){
	    String line = standIn.lines.poll(2, TimeUnit.SECONDS);
	    long at = System.currentTimeMillis() - start;
	    assertTrue(line, line.startsWith("S#") && line.contains(hipPulses[i]) && line.contains("#21 P1700 ") && line.endsWith("T200"));
	    // Line i is due 200·i ms after play, within -50 to +400 ms.
	    assertTrue(at + " ms", at >= 200 * i - 50 && at < 200 * i + 400);
	}
    }
}

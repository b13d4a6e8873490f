/*
 * Keeps GaitPositions sorted by time in milliseconds and plays them on one background thread. Each
 * move is scheduled at the previous entry's time, with a duration covering the gap, so it finishes
 * at its own time.
 */
package shed.platform.twitch.gait;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jssc.SerialPortException;

public class GaitSequence{

    /**
     * One static thread serves every sequence, so moves from overlapping plays run one after
     * another.
     */
    private static final ScheduledExecutorService threadPool = Executors.newSingleThreadScheduledExecutor();

    LinkedList<GaitPair> sequence = new LinkedList<>();

    public void addPosition(GaitPosition position, int time){
	if (sequence.isEmpty())     sequence.addFirst(new GaitPair(position, time));
	else
	    if (time <= sequence.getFirst().getTime())  sequence.addFirst(new GaitPair(position, time));
	    else
		if (time >= sequence.getLast().getTime())   sequence.addLast(new GaitPair(position, time));
		else
		{
		    // insert before the first entry with a later time
		    ListIterator<GaitPair> it = sequence.listIterator();
		    while (it.hasNext())
			if (time < it.next().getTime()){
			    // Stepping back puts the cursor before the later entry, so the add lands ahead of
			    // it.
			    it.previous();
			    it.add(new GaitPair(position, time));
			    return;
			}
		}
    }

    public void play(){
	long base = System.currentTimeMillis();
	int lastTime = 0;
	for (GaitPair p : sequence){
	    final GaitPosition position = p.getPosition();
	    // Entries at 0, 500 and 1200 start at 0, 0 and 500 ms, with durations 0, 500 and 700.
	    final int duration = p.getTime() - lastTime;
	    threadPool.schedule(() ->
	    {
		try{
		    position.moveToPositions(duration);
		} catch (SerialPortException ex){
		    // A failed move is only printed; later scheduled moves still run.
		    ex.printStackTrace();
		}
		return null;
	    }, base + lastTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	    lastTime = p.getTime();
	}
    }

}

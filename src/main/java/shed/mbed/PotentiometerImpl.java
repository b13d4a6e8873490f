/*
 * Reads the potentiometer through the owning MBed and reports changes by polling. The daemon
 * polling thread is built in the constructor but started by the first addListener, which also
 * creates the listener list. After that, every 100 ms it reads the value and calls each listener
 * when the change since the last reported value exceeds epsilon.
 */
package shed.mbed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PotentiometerImpl implements Potentiometer {
	// time between checks for value changes
	private static final long CHANGE_THREAD_DELAY = 100;
	private static final double DEFAULT_EPSILON = 0.0001;
	private double epsilon;
	private final MBed mbed;
	private final int id;
	private List<PotentiometerListener> listeners;
	private Thread changeThread;
	
	/**
	 * @param mbed Board the potentiometer belongs to.
	 * @param id Potentiometer ID, 1 or 2.
	 */
	PotentiometerImpl(MBed mbed, int id){
		if (id != 1 && id != 2)
    		throw new IllegalArgumentException("Potentiometer ID must be either 1 or 2: " + id);
		this.mbed = mbed;
		this.id = id;
		this.epsilon = DEFAULT_EPSILON;
		this.listeners = null;
		// Not started here; starting it in addListener guarantees listeners is non-null when the
		// loop reads it.
		this.changeThread = setupChangeThread();
	}
	
	@Override
	public double getValue(){
		return mbed.readPotentiometer(id);
	}

	@Override
	public void addListener(PotentiometerListener listener){
		synchronized (this){
			if (listeners == null){
				listeners = Collections.synchronizedList(new ArrayList<>());
				changeThread.start();
			}
			listeners.add(listener);
		}
	}
	
	@Override
	public void removeAllListeners(){
		if (listeners != null)
			listeners.clear();
	}

	@Override
	public void removeListener(PotentiometerListener listener){
		if (listeners != null)
			listeners.remove(listener);
	}
	
	@Override
	public double getEpsilon(){
		return epsilon;
	}

	@Override
	public void setEpsilon(double epsilon){
		this.epsilon = epsilon;
	}
	
	private Thread setupChangeThread(){
		Thread t = new Thread(() -> {
			boolean initialised = false;
			double lastValue = 0;
			while (true)
				try{
					Thread.sleep(CHANGE_THREAD_DELAY);
					if (!listeners.isEmpty()){
						// The first reading becomes the baseline, so the first pass normally
						// reports nothing.
						if (!initialised){
							lastValue = getValue();
							initialised = true;
						}
						double currentValue = getValue();
						// lastValue only moves on a report: with epsilon 0.0001, drifting 0.5,
						// 0.50006, 0.50012 notifies at 0.50012.
						if (Math.abs(currentValue - lastValue) > epsilon){
							lastValue = currentValue;
							listeners.forEach((e) -> {
								e.change(currentValue);
							});
						}
					}
				}catch (InterruptedException ex){}
		});
		t.setDaemon(true);
		return t;
	}

}

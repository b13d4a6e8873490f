package shed.mbed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class ButtonImpl implements Button {
	private final MBed mbed;
	private final ButtonID id;
	private final List<ButtonListener> listeners = new CopyOnWriteArrayList<>();
	// number of presses seen, so that a waiting thread knows a new one came
	private long presses = 0;
	
	/**
	 * @param mbed Board the button belongs to.
	 * @param id ID of the button.
	 */
	ButtonImpl(MBed mbed, ButtonID id){
		this.mbed = mbed;
		this.id = id;
	}
	
	@Override
	public void addListener(ButtonListener listener){
		listeners.add(listener);
	}
	
	@Override
	public void removeListener(ButtonListener listener){
		listeners.remove(listener);
	}
	
	@Override
	public boolean isPressed(){
		return mbed.getButtonState(id);
	}
	
	@Override
	public synchronized void blockUntilPressed(){
		long seen = presses;
		try{
			while (presses == seen)
				wait();
		}catch (InterruptedException ex){}
	}
	
	@Override
	public void removeAllListeners(){
		listeners.clear();
	}
	
	/**
	 * Tell every listener the new state of this button.
	 * @param state {@code true} if pressed, {@code false} if released.
	 */
	void notifyListeners(boolean state){
		if (state)
			synchronized (this){
				presses++;
				notifyAll();
			}
		for (ButtonListener listener : listeners)
			listener.changed(state);
	}
}

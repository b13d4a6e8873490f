package shed.mbed;

/** Values read from the accelerometer along its three axes. */
public class AccelerometerData {
	private final float x;
	private final float y;
	private final float z;
	
	AccelerometerData(float x, float y, float z){
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public float getX(){
		return x;
	}
	
	public float getY(){
		return y;
	}
	
	public float getZ(){
		return z;
	}
}

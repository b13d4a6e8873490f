package shed.mbed;

/** Values read from the magnetometer along its three axes. */
public class MagnetometerData {
	private final float x;
	private final float y;
	private final float z;
	
	MagnetometerData(float x, float y, float z){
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

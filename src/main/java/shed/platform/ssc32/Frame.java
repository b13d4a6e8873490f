package shed.platform.ssc32;

import java.util.HashMap;
import java.util.Map;

public class Frame {
    private final Map<SSC32Output, Integer> servoPositions = new HashMap<>();

    private final SSC32 controller;
    private int time;

    Frame(SSC32 controller){
        this.controller = controller;
        time = 0;
    }

    public void setPositionsFromCurrent(){
        controller.getOutputStream()
                .filter(output -> output instanceof Servo)
                .forEach(output -> {
                    servoPositions.put(output, ((Servo) output).getTargetLocation());
                });
    }

    public void setServoPosition(SSC32Output servo, int position){
        if(position < 0){
            position = 0;
        } else if(position > 255){
            position = 255;
        }

        servoPositions.put(servo, position);
    }

    public int getServoPosition(SSC32Output servo){
        Integer pos = servoPositions.get(servo);
        return pos == null ? -1 : pos;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}

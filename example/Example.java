import shed.mbed.ButtonID;
import shed.mbed.MBed;
import shed.mqtt.MQTT;
import shed.mqtt.MQTTException;

/**
 * Each press of SW2 reads the board's temperature, prints it on the LCD, lights the board LED
 * and publishes it on topic "temperature". FIRE exits.
 * Arguments: broker URI, broker port, and the board's serial port (discovered when left out).
 */
public class Example {
    public static void main(String[] args) throws Exception {
        MQTT mqtt = new MQTT(args[0], Integer.parseInt(args[1]));
        mqtt.connect();
        MBed mbed = args.length > 2 ? new MBed(args[2]) : new MBed();
        mbed.exitOnButton(ButtonID.FIRE);
        mbed.getButton(ButtonID.SW2).addListener(pressed -> {
            if (!pressed)
                return;
            double temperature = mbed.readTemperature();
            mbed.printLCDText(0, 0, String.format("%.1f C", temperature));
            mbed.setBoardLED(temperature > 25 ? MBed.LED_RED : MBed.LED_GREEN);
            try {
                mqtt.publishString("temperature", String.format("%.1f", temperature));
                System.out.println("Published " + temperature);
            } catch (MQTTException ex) {
                ex.printStackTrace();
            }
        });
        mbed.sleep();
    }
}

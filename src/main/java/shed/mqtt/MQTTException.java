package shed.mqtt;

/** Thrown when an MQTT action fails or is not possible. */
public class MQTTException extends Exception {
  MQTTException(String message) {
    super(message);
  }

  MQTTException(String message, Throwable cause) {
    super(message, cause);
  }
}

package shed.mqtt;

/**
 * Callback for publishing of a new MQTT message consisting of a String
 * to a topic in a subscription set.
 */
@SuppressWarnings("JavaDoc")
@FunctionalInterface
public interface MQTTStringCallback {
  /**
   * Runs on the receive thread; message is decoded as UTF-8, and the topic lacks the ShedLib/
   * prefix.
   */
  void receiveMessage(String topic, String message);
}

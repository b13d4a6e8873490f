package shed.mqtt;

/**
 * Callback for publishing of a new MQTT message of raw binary data
 * to a topic in a subscription set.
 */
@SuppressWarnings("JavaDoc")
@FunctionalInterface
public interface MQTTDataCallback {
  /**
   * Runs on the receive thread; data holds its own copy of the payload bytes.
   */
  void receiveMessage(String topic, InboundPayload data);
}

package shed.mqtt;

import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TransferQueue;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/** Provides MQTT multicast messaging capabilities. */
public class MQTT implements AutoCloseable {
  /** The broker used for multicast. */
  public static final String DEFAULT_MQTT_URI = "tcp://broker.example";

  /** Standard MQTT port. */
  public static final int DEFAULT_MQTT_PORT = 1883;

  /** UTF-8 charset: used when encoding and decoding Strings. */
  @SuppressWarnings("CharsetObjectCanBeUsed")
  private static final Charset UTF8 = Charset.forName("UTF-8");

  // various things that are hopefully useful for error resolution
  private static final String CONNECTION_CONTEXT = "Connect";
  /**
   * Each context string is passed as the user context of an asynchronous action.
   */
  private static final String SUBSCRIBE_CONTEXT = "Subscribe";
  private static final String UNSUBSCRIBE_CONTEXT = "Unsubscribe";
  private static final String PUBLISH_CONTEXT = "Publish";
  private static final String DISCONNECTION_CONTEXT = "Disconnect";

  // every MQTT topic must be prefixed with this string
  private static final String MQTT_SUBGROUP = "ShedLib/";

  // an MQTT client that encapsulates connections to a broker
  private final MqttAsyncClient client;

  // messages are queued here before a receive action is performed
  private final TransferQueue<ReceiveEvent> transferQueue;

  // read from and sent to the above queue, performing callbacks on messages
  // as they arrive
  private final Thread receiveThread;

  // used to block until asynchronous client actions complete
  private final Blocker blocker = new Blocker();

  // the current callback, which is either of type MQTTStringCallback or
  // MQTTDataCallback
  private Object callback;

  // queued messages consist of either a single String or a byte array
  abstract class ReceiveEvent<Payload> {
    final String topic;
    final Payload payload;

    public ReceiveEvent(String topic, Payload payload) {
      this.topic = topic;
      this.payload = payload;
    }

    public abstract void doCallback();
  }

  /**
   * Casts the callback current at delivery time. If it was switched to the other type after
   * queueing, the ClassCastException is caught and printed by the receive loop.
   */
  class ReceiveAsStringEvent extends ReceiveEvent<String> {
    public ReceiveAsStringEvent(String topic, String payload) {
      super(topic, payload);
    }

    @Override
    public void doCallback() {
      ((MQTTStringCallback) callback).receiveMessage(topic, payload);
    }
  }

  /**
   * Wraps a copy of the bytes, so clearing the message payload afterwards does not affect it.
   */
  class ReceiveAsDataEvent extends ReceiveEvent<InboundPayload> {
    public ReceiveAsDataEvent(String topic, byte[] payload) {
      super(topic, new InboundPayload(payload));
    }

    @Override
    public void doCallback() {
      ((MQTTDataCallback) callback).receiveMessage(topic, payload);
    }
  }

  /**
   * Constructs a new {@code MQTT} connector, which will communicate with the
   * default MQTT broker.
   *
   * @throws MQTTException
   *         if anything goes wrong during initiation
   */
  public MQTT() throws MQTTException {
    this(DEFAULT_MQTT_URI, DEFAULT_MQTT_PORT);
  }

  /**
   * Constructs a new {@code MQTT} connector, which will communicate with the
   * specified MQTT broker.
   *
   * @param serverURI
   *        URI of the target broker
   * @param port
   *        port to connect to
   * @throws MQTTException
   *         if anything goes wrong during initiation
   */
  public MQTT(String serverURI, int port) throws MQTTException {

    try {
      transferQueue = new LinkedTransferQueue<>();
      client = new MqttAsyncClient(serverURI + ':' + port, UUID.randomUUID()
          .toString(), new MemoryPersistence());
      client.setCallback(new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
          // Only logged; there is no reconnect, so later calls fail with "not connected".
          cause.printStackTrace(System.err);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message)
            throws Exception {
          // ignore duplicate messages and messages for which there is no
          // registered callback
          if (!message.isDuplicate() && callback != null) {
            // Strips the prefix every subscribe adds, so callbacks see the topic as it was given.
            String cleanTopic = topic.substring(MQTT_SUBGROUP.length());
            ReceiveEvent event;
            // The payload form is chosen by the callback registered when the message arrives.
            if (callback instanceof MQTTStringCallback) {
              event =
                  new ReceiveAsStringEvent(cleanTopic, new String(message.getPayload(), UTF8));
            } else {
              event = new ReceiveAsDataEvent(cleanTopic, message.getPayload());
            }
            // The unbounded queue never blocks, so user callbacks run on receiveThread instead of
            // the client's callback thread.
            transferQueue.add(event);
            // Safe to clear now: the event holds a decoded String or its own copy of the bytes.
            message.clearPayload();
          }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
          // unused
        }
      });

      // receives each message from the queue and performs its callback
      // actions in a separate thread
      receiveThread = new Thread(() -> {
        try {
          for (;;) {
            ReceiveEvent event = transferQueue.take();
            try {
              event.doCallback();
            } catch (RuntimeException ex) {
              // a failing callback must not end the receive thread
              ex.printStackTrace(System.err);
            }
          }
        } catch (InterruptedException ie) {
          // ignored: the thread was interrupted
        }
      });
      // Daemon so an open connector does not keep the JVM running; close never stops this thread.
      receiveThread.setDaemon(true);
    } catch (MqttException ex) {
      throw new MQTTException("Exception during initialisation.", ex);
    }
  }

  /**
   * Connects to the MQTT broker. The
   * {@link #subscribe(java.lang.String) subscribe},
   * {@link #unsubscribe(java.lang.String) unsubscribe} and
   * {@link #publishString(java.lang.String, java.lang.String) publish}
   * methods will not work without a valid connection to a broker.
   * <p>
   * Calls made while already connected do not connect again.
   *
   * @throws MQTTException
   *         if an error occurs during the connection
   */
  public void connect() throws MQTTException {
    try {
      // connects to the broker, if not already connected
      if (!receiveThread.isAlive()) {
        receiveThread.start();
      }
      if (!client.isConnected()) {
        MqttConnectOptions options = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions across connections, so they must
        // be made again after reconnecting.
        options.setCleanSession(true);
        client.connect(options, CONNECTION_CONTEXT, blocker);
        // Every action shares one Blocker, so only one action may be waiting at a time;
        // overlapping calls would pair the wrong threads at the barrier.
        blocker.await();
      }
    } catch (MqttException ex) {
      throw new MQTTException("Could not connect to MQTT broker.", ex);
    }
  }

  /**
   * Returns the client ID for this connection. This is generated randomly
   * on construction.
   *
   * @return client ID
   */
  public String getClientID() {
    return client.getClientId();
  }

  /**
   * Registers a new callback that is used every time a message is published
   * to any topic in this object's subscription set. Callbacks are invoked
   * on a separate receive thread. Messages are delivered as Strings.
   *
   * @param callback
   *        the callback to register
   */
  public void setCallback(MQTTStringCallback callback) {
    // Replaces any earlier callback of either type. Messages already queued keep the payload form
    // they were built with.
    this.callback = callback;
  }

  /**
   * Registers a new callback that is used every time a message is published
   * to any topic in this object's subscription set. Callbacks are invoked
   * on a separate receive thread. Messages are delivered as raw data.
   *
   * @param callback
   *        the callback to register
   */
  public void setCallback(MQTTDataCallback callback) {
    this.callback = callback;
  }

  private static final Pattern BADCHARS = Pattern.compile("\\s+");

  /**
   * Removes whitespace from topic strings
   *
   * @param topic
   *        the topic string to clean
   * @return cleaned string
   */
  private static String cleanTopic(String topic) {
    // Example: "room 1/ temp" becomes "room1/temp".
    return BADCHARS.matcher(topic).replaceAll("");
  }

  /**
   * Subscribes to an MQTT topic.
   * <p>
   * <strong>Designer's Note:</strong> This method may block.
   *
   * @param topic
   *        the topic to subscribe to
   * @throws MQTTException
   *         if this object is not connected to a broker, if no callback is
   *         set or if an error occurs during subscribing
   */
  public void subscribe(String topic) throws MQTTException {
    // A callback is required first because messages arriving with no callback are dropped.
    if (!client.isConnected()) {
      throw new MQTTException("MQTT Client is not connected.");
    } else if (callback == null) {
      throw new MQTTException("Callback not set.");
    }
    try {
      // QoS 2 (exactly once). The prefix keeps subscriptions inside the ShedLib/ namespace that
      // messageArrived strips.
      client.subscribe(MQTT_SUBGROUP + cleanTopic(topic), 2,
          SUBSCRIBE_CONTEXT, blocker);
      blocker.await();
    } catch (MqttException ex) {
      throw new MQTTException("Could not subscribe to topic.", ex);
    }
  }

  /**
   * Unsubscribes from an MQTT topic.
   * <p>
   * <strong>Designer's Note:</strong> This method may block.
   *
   * @param topic
   *        the topic to unsubscribe from
   * @throws MQTTException
   *         if this object is not connected to a broker or if an error
   *         occurs during unsubscribing
   */
  public void unsubscribe(String topic) throws MQTTException {
    if (!client.isConnected()) {
      throw new MQTTException("MQTT Client is not connected.");
    }
    try {
      client.unsubscribe(MQTT_SUBGROUP + cleanTopic(topic),
          UNSUBSCRIBE_CONTEXT, blocker);
      blocker.await();
    } catch (MqttException ex) {
      throw new MQTTException("Could not subscribe to topic.", ex);
    }
  }

  /**
   * Publishes a message to a topic. Whitespace in the topic is silently
   * removed.
   * <p>
   * <strong>Designer's Note:</strong> This method may block.
   *
   * @param topic
   *        the topic to publish on
   * @param message
   *        the message to publish
   * @throws MQTTException
   *         if this object is not connected to a broker or if an error
   *         occurs during the publishing procedure.
   */
  public void publishString(String topic, String message) throws MQTTException {
    if (!client.isConnected()) {
      throw new MQTTException("MQTT Client is not connected.");
    }
    try {
      // QoS 2, not retained; the text is sent as UTF-8 to match decoding on receipt.
      client.publish(MQTT_SUBGROUP + cleanTopic(topic),
          message.getBytes(UTF8), 2, false, PUBLISH_CONTEXT, blocker);
      blocker.await();
    } catch (MqttException ex) {
      throw new MQTTException("Could not publish to topic.", ex);
    }
  }

  /**
   * Gets a {@code DataOutput} to which a message can be streamed.
   * <p>
   * <strong>Designer's Note:</strong> The message is published when the
   * payload is closed, and closing it blocks until publishing completes.
   * @param topic
   *        the topic to publish on
   * @return {@code DataOutput} to payload
   * @throws MQTTException
   *         if this object is not connected
   */
  public OutboundPayload publishData(String topic) throws MQTTException {
    if (!client.isConnected()) {
      throw new MQTTException("MQTT Client is not connected.");
    }
    // The connection is checked again when the payload is closed and published.
    return new OutboundPayload(topic, this);
  }

  /**
   * Sends raw bytes to the MQTT broker
   * @param topic
   *        the topic to publish on
   * @param data
   *        the message
   * @throws MQTTException
   *         if this object is not connected or if an error occurs during
   *         sending
   */
  void publishBytes(String topic, byte[] data) throws MQTTException {
    if (!client.isConnected()) {
      throw new MQTTException("MQTT Client is not connected.");
    }
    try {
      client.publish(MQTT_SUBGROUP + cleanTopic(topic), data, 2, false,
          PUBLISH_CONTEXT, blocker);
      blocker.await();
    } catch (MqttException ex) {
      throw new MQTTException("Could not publish to topic.", ex);
    }
  }

  /**
   * Disconnects from the broker.
   *
   * @throws MQTTException
   *         if an error occurs during the disconnection
   */
  @Override
  public void close() throws MQTTException {
    try {
      // Does not stop the receive thread or drop queued events.
      client.disconnect(DISCONNECTION_CONTEXT, blocker);
      blocker.await();
    } catch (MqttException ex) {
      throw new MQTTException("Could not cleanly close MQTT connection.", ex);
    }
  }
}

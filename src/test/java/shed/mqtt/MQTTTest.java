/*
 * Starts one mosquitto broker for the whole class on a free local port, and gives each test a
 * connected publisher and subscriber, so every message travels through the broker. Callbacks put
 * what arrives on the received queue. Assertions poll that queue with a timeout, so a lost message
 * fails the test rather than hanging it.
 */
package shed.mqtt;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against a mosquitto broker that it starts on 127.0.0.1. */
public class MQTTTest {
  private static final String BROKER = "tcp://127.0.0.1";
  private static int port;
  private static Process mosquitto;

  private MQTT publisher;
  private MQTT subscriber;
  private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

  @BeforeClass
  public static void startBroker() throws Exception {
    // Port 0 lets the system choose a free port, and the socket is closed again so mosquitto can
    // bind that port.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    File config = File.createTempFile("mosquitto", ".conf");
    config.deleteOnExit();
    // The broker listens locally only, allows anonymous clients and logs only errors.
    Files.write(config.toPath(), Arrays.asList("listener " + port + " 127.0.0.1", "allow_anonymous true", "log_type error"));
    mosquitto = new ProcessBuilder("mosquitto", "-c", config.getPath()).inheritIO().start();
    // Connects every 50 ms until the broker accepts, and the 101st failure, about five seconds in,
    // is rethrown.
    for (int i = 0; ; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        return;
      } catch (IOException ex) {
        if (i == 100) {
          throw ex;
        }
        Thread.sleep(50);
      }
    }
  }

  @AfterClass
  public static void stopBroker() throws Exception {
    mosquitto.destroy();
    mosquitto.waitFor();
  }

  @Before
  public void connect() throws Exception {
    publisher = new MQTT(BROKER, port);
    publisher.connect();
    subscriber = new MQTT(BROKER, port);
    subscriber.connect();
  }

  @After
  public void close() throws Exception {
    publisher.close();
    subscriber.close();
  }

  @Test
  public void stringReachesSubscriberOnCleanTopic() throws Exception {
    // The explicit parameter types choose which setCallback form is used: String here and
    // InboundPayload below.
    subscriber.setCallback((String topic, String message) -> received.add(topic + "|" + message));
    subscriber.subscribe("lab 1/temperature");
    // Both topics differ from lab1/temperature only by spaces, yet the message arrives on it, so
    // spaces are removed from topics before use.
    publisher.publishString(" lab1 /tempera ture", "21.5 degrees");
    assertEquals("lab1/temperature|21.5 degrees", received.poll(5, TimeUnit.SECONDS));
  }

  @Test
  public void dataReadsBackTheSameValues() throws Exception {
    // Values are read back in the order they were written.
    subscriber.setCallback((String topic, InboundPayload data) ->
        received.add(topic + "|" + data.readInt() + "|" + data.readDouble() + "|" + data.readUTF()
            + "|" + data.readBoolean()));
    subscriber.subscribe("robot/pose");
    // Nothing else sends this message, so closing the payload at the end of the try block
    // publishes it.
    try (OutboundPayload payload = publisher.publishData("robot/pose")) {
      payload.writeInt(-7);
      payload.writeDouble(3.25);
      payload.writeUTF("arm");
      payload.writeBoolean(true);
    }
    assertEquals("robot/pose|-7|3.25|arm|true", received.poll(5, TimeUnit.SECONDS));
  }

  @Test
  public void nothingArrivesAfterUnsubscribe() throws Exception {
    subscriber.setCallback((String topic, String message) -> received.add(message));
    subscriber.subscribe("news");
    publisher.publishString("news", "first");
    assertEquals("first", received.poll(5, TimeUnit.SECONDS));
    subscriber.unsubscribe("news");
    publisher.publishString("news", "second");
    // Half a second without a message is taken to show that the subscription has ended.
    assertNull(received.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void aThrowingCallbackLeavesLaterMessagesAndReconnecting() throws Exception {
    subscriber.setCallback((String topic, String message) -> {
      if (message.equals("bad")) {
        throw new IllegalStateException("callback failed on " + message);
      }
      received.add(message);
    });
    subscriber.subscribe("news");
    // The callback throws on the first message, but the second must still arrive, and connect on
    // the same client must still succeed afterwards.
    publisher.publishString("news", "bad");
    publisher.publishString("news", "good");
    assertEquals("good", received.poll(5, TimeUnit.SECONDS));
    subscriber.connect();
  }

  @Test
  public void refusedWhenNotConnectedOrWithoutCallback() throws Exception {
    // The subscriber is connected but has no callback, so subscribe is refused for that reason.
    try {
      subscriber.subscribe("news");
      fail();
    } catch (MQTTException ex) {
      assertEquals("Callback not set.", ex.getMessage());
    }
    // This client was never connected but has a callback set, so subscribe and both publish forms
    // fail on the connection check.
    MQTT idle = new MQTT(BROKER, port);
    idle.setCallback((String topic, String message) -> received.add(message));
    try {
      idle.subscribe("news");
      fail();
    } catch (MQTTException ex) {
      assertEquals("MQTT Client is not connected.", ex.getMessage());
    }
    try {
      idle.publishString("news", "lost");
      fail();
    } catch (MQTTException ex) {
      assertEquals("MQTT Client is not connected.", ex.getMessage());
    }
    try {
      idle.publishData("news");
      fail();
    } catch (MQTTException ex) {
      assertEquals("MQTT Client is not connected.", ex.getMessage());
    }
  }
}

/*
 * Makes a Paho asynchronous action blocking. The caller passes this listener to the action and
 * then calls await. Both sides meet at a two-party barrier, so await returns only once the client
 * reports an outcome. A failure's cause is rethrown as an MqttException.
 */
package shed.mqtt;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * An {@code IMqttActionListener} used to block until an asynchronous MQTT
 * action completes.
 */
class Blocker implements IMqttActionListener {
  private Throwable exception;
  /**
   * Two parties: the waiting caller and the completion callback. The barrier resets after each
   * trip, so one instance serves successive actions.
   */
  private final CyclicBarrier barrier = new CyclicBarrier(2);

  @Override
  public void onSuccess(IMqttToken asyncActionToken) {
    try {
      barrier.await();
    } catch (InterruptedException | BrokenBarrierException e) {
      e.printStackTrace(System.err);
    }
  }

  @Override
  public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
    // Stored before the barrier, so the caller released by this await sees the cause.
    this.exception = exception;
    try {
      barrier.await();
    } catch (InterruptedException | BrokenBarrierException e) {
      e.printStackTrace(System.err);
    }
  }

  public void await() throws MqttException {
    try {
      barrier.await();
    } catch (InterruptedException | BrokenBarrierException ex) {
      ex.printStackTrace(System.err);
    }
    if (this.exception != null) {
      MqttException ex = new MqttException(exception);
      // Cleared so a later successful action does not rethrow this failure.
      this.exception = null;
      throw ex;
    }
  }
}

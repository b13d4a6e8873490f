/*
 * Buffers a message body written through the DataOutput methods in memory. Nothing is sent until
 * close, which passes the whole buffer with the stored topic to the owning connector's
 * publishBytes. That call blocks until the publish action completes and throws if the connector is
 * not connected. Write errors surface as IllegalStateException instead of IOException.
 */
package shed.mqtt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A payload of binary data that can be written to repeatedly.
 */
@SuppressWarnings("JavaDoc")
public class OutboundPayload implements DataOutput, AutoCloseable {
  private final DataOutputStream stream;
  private final String topic;
  private final MQTT mqtt;
  /**
   * 1024 is only the starting capacity; the buffer grows as writes need.
   */
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);

  OutboundPayload(String topic, MQTT mqtt) {
    // Writes big-endian, matching the order InboundPayload reads.
    stream = new DataOutputStream(bytes);
    this.topic = topic;
    this.mqtt = mqtt;
  }

  @Override
  public synchronized void write(int b) {
    try {
      // Only the low eight bits are written, so 0x1FF stores 0xFF.
      stream.write(b);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public void write(byte[] b) {
    try {
      stream.write(b);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public synchronized void write(byte[] b, int off, int len) {
    try {
      stream.write(b, off, len);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final void writeBoolean(boolean v) {
    try {
      stream.writeBoolean(v);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final void writeByte(int v) {
    try {
      stream.writeByte(v);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final void writeShort(int v) {
    try {
      stream.writeShort(v);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final void writeChar(int v) {
    try {
      stream.writeChar(v);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final void writeInt(int v) {
    try {
      stream.writeInt(v);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final void writeLong(long v) {
    try {
      stream.writeLong(v);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final void writeFloat(float v) {
    try {
      stream.writeFloat(v);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final void writeDouble(double v) {
    try {
      stream.writeDouble(v);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final void writeBytes(String s) {
    try {
      // Keeps only the low byte of each char, so U+0100 is written as 0x00.
      stream.writeBytes(s);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final void writeChars(String s) {
    try {
      // Two bytes per char, high byte first.
      stream.writeChars(s);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final void writeUTF(String str) {
    try {
      // Prefixes a two-byte length. A string whose encoded form exceeds 65535 bytes throws,
      // wrapped as IllegalStateException.
      stream.writeUTF(str);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public void close() throws MQTTException {
    // With no prior writes, a zero-length message is published.
    mqtt.publishBytes(topic, bytes.toByteArray());
  }
}

/*
 * Reads big-endian primitives and strings from a private copy of a received message body through
 * DataInputStream. Each method rethrows any IOException as an unchecked IllegalStateException, so
 * receive callbacks need no checked handling. This includes the EOFException from reading past the
 * end.
 */
package shed.mqtt;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A payload of binary data. This is a wrapper around a
 * {@code DataInputStream}.
 */
@SuppressWarnings("JavaDoc")
public class InboundPayload implements DataInput {
  private final DataInputStream stream;

  /**
   * Constructs a new payload around a byte array
   *
   * @param payload
   *        bytes that will be returned by reads from this payload
   */
  InboundPayload(byte[] payload) {
    // A null payload throws NullPointerException here. Copying means later changes to the passed
    // array do not alter what is read.
    stream = new DataInputStream(new ByteArrayInputStream(Arrays.copyOf(
        payload, payload.length)));
  }

  @Override
  public final void readFully(byte[] b) {
    try {
      // Fills all of b. If fewer than b.length bytes remain, the resulting EOFException surfaces
      // as IllegalStateException.
      stream.readFully(b);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final void readFully(byte[] b, int off, int len) {
    try {
      stream.readFully(b, off, len);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final int skipBytes(int n) {
    try {
      // Returns fewer than n near the end, for example 3 when 3 bytes remain and n is 10. Negative
      // n skips nothing.
      return stream.skipBytes(n);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final boolean readBoolean() {
    try {
      return stream.readBoolean();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final byte readByte() {
    try {
      return stream.readByte();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final int readUnsignedByte() {
    try {
      // Byte 0xFF yields 255 here, where readByte yields -1.
      return stream.readUnsignedByte();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final short readShort() {
    try {
      return stream.readShort();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final int readUnsignedShort() {
    try {
      // Bytes 0xFF 0xFE yield 65534, where readShort yields -2.
      return stream.readUnsignedShort();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final char readChar() {
    try {
      return stream.readChar();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final int readInt() {
    try {
      return stream.readInt();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final long readLong() {
    try {
      return stream.readLong();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final float readFloat() {
    try {
      return stream.readFloat();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final double readDouble() {
    try {
      return stream.readDouble();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public final String readLine() {
    try {
      // Converts each byte to a char without a charset. Returns null when no bytes remain.
      return stream.readLine();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final String readUTF() {
    try {
      // Expects a two-byte length prefix followed by modified UTF-8, the format writeUTF produces.
      // Malformed data surfaces as IllegalStateException.
      return stream.readUTF();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }
}

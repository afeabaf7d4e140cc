package app.serialization;

import serial.Serializer;

public abstract class SerializerConstants {
  /**
   * This zero-length array is shared by every caller. It has no elements, so no caller can change
   * it.
   */
  public static final Serializer[] emptySerializers = new Serializer[0];
}

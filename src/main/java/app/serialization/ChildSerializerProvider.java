package app.serialization;

import serial.Serializer;

/**
 * A serializer that also provides the serializers of its children and type parameters.
 */
public interface ChildSerializerProvider extends Serializer {
  public abstract Serializer[] childSerializers();

  public abstract Serializer[] typeParametersSerializers();

  public static abstract class Defaults {
    /**
     * Ignores _this and returns one shared zero-length array, so no call allocates a new one.
     */
    public static Serializer[] emptySerializers(ChildSerializerProvider _this) {
      return SerializerConstants.emptySerializers;
    }

  }
}

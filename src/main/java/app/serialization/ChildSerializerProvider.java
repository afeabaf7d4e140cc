package app.serialization;

import kotlinx.serialization.KSerializer;

/**
 * A serializer that also provides the serializers of its children and type parameters.
 */
public interface ChildSerializerProvider extends KSerializer {
  public abstract KSerializer[] childSerializers();

  public abstract KSerializer[] typeParametersSerializers();

  public static abstract class Defaults {
    /**
     * Ignores _this and returns one shared zero-length array, so no call allocates a new one.
     */
    public static KSerializer[] emptySerializers(ChildSerializerProvider _this) {
      return SerializerConstants.emptySerializers;
    }

  }
}

/*
 * Holds one shared zero-length serializer array, which ChildSerializerProvider's defaults return.
 */
package app.serialization;

import kotlinx.serialization.KSerializer;

public abstract class SerializerConstants {
  public static final KSerializer[] emptySerializers = new KSerializer[0];
}

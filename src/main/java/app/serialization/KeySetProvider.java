/*
 * Contract for types that expose their keys as a raw Set.
 */
package app.serialization;

import java.util.Set;

public interface KeySetProvider {
  public abstract Set keys();
}

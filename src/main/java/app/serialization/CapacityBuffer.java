package app.serialization;

public abstract class CapacityBuffer {
  public abstract Object getItem();

  public abstract void ensureCapacity(int capacity);

  public abstract int size();

  // Bit 0 of mask set means the capacity argument was omitted and defaults to size() + 1
  public static void ensureCapacityDefaults(CapacityBuffer capacityBuffer, int capacity, int mask, Object marker) {
    // A non-null marker means a super call, which always throws before the mask is read.
    if (marker != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: ensureCapacity");
    // Example: size() 4 gives capacity 5.
    if ((mask & 1) != 0) capacity = capacityBuffer.size() + 1;
    capacityBuffer.ensureCapacity(capacity);
  }
}

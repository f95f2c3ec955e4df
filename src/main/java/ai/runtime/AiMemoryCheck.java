/*
 * Holds three lazily initialized values and a check that compares a requirement with two-thirds of
 * DeviceUtil.getAvailableStorage().
 */
package ai.runtime;

import app.ai.track.DeviceUtil;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class AiMemoryCheck {
  public static final Lazy memoryThreshold = LazyKt.lazy(new LazyValueProvider(21));
  public static final Lazy memoryLimit = LazyKt.lazy(new LazyValueProvider(22));
  public static final Lazy memoryStats = LazyKt.lazy(new LazyValueProvider(23));

  public static final boolean hasEnoughMemory(long requiredMemory) {
      // Multiplying before dividing keeps precision: 900 available gives 600, so 600 passes and
      // 601 fails.
      return DeviceUtil.getAvailableStorage() * 2 / 3 >= requiredMemory;
  }
}

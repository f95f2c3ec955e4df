package ai.runtime;

import android.os.Build;

import app.ai.task.ServiceProvider;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Process-wide settings. Each Lazy runs its initializer on the first getValue() and keeps that
 * result for the life of the process, so later changes to its inputs are not seen.
 */
public abstract class AiEnvironment {
  public static final String modelDir = "/mi_ext/product/ai/taiyi";
  public static String region = "";
  public static final Lazy modelSettings = LazyKt.lazy(new ServiceProvider(29));
  public static final Lazy basePath = LazyKt.lazy(new RuntimeLazyInitializer(1));
  public static final Lazy regionCode = LazyKt.lazy(new RuntimeLazyInitializer(4));
  public static final Lazy durationLimit = LazyKt.lazy(new RuntimeLazyInitializer(5));
  /**
   * Read once, when the class loads.
   */
  public static final int sdkVersion = Build.VERSION.SDK_INT;
  // Lazily computed values keyed by their initializer index.
  public static final Lazy setting6 = LazyKt.lazy(new RuntimeLazyInitializer(6));
  public static final Lazy setting7 = LazyKt.lazy(new RuntimeLazyInitializer(7));
  public static final Lazy setting8 = LazyKt.lazy(new RuntimeLazyInitializer(8));
  public static final Lazy setting9 = LazyKt.lazy(new RuntimeLazyInitializer(9));
  public static final Lazy setting11 = LazyKt.lazy(new RuntimeLazyInitializer(11));
  public static final Lazy setting12 = LazyKt.lazy(new RuntimeLazyInitializer(12));
  public static final Lazy setting10 = LazyKt.lazy(new RuntimeLazyInitializer(10));
  public static final Lazy setting13 = LazyKt.lazy(new RuntimeLazyInitializer(13));
  public static final Lazy setting14 = LazyKt.lazy(new RuntimeLazyInitializer(14));
  public static final Lazy setting15 = LazyKt.lazy(new RuntimeLazyInitializer(15));
  public static final Lazy setting16 = LazyKt.lazy(new RuntimeLazyInitializer(16));
  public static final Lazy setting17 = LazyKt.lazy(new RuntimeLazyInitializer(17));
  public static final Lazy setting18 = LazyKt.lazy(new RuntimeLazyInitializer(18));
  public static final Lazy setting19 = LazyKt.lazy(new RuntimeLazyInitializer(19));
  public static final Lazy aiEnabled = LazyKt.lazy(new RuntimeLazyInitializer(20));
  public static final Lazy cacheSettings = LazyKt.lazy(new RuntimeLazyInitializer(0));
  public static final Lazy pluginSettings = LazyKt.lazy(new RuntimeLazyInitializer(2));
  public static final Lazy librarySettings = LazyKt.lazy(new RuntimeLazyInitializer(3));

  /**
   * The initializer behind aiEnabled must yield a Boolean, and the one behind durationLimit a
   * Number, or these casts throw.
   */
  public static boolean isAiEnabled() {
      return ((Boolean)aiEnabled.getValue()).booleanValue();
  }

  public static long getDurationLimit() {
      return ((Number)durationLimit.getValue()).longValue();
  }

  public static String getRegionCode() {
      return (String)regionCode.getValue();
  }

  public static String getBasePath() {
      return (String)basePath.getValue();
  }

  /**
   * An empty region is replaced by "CN" and stored back, so every later call returns "CN" until
   * region is assigned again.
   */
  public static String getRegion() {
      String localRegion = region;
      if ((localRegion.length() == 0)) {
          region = localRegion = "CN";
      }
      return localRegion;
  }
}

/*
 * Exposes device and AI-service settings as static values: four come straight from Build, and most
 * are Kotlin Lazy values. Each Lazy runs a LazyValueProvider or ServiceProvider initializer,
 * picked by an integer, on the first getValue and caches the result. The named alias fields reuse
 * the same Lazy objects as the settingN fields, so both names share one computation. The typed
 * getters unwrap and cast these cached values. ram rounds MemTotal up to whole units of 1048576,
 * so 7800000 becomes 8, and a missing key becomes 0.
 */
package ai.runtime;

import android.os.Build;

import app.ai.task.ServiceProvider;
import app.ai.track.DeviceUtil;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class AiEnvironment {
  public static final String modelDir = "/mi_ext/product/ai/taiyi";
  /**
   * Public and mutable so other code can store a region; it starts empty, which getRegion treats
   * as unset.
   */
  public static String region = "";
  /**
   * LazyKt.lazy uses Kotlin's synchronized mode, so each initializer runs at most once even with
   * concurrent readers, and a read after a thrown initializer tries again.
   */
  public static final Lazy modelSettings = LazyKt.lazy(new ServiceProvider(29));
  public static final Lazy basePath = LazyKt.lazy(new LazyValueProvider(1));
  public static final Lazy regionCode = LazyKt.lazy(new LazyValueProvider(4));
  public static final Lazy durationLimit = LazyKt.lazy(new LazyValueProvider(5));
  /**
   * Read once when the class initializes; getSdkVersion returns this copy rather than querying
   * Build again.
   */
  public static final int sdkVersion = Build.VERSION.SDK_INT;
  // Lazily computed values keyed by their initializer index.
  public static final Lazy setting6 = LazyKt.lazy(new LazyValueProvider(6));
  public static final Lazy setting7 = LazyKt.lazy(new LazyValueProvider(7));
  public static final Lazy setting8 = LazyKt.lazy(new LazyValueProvider(8));
  public static final Lazy setting9 = LazyKt.lazy(new LazyValueProvider(9));
  public static final Lazy setting11 = LazyKt.lazy(new LazyValueProvider(11));
  public static final Lazy setting12 = LazyKt.lazy(new LazyValueProvider(12));
  public static final Lazy setting10 = LazyKt.lazy(new LazyValueProvider(10));
  public static final Lazy setting13 = LazyKt.lazy(new LazyValueProvider(13));
  public static final Lazy setting14 = LazyKt.lazy(new LazyValueProvider(14));
  public static final Lazy setting15 = LazyKt.lazy(new LazyValueProvider(15));
  public static final Lazy setting16 = LazyKt.lazy(new LazyValueProvider(16));
  public static final Lazy setting17 = LazyKt.lazy(new LazyValueProvider(17));
  public static final Lazy setting18 = LazyKt.lazy(new LazyValueProvider(18));
  public static final Lazy setting19 = LazyKt.lazy(new LazyValueProvider(19));
  public static final Lazy aiEnabled = LazyKt.lazy(new LazyValueProvider(20));
  public static final Lazy cacheSettings = LazyKt.lazy(new LazyValueProvider(0));
  public static final Lazy pluginSettings = LazyKt.lazy(new LazyValueProvider(2));
  public static final Lazy librarySettings = LazyKt.lazy(new LazyValueProvider(3));
  // The names that callers use for the values above.
  public static final String PACKAGE_NAME = "com.xiaomi.aiservice";
  public static final String OTA_VERSION = Build.VERSION.INCREMENTAL;
  public static final String ROM_VERSION = Build.DISPLAY;
  public static final String FINGERPRINT = Build.FINGERPRINT;
  /**
   * Aliases assign the same Lazy instance, not a new one, so hyperOs and setting8, for example,
   * always hold the same cached value.
   */
  public static final Lazy MI_HYPER_OS_CODE = setting6;
  public static final Lazy MI_HYPER_OS_NAME = setting7;
  public static final Lazy hyperOs = setting8;
  public static final Lazy otaVersion = setting12;
  public static final Lazy model = setting13;
  public static final Lazy brand = setting14;
  public static final Lazy deviceType = setting15;
  public static final Lazy soc = setting17;
  public static final Lazy rom = setting18;
  public static final Lazy deviceLevel = setting19;
  // Total RAM in GiB, rounded up from /proc/meminfo (kB).
  public static final Lazy ram = LazyKt.lazy(() ->
          (((Number) DeviceUtil.INSTANCE.readMemInfo().getOrDefault("MemTotal", 0)).intValue() + 1048575) / 1048576);

  /**
   * Going through Number lets the initializer return any boxed numeric type; a non-numeric result
   * throws ClassCastException.
   */
  public static int getHyperOsVersion() {
      return ((Number) hyperOs.getValue()).intValue();
  }

  public static int getSdkVersion() {
      return sdkVersion;
  }

  public static String getModel() {
      return (String) model.getValue();
  }

  public static String getOtaVersion() {
      return (String) otaVersion.getValue();
  }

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

  public static String getRegion() {
      // Copying the field into a local makes the emptiness check and the returned value use one
      // read; the first call with no stored region also writes CN back.
      String localRegion = region;
      if ((localRegion.length() == 0)) {
          region = localRegion = "CN";
      }
      return localRegion;
  }
}

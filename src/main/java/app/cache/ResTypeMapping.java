/*
 * Builds, once at class load, an int array indexed by ResType ordinal that yields 1 to 4 for
 * PLUGIN, LIBRARY, FILE and MODEL and 0 for every other constant, so a switch can branch on these
 * small indices.
 */
package app.cache;

import com.xiaomi.aiservice.configuration.base.ResType;

public abstract class ResTypeMapping {
  public static final int[] $SwitchMap$com$xiaomi$aiservice$configuration$base$ResType;

  static {
      // Maps ResType ordinals to switch case indices; missing constants are skipped.
      int[] caseIndices = new int[ResType.values().length];
      try {
          // A failed lookup leaves that slot at 0, the array's default, rather than aborting class
          // initialization.
          caseIndices[ResType.PLUGIN.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
          caseIndices[ResType.LIBRARY.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
          caseIndices[ResType.FILE.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
          caseIndices[ResType.MODEL.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      $SwitchMap$com$xiaomi$aiservice$configuration$base$ResType = caseIndices;
  }
}

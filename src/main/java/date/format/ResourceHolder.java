package date.format;

import android.content.Context;
import android.content.res.Resources;

import holder.ContextSingleton;

public final class ResourceHolder {
  public static ContextSingleton resCache;
  public Resources resources;

  /**
   * The cache is created on the first call, and every holder is obtained from it.
   */
  public static ResourceHolder get(Context context) {
      if (resCache == null) {
          resCache = new ContextSingleton(1);
      }
      return (ResourceHolder) resCache.getInstance(context);
  }
}

/*
 * Returns a ResourceHolder for a context through a SoftCachedProvider that is built on the first
 * call and kept in a static field; when the provider calls create, it wraps the passed context's
 * Resources in a new holder.
 */
package date.format;

import android.content.Context;
import android.content.res.Resources;

import miuix.core.util.SoftCachedProvider;

public final class ResourceHolder {
  public static SoftCachedProvider resCache;
  public Resources resources;

  public static ResourceHolder get(Context context) {
      if (resCache == null) {
          resCache = new SoftCachedProvider() {
              @Override
              public Object create(Context ctx) {
                  ResourceHolder holder = new ResourceHolder();
                  holder.resources = ctx.getResources();
                  return holder;
              }
          };
      }
      return (ResourceHolder) resCache.get(context);
  }
}

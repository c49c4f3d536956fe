/*
 * Holds bitmaps in a concurrent map keyed by integer id. A lookup returns null for an absent id.
 */
package ads.core;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class BitmapCache {
  final Map<Integer, Bitmap> cache = new ConcurrentHashMap<>();

  public BitmapCache() {
    new AtomicInteger(0);
  }

  public final Bitmap getBitmap(Integer resId) {
    return this.cache.get(resId);
  }

}

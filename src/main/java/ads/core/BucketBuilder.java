/*
 * Keeps named buckets in three parallel lists sorted by min bound, then by max bound. Histogram
 * reads these lists through the static accessors.
 */
package ads.core;

import java.util.ArrayList;
import java.util.List;

public final class BucketBuilder {
  private final List<String> names = new ArrayList<>();
  private final List<Double> minBounds = new ArrayList<>();
  private final List<Double> maxBounds = new ArrayList<>();

  public final BucketBuilder add(String name, double min, double max) {
    // Finds the insertion point so the order holds, and ties in both bounds go after existing
    // entries. Example: with (a,0,10) and (b,5,15), adding (c,5,8) stops at index 1, since 5 == 5
    // and 8 < 15, giving a, c, b.
    int i;
    for (i = 0; i < this.names.size(); ++i) {
      double min2 = this.minBounds.get(i);
      double max2 = this.maxBounds.get(i);
      if (min < min2) {
        break;
      }
      if (min2 == min && max < max2) {
        break;
      }
    }
    this.names.add(i, name);
    this.minBounds.add(i, min);
    this.maxBounds.add(i, max);
    return this;
  }

  public final Histogram build() {
    return new Histogram(this);
  }

  static List<Double> getMaxBounds(BucketBuilder builder) {
    return builder.maxBounds;
  }

  static List<Double> getMinBounds(BucketBuilder builder) {
    return builder.minBounds;
  }

  static List<String> getNames(BucketBuilder builder) {
    return builder.names;
  }

}

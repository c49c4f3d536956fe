/*
 * One histogram bucket as produced by Histogram.snapshot: name, bounds, share of samples and
 * count. It has value-based equality, hashing and a readable toString.
 */
package ads.core;

import com.google.android.gms.common.internal.Objects;

/**
 * Value object representing raw values of a histogram bucket.
 */
public final class BucketStat {
  /**
   * Name of the bucket these stats represent.
   */
  public final String name;
  public final double minBound;
  public final double maxBound;
  /**
   * The bucket count divided by the histogram's total samples; this is NaN when no samples were
   * added.
   */
  public final double percent;
  public final int count;

  public BucketStat(String name, double minBound, double maxBound, double percent, int count) {
    this.name = name;
    this.minBound = minBound;
    this.maxBound = maxBound;
    this.percent = percent;
    this.count = count;
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof BucketStat)) {
      return false;
    }
    BucketStat stat = (BucketStat) o;
    // Double.compare is used for percent so that two NaN percents compare equal, which == would
    // not do.
    return Objects.equal(name, stat.name)
        && maxBound == stat.maxBound
        && minBound == stat.minBound
        && count == stat.count
        && Double.compare(percent, stat.percent) == 0;
  }

  @Override
  public final int hashCode() {
    return Objects.hashCode(name, maxBound, minBound, percent, count);
  }

  @SuppressWarnings("boxing.object")
  @Override
  public final String toString() {
    return Objects.toStringHelper(this)
        .add("name", name)
        .add("minBound", minBound)
        .add("maxBound", maxBound)
        .add("percent", percent)
        .add("count", count)
        .toString();
  }

}

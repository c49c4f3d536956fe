/*
 * Counts samples into buckets taken from a BucketBuilder. The bounds and names are copied into
 * arrays at construction, so later builder changes do not affect the histogram. addSample updates
 * the counts and the running total, and snapshot turns them into BucketStat values.
 */
package ads.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Histogram tracks counts and proportions of data separated into Bucket groups.
 */
public final class Histogram {

  private final String[] names;
  private final double[] minBounds;
  private final double[] maxBounds;
  private final int[] counts;

  /**
   * Every added sample is counted here, including samples that land in no bucket or in several.
   * Because of that, the percents need not sum to one.
   */
  private int total;

  Histogram(BucketBuilder builder) {
    int numBuckets = BucketBuilder.getMaxBounds(builder).size();
    this.names = BucketBuilder.getNames(builder).toArray(new String[numBuckets]);
    this.maxBounds = toDoubleArray(BucketBuilder.getMaxBounds(builder));
    this.minBounds = toDoubleArray(BucketBuilder.getMinBounds(builder));
    this.counts = new int[numBuckets];
    this.total = 0;
  }

  private static final double[] toDoubleArray(List<Double> data) {
    int size = data.size();
    double[] entries = new double[size];
    for (int i = 0; i < size; i++) {
      entries[i] = data.get(i);
    }
    return entries;
  }

  public final List<BucketStat> snapshot() {
    List<BucketStat> out = new ArrayList<>(names.length);
    for (int i = 0; i < names.length; i++) {
      // With no samples, total is 0 and each percent is 0 / 0.0, which is NaN.
      out.add(
          new BucketStat(this.names[i],
            this.minBounds[i], this.maxBounds[i],
            counts[i] / (double) total, counts[i]));
    }
    return out;
  }

  /**
   * Buckets are half-open [min, max) and sorted by min, so the scan stops at the first bucket
   * whose min exceeds the sample. Overlapping buckets each count the sample. Example: with [0,10),
   * [5,15) and [20,30), sample 7 is counted in the first two buckets and the scan stops at the
   * third.
   */
  public final void addSample(double sample) {
    total++;
    for (int i = 0; i < minBounds.length; i++) {
      double minBound = minBounds[i];
      if (minBound <= sample && sample < maxBounds[i]) {
        counts[i]++;
      }
      if (sample < minBound) {
        break;
      }
    }
  }

}

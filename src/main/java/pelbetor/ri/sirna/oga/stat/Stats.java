package pelbetor.ri.sirna.oga.stat;

import java.util.List;

import org.apache.commons.math.MathException;
import org.apache.commons.math.distribution.NormalDistributionImpl;
import org.apache.commons.math.stat.StatUtils;
import org.apache.commons.math.stat.ranking.NaNStrategy;
import org.apache.commons.math.stat.ranking.NaturalRanking;
import org.apache.commons.math.stat.ranking.TiesStrategy;
import org.apache.commons.math.util.ResizableDoubleArray;

/**
 * Ranking and the statistics of the analysis.
 */
public class Stats {
  private static final NormalDistributionImpl STANDARD_NORMAL = new NormalDistributionImpl(0, 1);

  /**
   * Ranks 1..n by ascending value; equal values take consecutive ranks in list order, NaN ranks
   * last. An empty list ranks nothing.
   */
  public static void rank(List<RankRecord> rankRecords) {
    if (rankRecords.isEmpty()) return;
    double[] values = new double[rankRecords.size()];
    for (int i = 0; i < values.length; i++) values[i] = rankRecords.get(i).getValue();
    double[] ranks = new NaturalRanking(NaNStrategy.MAXIMAL, TiesStrategy.SEQUENTIAL).rank(values);
    for (int i = 0; i < ranks.length; i++) rankRecords.get(i).setRank(ranks[i]);
  }

  /**
   * Inverse of the standard normal distribution; NaN outside 0..1.
   */
  public static double normsinv(double p) {
    if (!(p >= 0 && p <= 1)) return Double.NaN;
    try {
      return STANDARD_NORMAL.inverseCumulativeProbability(p);
    } catch (MathException e) {
      return Double.NaN;
    }
  }

  /**
   * Standard normal distribution function.
   */
  public static double normsdist(double z) {
    try {
      return STANDARD_NORMAL.cumulativeProbability(z);
    } catch (MathException e) {
      return Double.NaN;
    }
  }

  /**
   * NaN when empty.
   */
  public static double mean(ResizableDoubleArray values) {
    return StatUtils.mean(values.getElements());
  }

  /**
   * NaN when empty.
   */
  public static double median(ResizableDoubleArray values) {
    return StatUtils.percentile(values.getElements(), 50);
  }
}

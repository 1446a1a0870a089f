package pelbetor.ri.sirna.oga.stat;

import org.apache.commons.math.stat.StatUtils;
import org.apache.commons.math.util.ResizableDoubleArray;

/**
 * Mean and sample standard deviation of a set of values.
 */
public class Statistics {
  private double mean;
  private double stddev;

  public Statistics(ResizableDoubleArray values) {
    mean = Stats.mean(values);
    stddev = Math.sqrt(StatUtils.variance(values.getElements()));
  }

  public double getMean() {
    return mean;
  }

  public double getStddev() {
    return stddev;
  }
}

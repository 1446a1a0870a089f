package pelbetor.ri.sirna.oga.stat;

/**
 * An object with the value it is ranked by, and the rank Stats.rank gives it.
 */
public class RankRecord {
  private Object rankedObj;
  private double value;
  private double rank;

  public RankRecord(Object rankedObj, double value) {
    this.rankedObj = rankedObj;
    this.value = value;
  }

  public Object getRankedObj() {
    return rankedObj;
  }

  public double getValue() {
    return value;
  }

  public double getRank() {
    return rank;
  }

  void setRank(double rank) {
    this.rank = rank;
  }
}

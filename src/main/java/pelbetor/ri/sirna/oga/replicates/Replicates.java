/*
 * Holds siRNA records that are replicates of one another in one list, in the order they were
 * added, and acts on them as a unit. Setters pass a level's rank, OGA value, Z score or censor
 * flag on to every record. The aggregate getters gather one value per record into an array in list
 * order and reduce it with Stats, taking the median for MEDIAN and the mean for any other
 * aggregation type.
 */
package pelbetor.ri.sirna.oga.replicates;

import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.stat.Stats;
import pelbetor.ri.sirna.oga.types.AggregationType;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.sirna.oga.types.LevelType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math.util.ResizableDoubleArray;

/**
 * Records that are replicates of one another. Setters write to every record; aggregations take
 * the median for MEDIAN and the mean otherwise.
 */
public class Replicates implements Iterable<SIRNADataRecord> {
  /**
   * List order is insertion order, which decides which record getFirstSIRNADataRecord returns.
   */
  private List<SIRNADataRecord> siRNAs = new ArrayList<SIRNADataRecord>();

  /**
   * Package-private, so only code in the replicates package can add records to a set.
   */
  void addSIRNADataRecord(SIRNADataRecord siRNA) {
    siRNAs.add(siRNA);
  }

  public boolean isEmpty() {
    return siRNAs.isEmpty();
  }

  /**
   * Throws IndexOutOfBoundsException on an empty set, so check isEmpty first.
   */
  public SIRNADataRecord getFirstSIRNADataRecord() {
    return siRNAs.get(0);
  }

  /**
   * Returns the field itself, not a copy, so changes to the returned list change this set.
   */
  public List<SIRNADataRecord> getSIRNADataRecords() {
    return siRNAs;
  }

  /**
   * Stops at the first record whose compound ID equals the argument exactly; an empty set gives
   * false.
   */
  public boolean containsCompoundID(String compoundID) {
    for (SIRNADataRecord siRNA : siRNAs) {
      if (siRNA.getCompoundID().equals(compoundID)) return true;
    }
    return false;
  }

  public void setRank(LevelType level, double rank) {
    for (SIRNADataRecord siRNA : siRNAs) siRNA.setRank(level, rank);
  }

  public void setOGA(LevelType level, double oga) {
    for (SIRNADataRecord siRNA : siRNAs) siRNA.setOGA(level, oga);
  }

  public void setZScore(LevelType level, double zScore) {
    for (SIRNADataRecord siRNA : siRNAs) siRNA.setZScore(level, zScore);
  }

  public void setFlag(LevelType level, CensorFlagType flag) {
    for (SIRNADataRecord siRNA : siRNAs) siRNA.setFlag(level, flag);
  }

  /**
   * With ranks 1, 2 and 9, MEDIAN gives 2 and MEAN gives 4.
   */
  public double getAggregatedRank(LevelType level, AggregationType aggregation) {
    ResizableDoubleArray values = new ResizableDoubleArray();
    for (SIRNADataRecord siRNA : siRNAs) {
      values.addElement(siRNA.getRank(level));
    }
    return aggregate(values, aggregation);
  }

  public double getAggregatedPOC(AggregationType aggregation) {
    ResizableDoubleArray values = new ResizableDoubleArray();
    for (SIRNADataRecord siRNA : siRNAs) {
      values.addElement(siRNA.getPOC());
    }
    return aggregate(values, aggregation);
  }

  public double getAggregatedZScore(LevelType level, AggregationType aggregation) {
    ResizableDoubleArray values = new ResizableDoubleArray();
    for (SIRNADataRecord siRNA : siRNAs) {
      values.addElement(siRNA.getZScore(level));
    }
    return aggregate(values, aggregation);
  }

  /**
   * NONE falls through to the mean as well; an empty set gives NaN either way.
   */
  private static double aggregate(ResizableDoubleArray values, AggregationType aggregation) {
    return aggregation.equals(AggregationType.MEDIAN) ? Stats.median(values) : Stats.mean(values);
  }

  @Override
  public Iterator<SIRNADataRecord> iterator() {
    return siRNAs.iterator();
  }
}

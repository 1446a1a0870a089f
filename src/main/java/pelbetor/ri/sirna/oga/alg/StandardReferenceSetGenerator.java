/*
 * Flags each replicate set at plate or full level as toxic, growth promoter or normal, and the
 * sets left normal form the reference set. The public entry points choose the level, which selects
 * the forward and reverse p-value types. The main path first marks every set normal. It then flags
 * sets whose monotonized corrected p-values fall below the cutoff, capping each category's share
 * of the total. If one category ends up with fewer than half the larger category's count, it is
 * topped up by flagging the sets with the smallest raw p-values.
 */
package pelbetor.ri.sirna.oga.alg;

import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.util.ExtArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Flags toxics and growth promoters based on monotonized corrected P-Values; the remaining
 * replicate sets form the reference set.
 */
class StandardReferenceSetGenerator implements ReferenceSetGeneratorIF {

  /**
   * Serves two purposes: the p-value threshold for flagging, and the fraction of the larger
   * flagged count that each category must reach.
   */
  private double cutoff = 0.5;
  /**
   * Fraction of all replicate sets that one category may reach before flagging in that category
   * stops.
   */
  private double maximumCensored = 0.4;
  
  /**
   * Constructor.
   */
  public StandardReferenceSetGenerator() {
  }

  /**
   * Generates the plate reference set for the replicate sets.
   * @param replicateSets the replicate sets.
   */
  public void generatePlateReferenceSet(Collection<Replicates> replicateSets) {
    this.generateReferenceSet(replicateSets, LevelType.PLATE);
  }

  /**
   * Generates the full reference set for the replicate sets.
   * @param replicateSets the replicate sets.
   */
  public void generateFullReferenceSet(Collection<Replicates> replicateSets) {
    this.generateReferenceSet(replicateSets, LevelType.FULL);
  }

  /**
   * Every set gets a flag for the given level: the toxic test runs before the growth promoter test
   * on the same set, and the top-up passes run last. An empty collection sets no flags, and the
   * counts stay zero.
   */
  private void generateReferenceSet(Collection<Replicates> replicateSets, LevelType type) {
    
    PValueType pValueType = type.equals(LevelType.FULL) ? PValueType.OGA_FULL : PValueType.OGA_PLATE;
    PValueType pValueRevType = type.equals(LevelType.FULL) ? PValueType.OGA_REV_FULL : PValueType.OGA_REV_PLATE;

    // Held as doubles so that the count-to-total ratios below use floating-point division rather
    // than integer division.
    double totalReplicates = replicateSets.size();
    double toxicsCount= 0;
    double growthPromotersCount = 0;

    //First pass to flag all as normal
    for(Replicates replicates : replicateSets) { 
      // Resetting every set to NORMAL first means flags left over from an earlier run at this
      // level do not survive into this one.
      replicates.setFlag(type, CensorFlagType.NORMAL);
    }

    //Second pass to flag toxics and growthPromoters under the cutoff and counting them
    for(Replicates replicates : replicateSets) { 
      SIRNADataRecord siRNA = replicates.getFirstSIRNADataRecord();
      double monCorrPValue = siRNA.getPValue(pValueType).getMonotonizedCorrectedPValue();
      double monCorrPValueRev = siRNA.getPValue(pValueRevType).getMonotonizedCorrectedPValue();
      siRNA.getPValue(pValueType).getCorrectedPValue();
      siRNA.getPValue(pValueRevType).getCorrectedPValue();
      siRNA.getPValue(pValueType).getRawPValue();
      siRNA.getPValue(pValueRevType).getRawPValue();
      
      // The share is checked before the count is incremented. With 100 sets, flagging continues
      // while the count is 0 to 39, so at most 40 sets are flagged toxic.
      if(monCorrPValue < cutoff && toxicsCount/totalReplicates < maximumCensored) {
        replicates.setFlag(type, CensorFlagType.TOXIC);
        toxicsCount++;
      }

      // This uses the reverse p-value and its own counter, so the same set can also pass this test
      // after being flagged toxic.
      if(monCorrPValueRev < cutoff && growthPromotersCount/totalReplicates < maximumCensored) {
        replicates.setFlag(type, CensorFlagType.GROWTH_PROMOTER);
        growthPromotersCount++;
      }
    }
    
    //Making sure at least some toxics and growthPromoters are flagged, using a fraction of above cutoff events as a guideline
    int minimumCensored = (int)(cutoff*Math.max(toxicsCount,growthPromotersCount));
    
    // Example: 10 toxics and 3 growth promoters give (int)(0.5*10) = 5, so the growth promoter
    // block below runs and flags the five sets with the smallest reverse raw p-values.
    if(toxicsCount < minimumCensored) {
      //If # toxics flagged < expected, find and flag probes with smallest P-values
      List<Replicates> orderedReplicates = ExtArray.sort(new ArrayList<Replicates>(replicateSets), new Comparator() {
        public int compare(Object t1, Object t2) {
          SIRNADataRecord siRNA1 = ((Replicates)t1).getFirstSIRNADataRecord();
          SIRNADataRecord siRNA2 = ((Replicates)t2).getFirstSIRNADataRecord();
          double rawPValue1 = siRNA1.getPValue(pValueType).getRawPValue();
          double rawPValue2 = siRNA2.getPValue(pValueType).getRawPValue();
          // Ascending order puts the smallest raw p-values first, and Double.compare places NaN
          // after every number.
          return Double.compare(rawPValue1, rawPValue2);
        }
      });

      // Math.min keeps the index inside the list. The first entries are flagged even if they were
      // already flagged in the cutoff pass.
      for(int i = 0; i < Math.min(minimumCensored, orderedReplicates.size()); ++i) {
        orderedReplicates.get(i).setFlag(type, CensorFlagType.TOXIC);
      }
    }

    if(growthPromotersCount < minimumCensored) {
      //If # growthPromoters flagged < expected, find and flag probes with smallest P-values

      List<Replicates> orderedReplicates = ExtArray.sort(new ArrayList<Replicates>(replicateSets), new Comparator() {
        public int compare(Object t1, Object t2) {
          SIRNADataRecord siRNA1 = ((Replicates)t1).getFirstSIRNADataRecord();
          SIRNADataRecord siRNA2 = ((Replicates)t2).getFirstSIRNADataRecord();
          double rawPValueRev1 = siRNA1.getPValue(pValueRevType).getRawPValue();
          double rawPValueRev2 = siRNA2.getPValue(pValueRevType).getRawPValue();
          return Double.compare(rawPValueRev1, rawPValueRev2);
        }
      });

      for(int i = 0; i < Math.min(minimumCensored, orderedReplicates.size()); ++i) {
        orderedReplicates.get(i).setFlag(type, CensorFlagType.GROWTH_PROMOTER);
      }
    }
  }
  
  
  /**
   * Differs from generateReferenceSet in two ways: it does not reset flags to NORMAL first, and
   * its top-up passes rank sets by monotonized corrected p-values rather than raw ones.
   */
  private void generateReferenceSet_OLD(Collection<Replicates> replicateSets, LevelType type) {
    PValueType pValueType = type.equals(LevelType.FULL) ? PValueType.OGA_FULL : PValueType.OGA_PLATE;
    PValueType pValueRevType = type.equals(LevelType.FULL) ? PValueType.OGA_REV_FULL : PValueType.OGA_REV_PLATE;

    // An empty collection leaves both loops unrun, so these ratios are never computed with a zero
    // total.
    double totalReplicates = replicateSets.size(); 
    double toxicCount = 0;
    double gpCount = 0;

    for(Replicates replicates : replicateSets) { 
      SIRNADataRecord siRNA = replicates.getFirstSIRNADataRecord();
      double pValue = siRNA.getPValue(pValueType).getMonotonizedCorrectedPValue();
      double pValueRev = siRNA.getPValue(pValueRevType).getMonotonizedCorrectedPValue();
      if(pValue < cutoff && toxicCount/totalReplicates < maximumCensored) {
        replicates.setFlag(type, CensorFlagType.TOXIC);
        toxicCount++;
      }

      if(pValueRev < cutoff && gpCount/totalReplicates < maximumCensored) {
        replicates.setFlag(type, CensorFlagType.GROWTH_PROMOTER);
        gpCount++;
      }
    }
    
    int minimumCensored = (int)(cutoff*Math.max(toxicCount,gpCount));
    
    if(toxicCount < minimumCensored) {
      //If # toxics flagged < expected, find and flag probes with smallest P-values
      List<Replicates> orderedReplicates = ExtArray.sort(new ArrayList<Replicates>(replicateSets), new Comparator() {
        public int compare(Object t1, Object t2) {
          SIRNADataRecord siRNA1 = ((Replicates)t1).getFirstSIRNADataRecord();
          SIRNADataRecord siRNA2 = ((Replicates)t2).getFirstSIRNADataRecord();
          // Ranking uses the same monotonized corrected values as the cutoff test, so sets that
          // were already flagged come first in this order.
          double pValue1 = siRNA1.getPValue(pValueType).getMonotonizedCorrectedPValue();
          double pValue2 = siRNA2.getPValue(pValueType).getMonotonizedCorrectedPValue();
          return Double.compare(pValue1, pValue2);
        }
      });

      for(int i = 0; i < Math.min(minimumCensored, orderedReplicates.size()); ++i) {
        orderedReplicates.get(i).setFlag(type, CensorFlagType.TOXIC);
      }
    }

    if(gpCount < minimumCensored) {
      //If # growthPromoters flagged < expected, find and flag probes with smallest P-values

      List<Replicates> orderedReplicates = ExtArray.sort(new ArrayList<Replicates>(replicateSets), new Comparator() {
        public int compare(Object t1, Object t2) {
          SIRNADataRecord siRNA1 = ((Replicates)t1).getFirstSIRNADataRecord();
          SIRNADataRecord siRNA2 = ((Replicates)t2).getFirstSIRNADataRecord();
          double pValueRev1 = siRNA1.getPValue(pValueRevType).getMonotonizedCorrectedPValue();
          double pValueRev2 = siRNA2.getPValue(pValueRevType).getMonotonizedCorrectedPValue();
          return Double.compare(pValueRev1, pValueRev2);
        }
      });

      for(int i = 0; i < Math.min(minimumCensored, orderedReplicates.size()); ++i) {
        orderedReplicates.get(i).setFlag(type, CensorFlagType.GROWTH_PROMOTER);
      }
    }

  }

  /**
   * Runs generateReferenceSet_OLD at plate level. The ReferenceSetGeneratorIF methods call
   * generateReferenceSet instead.
   */
  public void generatePlateReferenceSet_OLD(Collection<Replicates> replicateSets) {
    this.generateReferenceSet_OLD(replicateSets, LevelType.PLATE);
  }

  public void generateFullReferenceSet_OLD(Collection<Replicates> replicateSets) {
    this.generateReferenceSet_OLD(replicateSets, LevelType.FULL);
  }
}

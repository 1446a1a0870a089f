package pelbetor.ri.sirna.oga.alg;

import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.PValueType;

import java.util.Collection;
import java.util.HashSet;

/**
 * Reference members are replicate sets that contain any configured compound ID. The other sets are
 * flagged by comparing their corrected p-value with the smallest one among the members.
 */
public class DefinedReferenceSetGenerator implements ReferenceSetGeneratorIF{

  private Collection<String> referenceSetMembers = new HashSet<String>();

  /**
   * Returns the collection of reference set members (compoundIDs).
   * @return the collection of reference set members (compoundIDs).
   */
  public Collection<String> getReferenceSetMembers() {
    return referenceSetMembers;
  }

  /**
   * Add the referenceSetMember (compoundID) to the collection of reference set members.
   * @param referenceSetMember the referenceSetMember (compoundID).
   */
  public void addReferenceSetMember(String referenceSetMember) {
    this.referenceSetMembers.add(referenceSetMember);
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

  private void generateReferenceSet(Collection<Replicates> replicateSets, LevelType type) {
    PValueType pValueType = type.equals(LevelType.FULL) ? PValueType.OGA_FULL : PValueType.OGA_PLATE;

    // Stays NaN if no replicate set contains a member. Then pValue <= minPvalue is always false,
    // and every non-member becomes TOXIC.
    double minPvalue = Double.NaN;
    for(Replicates replicates : replicateSets) {

      for(String compoundID : referenceSetMembers) {

        if(replicates.containsCompoundID(compoundID)) {
          double pValue = replicates.getFirstSIRNADataRecord().getPValue(pValueType).getCorrectedPValue();
          if(Double.isNaN(minPvalue)) minPvalue = pValue;
          minPvalue = Math.min(minPvalue, pValue);
        }
      }
    }

    // With no configured members, nothing is flagged, and earlier flags at this level stay as they
    // were.
    if(referenceSetMembers.isEmpty()) return;

    for(Replicates replicates : replicateSets) {
      //A replicate set belongs to the reference set if it contains any member
      boolean isReferenceMember = false;
      for(String compoundID : referenceSetMembers) {
        if(replicates.containsCompoundID(compoundID)) isReferenceMember = true;
      }
      if(isReferenceMember) {
        replicates.setFlag(type, CensorFlagType.NORMAL);
      } else {
        double pValue = replicates.getFirstSIRNADataRecord().getPValue(pValueType).getCorrectedPValue();
        // Ties go to GROWTH_PROMOTER. Example: member minimum 0.02, so 0.01 becomes
        // GROWTH_PROMOTER and 0.3 becomes TOXIC.
        if(pValue <= minPvalue) replicates.setFlag(type, CensorFlagType.GROWTH_PROMOTER);
        else replicates.setFlag(type, CensorFlagType.TOXIC);
      }
    }

  }

}

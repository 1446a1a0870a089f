package pelbetor.ri.sirna.oga.types;

import java.util.EnumSet;
import java.util.Set;

/**
 * The role of an siRNA record in the analysis.
 */
public enum SIRNAType {
  TARGETING, NONTARGETING_CONTROL, EXCLUDED, TARGETING_STAGE1_EXCLUDED, BLANK_CONTROL, UNKNOWN;

  public static Set<SIRNAType> asSet(SIRNAType... types) {
    Set<SIRNAType> set = EnumSet.noneOf(SIRNAType.class);
    for (SIRNAType type : types) set.add(type);
    return set;
  }
}

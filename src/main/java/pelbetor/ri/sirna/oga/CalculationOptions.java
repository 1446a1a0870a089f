package pelbetor.ri.sirna.oga;

import pelbetor.ri.sirna.oga.types.ReplicateRuleType;

import java.util.HashSet;
import java.util.Set;

/**
 * Options of one calculation: the replicate rule and the wells excluded on every plate.
 */
public class CalculationOptions {
  private ReplicateRuleType replicateRuleType = ReplicateRuleType.BYSEQUENCE;
  /**
   * Wells as row and column, e.g. "A1". None unless added.
   */
  private Set<String> excludedWells = new HashSet<String>();

  public ReplicateRuleType getReplicateRuleType() {
    return replicateRuleType;
  }

  public Set<String> getExcludedWells() {
    return excludedWells;
  }
}

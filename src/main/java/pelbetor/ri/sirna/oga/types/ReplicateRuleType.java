package pelbetor.ri.sirna.oga.types;

/**
 * What makes siRNA records replicates of one another.
 */
public enum ReplicateRuleType {
  BYROOT, BYSEQUENCE, BYVENDORSEQUENCE, BYGENEANDSEQUENCE
}

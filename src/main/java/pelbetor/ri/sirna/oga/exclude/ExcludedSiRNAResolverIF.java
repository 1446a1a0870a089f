package pelbetor.ri.sirna.oga.exclude;

import pelbetor.ri.sirna.oga.data.SIRNADataRecord;

/**
 * Says whether a record is excluded from the analysis. A source applies its resolvers after
 * reading its data.
 */
public interface ExcludedSiRNAResolverIF {

  ExclusionType getExclusionType();

  boolean isExcluded(SIRNADataRecord siRNA);
}

package pelbetor.ri.sirna.oga.exclude;

/**
 * Why a record was excluded from the analysis.
 */
public enum ExclusionType {
  GENE_SYMBOL, WELL
}

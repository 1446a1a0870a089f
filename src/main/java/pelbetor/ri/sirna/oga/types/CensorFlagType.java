package pelbetor.ri.sirna.oga.types;

/**
 * Reference set flags: NORMAL sets form the reference set.
 */
public enum CensorFlagType {
  NORMAL, TOXIC, GROWTH_PROMOTER
}

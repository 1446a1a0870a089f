package pelbetor.ri.sirna.oga.types;

/**
 * The level a rank, flag, Z score or OGA value belongs to.
 */
public enum LevelType {
  PLATE, FULL, POC_RAW, POC_MEDIAN_RANK, ZSCORE_RANK, FULL_ZSCORE_RANK, FULL_REFSET_RANK,
  RAWPVALUE_RANK_FULL, RAWUPHITPVALUE_RANK_FULL
}

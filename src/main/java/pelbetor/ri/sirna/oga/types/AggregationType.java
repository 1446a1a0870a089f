package pelbetor.ri.sirna.oga.types;

/**
 * How the values of the siRNAs of a replicate set are combined.
 */
public enum AggregationType {
  MEAN, MEDIAN, NONE
}

package pelbetor.ri.sirna.oga.types;

/**
 * The calculations whose details a record keeps.
 */
public enum CalculationType {
  OGA
}

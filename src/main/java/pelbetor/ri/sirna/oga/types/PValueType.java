package pelbetor.ri.sirna.oga.types;

/**
 * The p values held by an siRNA record.
 */
public enum PValueType {
  OGA_PLATE, OGA_REV_PLATE, OGA_FULL, OGA_REV_FULL, STOUFFER, STOUFFERUPHIT
}

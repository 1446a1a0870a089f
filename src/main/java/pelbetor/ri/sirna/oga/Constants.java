package pelbetor.ri.sirna.oga;

public class Constants {
  /**
   * Connection pool of the RNAi database.
   */
  public static final String RNAI_INDEX_POOL = "rnai_index";
}

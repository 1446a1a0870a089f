package pelbetor.ri.sirna.oga;

import org.apache.log4j.Logger;

/**
 * Base of the analysis steps: holds the calculation options and logs to the "oga" logger.
 */
public abstract class OGAAnalysisBase {
  private CalculationOptions calculationOptions;

  public OGAAnalysisBase(CalculationOptions calculationOptions) {
    this.calculationOptions = calculationOptions;
  }

  public CalculationOptions getCalculationOptions() {
    return calculationOptions;
  }

  /**
   * Without arguments the format is logged as it stands.
   */
  public void log(String format, Object... args) {
    Logger.getLogger("oga").info(args == null || args.length == 0 ? format : String.format(format, args));
  }
}

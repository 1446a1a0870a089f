package pelbetor.ri.sirna.oga.main;

import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;

/**
 * Told by OraCalculateThread when the calculation of a source has ended.
 */
public interface CalculateListenerIF {

  void calculationComplete(SIRNASourceIF source) throws Exception;
}

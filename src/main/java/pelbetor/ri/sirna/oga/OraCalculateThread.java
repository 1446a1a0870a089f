/*
 * Runs one OGA calculation for a source, then passes the source to each listener in the order they
 * were added. The source must already have read its experiment, because the experiment is fetched
 * from it after the calculation for the log line and the error message. The two reference set
 * generators are optional and reach the algorithm only when set before run is called.
 */
package pelbetor.ri.sirna.oga;

import pelbetor.ri.ldap.PersonRecordIF;
import pelbetor.ri.sirna.oga.alg.OGAAlgorithm;
import pelbetor.ri.sirna.oga.alg.ReferenceSetGeneratorIF;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.main.CalculateListenerIF;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs the OGA calculation of a source that has read its data, logs the analysis to the
 * "analysis" logger and tells the listeners. An exception stops the run.
 */
public class OraCalculateThread implements Runnable {
  private SIRNASourceIF source;
  private CalculationOptions calculationOptions;
  private PersonRecordIF requestedBy;
  private ReferenceSetGeneratorIF plateReferenceSetGenerator;
  private ReferenceSetGeneratorIF fullReferenceSetGenerator;
  /**
   * Listeners are called in insertion order, and one added twice is called twice.
   */
  private List<CalculateListenerIF> listeners = new ArrayList<CalculateListenerIF>();

  public OraCalculateThread(SIRNASourceIF source, CalculationOptions calculationOptions, PersonRecordIF requestedBy) {
    this.source = source;
    this.calculationOptions = calculationOptions;
    this.requestedBy = requestedBy;
  }

  public void setPlateReferenceSetGenerator(ReferenceSetGeneratorIF plateReferenceSetGenerator) {
    this.plateReferenceSetGenerator = plateReferenceSetGenerator;
  }

  public void setFullReferenceSetGenerator(ReferenceSetGeneratorIF fullReferenceSetGenerator) {
    this.fullReferenceSetGenerator = fullReferenceSetGenerator;
  }

  public void addListener(CalculateListenerIF listener) {
    listeners.add(listener);
  }

  public void run() {
    OGAAlgorithm algorithm = new OGAAlgorithm(source, calculationOptions);
    // A generator left null is not passed on, so the algorithm keeps whatever generator it has of
    // its own.
    if (plateReferenceSetGenerator != null) algorithm.setPlateReferenceSetGenerator(plateReferenceSetGenerator);
    if (fullReferenceSetGenerator != null) algorithm.setFullReferenceSetGenerator(fullReferenceSetGenerator);
    algorithm.performCalculation();
    Experiment experiment = source.getExperiment();
    // Written before any listener runs, so the analysis is logged even when a listener then fails.
    Logger.getLogger("analysis").info("Experiment " + experiment.getExperimentID() + " (" + experiment.getExperimentName()
                                      + ") analysed for " + requestedBy.getLogin());
    try {
      // run cannot throw checked exceptions, so a listener's failure is wrapped with the
      // experiment ID, and the first failure skips every listener after it.
      for (CalculateListenerIF listener : listeners) listener.calculationComplete(source);
    } catch (Exception e) {
      throw new IllegalStateException("Unable to complete experiment " + experiment.getExperimentID(), e);
    }
  }
}

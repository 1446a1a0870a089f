/*
 * Carries the results of one gene: its Stouffer p value, its up-hit Stouffer p value and its
 * relative POC. All four are set once by the constructor and are only read afterwards, since the
 * class has no setters.
 */
package pelbetor.ri.sirna.oga.results;

import pelbetor.ri.sirna.oga.data.gene.Gene;
import pelbetor.ri.sirna.oga.data.pvalue.PValueIF;

/**
 * The results of one analysed gene: its Stouffer p values and its relative POC.
 */
public class GeneSummary {
  private Gene gene;
  private PValueIF stoufferPValue;
  private PValueIF stoufferUpHitPValue;
  private double relativePOC;

  /**
   * No argument is checked, so null p values or a NaN POC are stored as given.
   */
  public GeneSummary(Gene gene, PValueIF stoufferPValue, PValueIF stoufferUpHitPValue, double relativePOC) {
    this.gene = gene;
    this.stoufferPValue = stoufferPValue;
    this.stoufferUpHitPValue = stoufferUpHitPValue;
    this.relativePOC = relativePOC;
  }

  public Gene getGene() {
    return gene;
  }

  public PValueIF getStoufferPValue() {
    return stoufferPValue;
  }

  public PValueIF getStoufferUpHitPValue() {
    return stoufferUpHitPValue;
  }

  public double getRelativePOC() {
    return relativePOC;
  }
}

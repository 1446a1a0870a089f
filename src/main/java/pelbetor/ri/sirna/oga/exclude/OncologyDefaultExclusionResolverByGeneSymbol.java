/*
 * Excludes records whose primary gene symbol is one of a fixed list of ten, which the parent class
 * compares without regard to case.
 */
package pelbetor.ri.sirna.oga.exclude;

import pelbetor.ri.sirna.oga.CalculationOptions;

/**
 * Excludes the control genes that GeneFactory pre-registers.
 */
public class OncologyDefaultExclusionResolverByGeneSymbol extends ExclusionResolverByGeneSymbol {

  public OncologyDefaultExclusionResolverByGeneSymbol(CalculationOptions calculationOptions) {
    super("COPB2", "IK", "KIF11", "KPNB1", "PLK1", "PLRG1", "POLR2A", "PSMB3", "RBM8A", "RPSA");
  }
}

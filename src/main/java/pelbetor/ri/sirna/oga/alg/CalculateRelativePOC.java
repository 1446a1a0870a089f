package pelbetor.ri.sirna.oga.alg;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.OGAAnalysisBase;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.gene.Gene;
import pelbetor.ri.sirna.oga.data.gene.GeneFactory;
import pelbetor.ri.sirna.oga.stat.Stats;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.util.Debug;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math.util.ResizableDoubleArray;

public class CalculateRelativePOC  extends OGAAnalysisBase {


  /**
   * Lower-bound genes used only by the FLEXIPLATE2010 bounds.
   */
  private Set<Gene>           lbFlexiPlate_2010GeneSet = new HashSet<Gene>();

  private Set<Gene>           lbEssential;

  /**
   * Cache of average POC keyed by gene set, so it relies on set equality: equal sets share one
   * entry. Key sets must not be changed after being stored.
   */
  private Map<Set<Gene>,Double> pocAvgForGenes;

  private double               refSetAvgPOC;

  private Experiment           experiment;

  public enum RelativePOCType {
    FLEXIPLATE2010,
    FLEXIPLATE, V3
  }

  private RelativePOCType     relativePOCType;

  /**
   * Constructor.
   */
  public CalculateRelativePOC(Experiment experiment, CalculationOptions calculationOptions) {
    super(calculationOptions);
    lbFlexiPlate_2010GeneSet.add(GeneFactory.getInstance().getGene("PLRG1"));
    lbFlexiPlate_2010GeneSet.add(GeneFactory.getInstance().getGene("RBM8A"));
    lbEssential = new HashSet<Gene>();
    lbEssential.add(GeneFactory.getInstance().getGene("PLK1"));
    lbEssential.add(GeneFactory.getInstance().getGene("POLR2A"));
    lbEssential.add(GeneFactory.getInstance().getGene("IK"));
    lbEssential.add(GeneFactory.getInstance().getGene("PSMB3"));
    lbEssential.add(GeneFactory.getInstance().getGene("KIF11"));
    lbEssential.add(GeneFactory.getInstance().getGene("COPB2"));
    lbEssential.add(GeneFactory.getInstance().getGene("KPNB1"));
    this.experiment = experiment;
    // NaN marks the refset average as not yet computed. If the computed mean is itself NaN, it is
    // recomputed on every call.
    this.refSetAvgPOC = Double.NaN;
    this.pocAvgForGenes = new HashMap<Set<Gene>,Double>();
    // Set only here, so calculateRelativePOC always uses the V2 (essential gene) bounds.
    this.relativePOCType = RelativePOCType.FLEXIPLATE;
  }


  /**
   * Returns the experiment.
   * @return the experiment.
   */
  public Experiment getExperiment() {
    return this.experiment;
  }

  /**
   * For the calculated avgPOC value for the specified gene, calculates its relative to the
   * defined refset and LB.
   * @param gene the gene.
   * @return the relative POC.
   */
  public double calculateRelativePOC(Gene gene){
    double[] upperLowerBounds = null;
    switch(this.relativePOCType){
      case FLEXIPLATE2010: upperLowerBounds = getBoundsForRelativePOC_V1();
      break;
      case FLEXIPLATE: upperLowerBounds = getBoundsForRelativePOC_V2();
      break;
      case V3: upperLowerBounds = getBoundsForRelativePOC_V3();
      break;
      // A type without a case above yields 0 instead of a bound-based value.
      default: return 0;
    }
    double ub = upperLowerBounds[0];
    double lb = upperLowerBounds[1];
    // Maps the refset average to 0 and the lower bound to -100. Example: ub 100, lb 20, gene 60
    // gives -(100*40/80) = -50. If ub equals lb, the double division gives infinity or NaN, not an
    // exception.
    return 0.0-(100.0 * (ub-this.getAvgPOC(gene)) / (ub - lb));
  }

  /**
   * Get the upper and lower bounds (avg POC) for relative POC calculations, using the FlexiPlate 2010
   * method.
   * @return the upper and lower bounds respectively.
   */
  private double[] getBoundsForRelativePOC_V1(){
    double ub = getRefSetAvgPOC();
    double lb = getAvgPOC(lbFlexiPlate_2010GeneSet);
    return new double[]{ub,lb};
  }

  private double[] getBoundsForRelativePOC_V2(){
    double ub = getRefSetAvgPOC();
    double lb = getAvgPOC(lbEssential);
    return new double[]{ub,lb};
  }

  private double[] getBoundsForRelativePOC_V3(){
    double ub = getRefSetAvgPOC();
    double lb = getAvgPOC(GeneFactory.getInstance().getGene("RPSA"));
    return new double[]{ub,lb};
  }

  /**
   * Returns the average POC for the refset.
   * @return the average POC for the refset.
   */
  private double getRefSetAvgPOC(){
    // The refset is every siRNA flagged NORMAL. It is averaged once and then reused.
    if (Double.isNaN(this.refSetAvgPOC)){
      Set<SIRNADataRecord> refsetSiRNASet = experiment.getSiRNAs(CensorFlagType.NORMAL);
      ResizableDoubleArray pocs = new ResizableDoubleArray();
      for (SIRNADataRecord siRNA : refsetSiRNASet){
        pocs.addElement(siRNA.getPOC());
      }
      this.refSetAvgPOC  = Stats.mean(pocs);
    }
    return this.refSetAvgPOC;
  }

  /**
   * Returns the average POC for siRNAs for the gene.
   * @param gene the gene.
   * @return the average POC for siRNAs for the gene.
   */
  private double getAvgPOC(Gene gene){
    // A one-element set lets single-gene lookups share the cache with set lookups.
    Set<Gene> geneSet = new HashSet<Gene>();
    geneSet.add(gene);
    return this.getAvgPOC(geneSet);
  }

  /**
   * Returns the average POC for siRNAs for the genes.
   * @param genes the genes.
   * @return the average POC for siRNAs for the genes.
   */
  private double getAvgPOC(Set<Gene> genes){
    // A NaN average is stored too, so it is returned from the cache and not recomputed.
    if (!pocAvgForGenes.containsKey(genes)){
      Set<SIRNADataRecord> siRNAGeneSet = experiment.getSiRNAs(genes);
      ResizableDoubleArray pocs = new ResizableDoubleArray();
      for (SIRNADataRecord siRNA : siRNAGeneSet){
        pocs.addElement(siRNA.getPOC());
      }
      double avg = Stats.mean(pocs);
      if (Double.isNaN(avg)){
        Debug.print();
        experiment.getSiRNAs(genes);
        Stats.mean(pocs);
      }
      pocAvgForGenes.put(genes, avg);
    }
    return pocAvgForGenes.get(genes);
  }
}

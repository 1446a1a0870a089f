/*
 * Keeps an experiment's records as gene group sets in the order read, and answers record, gene and
 * replicate queries over them. readData(Experiment) sets the order of work: it links the
 * experiment to this source, calls the subclass reader, marks excluded records with the resolvers
 * added beforehand, and only then builds the replicate manager. Before that call the queries see
 * no sets, and the experiment and replicate manager are still null.
 */
package pelbetor.ri.sirna.oga.io.input;

import static pelbetor.ri.sirna.oga.types.PValueType.STOUFFER;
import static pelbetor.ri.sirna.oga.types.PValueType.STOUFFERUPHIT;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.OGAAnalysisBase;
import pelbetor.ri.sirna.oga.alg.CalculateRelativePOC;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.data.GeneGroup;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.gene.Gene;
import pelbetor.ri.sirna.oga.exclude.ExcludedSiRNAResolverIF;
import pelbetor.ri.sirna.oga.replicates.ReplicateManager;
import pelbetor.ri.sirna.oga.results.GeneSummary;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.SIRNAType;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A source of siRNA records held as gene group sets keyed by their group ID. Subclasses read the
 * sets; this class keeps the experiment, groups the replicates and applies the exclusion
 * resolvers. Plate based unless set otherwise.
 */
public abstract class AbstractSIRNASource extends OGAAnalysisBase implements SIRNASourceIF {
  private Experiment experiment;
  private Map<String, GeneGroupSet> geneGroupSets = new LinkedHashMap<String, GeneGroupSet>();
  private ReplicateManager replicateManager;
  private List<ExcludedSiRNAResolverIF> resolvers = new ArrayList<ExcludedSiRNAResolverIF>();
  /**
   * Filled only through setRankCount; getRankCount needs the level to have been set first, because
   * it unboxes the stored value.
   */
  private Map<LevelType, Integer> rankCounts = new EnumMap<LevelType, Integer>(LevelType.class);
  private boolean plateBased = true;

  public AbstractSIRNASource(CalculationOptions calculationOptions) {
    super(calculationOptions);
  }

  /**
   * Reads the gene group sets of the experiment, keyed by group ID.
   */
  protected abstract Map<String, GeneGroupSet> readData() throws SQLException, IOException;

  /**
   * Excluded targeting records become EXCLUDED and note why.
   */
  public void readData(Experiment experiment) throws IOException, SQLException {
    this.experiment = experiment;
    // Linking first lets the experiment's own record queries reach this source.
    experiment.setSource(this);
    // Replaces any sets from an earlier read.
    geneGroupSets = readData();
    for (SIRNADataRecord siRNA : getSIRNAs()) {
      for (ExcludedSiRNAResolverIF resolver : resolvers) {
        // Only targeting records can be excluded, and every resolver is asked, so a record hit by
        // two resolvers carries both exclusion types.
        if (siRNA.isTargeting() && resolver.isExcluded(siRNA)) {
          siRNA.setSIRNAType(SIRNAType.EXCLUDED);
          siRNA.addExclusion(resolver.getExclusionType());
        }
      }
    }
    // Built last, from the sets just read, so it groups exactly the records of this read. The rule
    // comes from the options.
    replicateManager = new ReplicateManager(this, getCalculationOptions().getReplicateRuleType());
  }

  public Experiment getExperiment() {
    return experiment;
  }

  public ExcludedSiRNAResolverIF addRNAiExclusionResolver(ExcludedSiRNAResolverIF resolver) {
    resolvers.add(resolver);
    return resolver;
  }

  public boolean isSiRNAExcludedFromPlateNormalization(SIRNADataRecord siRNA) {
    return siRNA.isType(SIRNAType.EXCLUDED);
  }

  public boolean includeUpHitCalculations() {
    return true;
  }

  public boolean isPlateBased() {
    return plateBased;
  }

  public void setIsPlateBased(boolean plateBased) {
    this.plateBased = plateBased;
  }

  public ReplicateManager getReplicateManager() {
    return replicateManager;
  }

  public Iterator<GeneGroupSet> iterator() {
    return geneGroupSets.values().iterator();
  }

  public GeneGroupSet getGeneGroupSet(String groupID) {
    return geneGroupSets.get(groupID);
  }

  public List<GeneGroup> getGeneGroups(Gene gene) {
    List<GeneGroup> geneGroups = new ArrayList<GeneGroup>();
    for (GeneGroupSet geneGroupSet : this) {
      // Each set yields at most one group for the gene ID, so the list has at most one entry per
      // set, in set order.
      if (geneGroupSet.getGeneGroup(gene.getGeneID()) != null) geneGroups.add(geneGroupSet.getGeneGroup(gene.getGeneID()));
    }
    return geneGroups;
  }

  public Set<SIRNADataRecord> getSiRNAs(Gene gene) {
    Set<SIRNADataRecord> siRNAs = new LinkedHashSet<SIRNADataRecord>();
    // The set keeps a record met in more than one group only once.
    for (GeneGroup geneGroup : getGeneGroups(gene)) siRNAs.addAll(geneGroup.getSIRNADataRecords());
    return siRNAs;
  }

  public Set<SIRNADataRecord> getSIRNAs() {
    Set<SIRNADataRecord> siRNAs = new LinkedHashSet<SIRNADataRecord>();
    for (GeneGroupSet geneGroupSet : this) siRNAs.addAll(geneGroupSet.getSIRNAs());
    return siRNAs;
  }

  /**
   * Records that none of the calculations use.
   */
  public Set<SIRNADataRecord> getNonCalculatingSiRNAs() {
    Set<SIRNADataRecord> siRNAs = new LinkedHashSet<SIRNADataRecord>();
    for (GeneGroupSet geneGroupSet : this) {
      // Blank controls and records of unknown type make up this set.
      siRNAs.addAll(geneGroupSet.getSIRNAs(SIRNAType.asSet(SIRNAType.BLANK_CONTROL, SIRNAType.UNKNOWN)));
    }
    return siRNAs;
  }

  /**
   * The genes with records of the given types, in the order they were first read.
   */
  public Set<Gene> getGenes(Set<SIRNAType> sirnaTypes) {
    Set<Gene> genes = new LinkedHashSet<Gene>();
    for (GeneGroupSet geneGroupSet : this) {
      // The gene is taken from the record's group, not from its primary gene.
      for (SIRNADataRecord siRNA : geneGroupSet.getSIRNAs(sirnaTypes)) genes.add(siRNA.getGeneGroup().getGene());
    }
    return genes;
  }

  public void setRankCount(LevelType level, int count) {
    rankCounts.put(level, count);
  }

  public int getRankCount(LevelType level) {
    return rankCounts.get(level);
  }

  /**
   * One summary per gene whose records carry Stouffer p values, with its relative POC.
   */
  public Set<GeneSummary> getGeneSummaries() {
    // The relative POC calculator is built once per call and asked once for each summarised gene.
    CalculateRelativePOC relativePOC = new CalculateRelativePOC(getExperiment(), getCalculationOptions());
    Set<GeneSummary> geneSummaries = new LinkedHashSet<GeneSummary>();
    // Every type is allowed, so each gene with any record is checked.
    for (Gene gene : getGenes(EnumSet.allOf(SIRNAType.class))) {
      for (SIRNADataRecord siRNA : getSiRNAs(gene)) {
        // The first record, in read order, that has a Stouffer p value supplies both p values. The
        // break keeps it to one summary per gene, and a gene with no such record gets no summary.
        if (siRNA.getPValue(STOUFFER) != null) {
          geneSummaries.add(new GeneSummary(gene, siRNA.getPValue(STOUFFER), siRNA.getPValue(STOUFFERUPHIT),
                                            relativePOC.calculateRelativePOC(gene)));
          break;
        }
      }
    }
    return geneSummaries;
  }
}

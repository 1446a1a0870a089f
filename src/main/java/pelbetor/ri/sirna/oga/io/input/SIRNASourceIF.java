/*
 * Defines the contract for a source of siRNA results. A source loads an experiment through
 * readData and exposes the resulting gene group sets for iteration and lookup by group ID. It also
 * answers queries by gene or by siRNA type, holds per-level rank counts set from outside, and
 * reports whether its data is plate-based.
 */
package pelbetor.ri.sirna.oga.io.input;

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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public interface SIRNASourceIF extends Iterable<GeneGroupSet> {

  boolean includeUpHitCalculations();

  Set<SIRNADataRecord> getSiRNAs(Gene gene);
  GeneGroupSet getGeneGroupSet(String groupID);
  List<GeneGroup> getGeneGroups(Gene gene);
  Set<Gene> getGenes(Set<SIRNAType> sirnaTypes);

  /**
   * Stores a count for one level, which getRankCount returns for that same level.
   */
  void setRankCount(LevelType level, int count);
  int getRankCount(LevelType level);

  Set<SIRNADataRecord> getNonCalculatingSiRNAs();
  
  Iterator<GeneGroupSet> iterator();
  Set<GeneSummary> getGeneSummaries();
  Set<SIRNADataRecord> getSIRNAs();

  /**
   * Get any replicates dislocated across multiple plates
   */
  ReplicateManager getReplicateManager();

  Experiment getExperiment();
  boolean isSiRNAExcludedFromPlateNormalization(SIRNADataRecord siRNA);
  /**
   * Loads the experiment's records; the other accessors return this data.
   */
  void readData(Experiment experiment) throws IOException, SQLException;

  ExcludedSiRNAResolverIF addRNAiExclusionResolver(ExcludedSiRNAResolverIF resolver);
  
  boolean isPlateBased();
  void setIsPlateBased(boolean plateBased);
}

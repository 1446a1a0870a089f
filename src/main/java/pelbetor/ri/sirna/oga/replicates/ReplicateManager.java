/*
 * Builds, in one pass over the source's plates at construction, a screen-wide map and a per-plate
 * map from replicate term to replicate set, both in first-seen order. Records that share a term on
 * different plates join one screen set but separate plate sets. Lookups filter these maps by gene
 * and type and return new lists, except the plain per-plate lookup, which returns the map's live
 * view. Records read after construction are not grouped.
 */
package pelbetor.ri.sirna.oga.replicates;

import pelbetor.ri.sirna.oga.data.GeneGroup;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.gene.Gene;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.types.ReplicateRuleType;
import pelbetor.ri.sirna.oga.types.SIRNAType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups the records of a source into replicate sets by their replicate term: across the whole
 * screen, and within each plate. A set passes a gene or type filter by its first record, which
 * stands for the whole replicate set.
 */
public class ReplicateManager {
  private ReplicateRuleType replicateRule;
  private Map<String, Replicates> replicateSets = new LinkedHashMap<String, Replicates>();
  /**
   * Keyed by the gene group sets the source iterated, so later lookups must pass those same sets.
   */
  private Map<GeneGroupSet, Map<String, Replicates>> plateReplicateSets = new HashMap<GeneGroupSet, Map<String, Replicates>>();

  public ReplicateManager(SIRNASourceIF source, ReplicateRuleType replicateRule) {
    this.replicateRule = replicateRule;
    for (GeneGroupSet plate : source) {
      Map<String, Replicates> inPlate = new LinkedHashMap<String, Replicates>();
      plateReplicateSets.put(plate, inPlate);
      for (SIRNADataRecord siRNA : plate.getSIRNAs()) {
        String term = siRNA.generateReplicateTerm(replicateRule);
        if (!inPlate.containsKey(term)) inPlate.put(term, new Replicates());
        inPlate.get(term).addSIRNADataRecord(siRNA);
        if (!replicateSets.containsKey(term)) replicateSets.put(term, new Replicates());
        // E.g. a term with two records on plate P1 and one on P2 gives one screen set of three,
        // and plate sets of two and one.
        replicateSets.get(term).addSIRNADataRecord(siRNA);
      }
    }
  }

  public Collection<Replicates> getReplicateSets(Set<SIRNAType> types) {
    return filter(replicateSets.values(), null, types);
  }

  public Collection<Replicates> getReplicates(Gene gene, Set<SIRNAType> types) {
    return filter(replicateSets.values(), gene, types);
  }

  public Collection<Replicates> getReplicates(Gene gene) {
    return filter(replicateSets.values(), gene, null);
  }

  public Replicates getReplicates(SIRNADataRecord siRNA) {
    // Null for a term that no record had when the manager was built.
    return replicateSets.get(siRNA.generateReplicateTerm(replicateRule));
  }

  public Collection<Replicates> getReplicateSetsInPlate(GeneGroupSet plate) {
    // The plate must be one the source iterated at construction.
    return plateReplicateSets.get(plate).values();
  }

  public Collection<Replicates> getReplicateSetsInPlate(GeneGroupSet plate, Set<SIRNAType> types) {
    return filter(getReplicateSetsInPlate(plate), null, types);
  }

  public Collection<Replicates> getReplicateSetsInPlate(GeneGroupSet plate, Gene gene) {
    return filter(getReplicateSetsInPlate(plate), gene, null);
  }

  public Collection<Replicates> getReplicateSetsInPlate(GeneGroupSet plate, GeneGroup geneGroup, Set<SIRNAType> types) {
    // The group's gene is compared with the primary gene of each set's first record.
    return filter(getReplicateSetsInPlate(plate), geneGroup.getGene(), types);
  }

  public Replicates getReplicatesInPlate(SIRNADataRecord siRNA) {
    // The plate is found through the record's own group, so the record must come from a set this
    // manager grouped.
    return plateReplicateSets.get(siRNA.getGeneGroup().getGeneGroupSet()).get(siRNA.generateReplicateTerm(replicateRule));
  }

  /**
   * A null gene or type set lets every set pass.
   */
  private static List<Replicates> filter(Collection<Replicates> sets, Gene gene, Set<SIRNAType> types) {
    List<Replicates> passed = new ArrayList<Replicates>();
    for (Replicates replicates : sets) {
      SIRNADataRecord first = replicates.getFirstSIRNADataRecord();
      if ((gene == null || gene.equals(first.getPrimaryGene())) && (types == null || first.isType(types))) passed.add(replicates);
    }
    return passed;
  }
}

package pelbetor.ri.sirna.oga.alg;

import pelbetor.ri.sirna.oga.replicates.Replicates;

import java.util.Collection;

/**
 * An interface to an instance that generates and flags reference sets (plate-based/ experiment-based) for
 * siRNAs in the supplied replicate sets.
 * @see Replicates
 */
public interface ReferenceSetGeneratorIF {

  /**
   * Generates the plate reference set for the replicate sets.
   * @param replicateSets the replicate sets.
   */
  public void generatePlateReferenceSet(Collection<Replicates> replicateSets);

  /**
   * Generates the full reference set for the replicate sets.
   * @param replicateSets the replicate sets.
   */
  public void generateFullReferenceSet(Collection<Replicates> replicateSets);

}

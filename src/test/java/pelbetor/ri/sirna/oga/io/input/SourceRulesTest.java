/*
 * Checks what a source does with the records it reads. It covers parsing of column names and
 * compound IDs, exclusion by gene symbol and by well, and how replicate sets are grouped and
 * looked up across the experiment, per gene and per plate. Records are built through TestSupport
 * and read through a RecordSource. Resolvers are added to the source before readData, so their
 * exclusions exist when the replicate manager is queried.
 */
package pelbetor.ri.sirna.oga.io.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static pelbetor.ri.sirna.oga.TestSupport.record;
import static pelbetor.ri.sirna.oga.types.SIRNAType.EXCLUDED;
import static pelbetor.ri.sirna.oga.types.SIRNAType.TARGETING;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.TestSupport.RecordSource;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.data.PlateCoordinate;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.gene.GeneFactory;
import pelbetor.ri.sirna.oga.exclude.ExcludedByWell;
import pelbetor.ri.sirna.oga.exclude.ExclusionType;
import pelbetor.ri.sirna.oga.exclude.OncologyDefaultExclusionResolverByGeneSymbol;
import pelbetor.ri.sirna.oga.io.input.ExcelInputSource.ColumnType;
import pelbetor.ri.sirna.oga.replicates.ReplicateManager;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.types.SIRNAType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.junit.Test;

/**
 * What a source does with the records it reads: parsing, exclusions and replicate sets.
 */
public class SourceRulesTest {

  @Test
  public void columnNamesAndCompoundIDsParse() {
    // Case, underscores and spaces in column names do not matter; an unknown name or null gives
    // null.
    assertEquals(ColumnType.PLATEID, ColumnType.fromString("plate_id"));
    assertEquals(ColumnType.PLATECOLUMN, ColumnType.fromString("Plate Column"));
    assertNull(ColumnType.fromString("well"));
    assertNull(ColumnType.fromString(null));

    // The compound ID is "71#1", built as "7" followed by the rnai ID 1, which parses to root 71
    // and lot 1.
    SIRNADataRecord rootLot = record("P1", 'A', 1, 1, "ACGU", 900001, "GENEX", 50);
    assertEquals(71, rootLot.getRoot());
    assertEquals(1, rootLot.getLot());
    assertEquals(TARGETING, rootLot.getSIRNAType());
    // With no compound ID, one is built from the rnai ID as "77#1".
    SIRNADataRecord bare = new SIRNADataRecord(new PlateCoordinate("P1", 'A', 2), 77, null, 0, "ACGU",
        GeneFactory.getInstance().getGene("PLK1"), new HashSet<>(), "V", 50);
    assertEquals("77#1", bare.getCompoundID());
    assertEquals(TARGETING, bare.getSIRNAType());
    // A compound ID that is not numeric makes the record UNKNOWN, and its primary gene has ID 0
    // even though PLK1 was passed in.
    SIRNADataRecord text = new SIRNADataRecord(new PlateCoordinate("P1", 'A', 3), 78, "ab#cd", 0, "ACGU",
        GeneFactory.getInstance().getGene("PLK1"), new HashSet<>(), "V", 50);
    assertEquals(SIRNAType.UNKNOWN, text.getSIRNAType());
    assertEquals(0, text.getPrimaryGene().getGeneID());
  }

  @Test
  public void resolversExcludeTargetingRecordsAndTheFirstRecordStandsForItsSet() throws Exception {
    CalculationOptions options = new CalculationOptions();
    options.getExcludedWells().add("B2");
    // A PLK1 record, which the gene symbol resolver is expected to exclude.
    SIRNADataRecord control = record("P1", 'A', 1, 1, "AAAA", 508975, "PLK1", 10);
    SIRNADataRecord inExcludedWell = record("P1", 'B', 2, 2, "CCCC", 900001, "GENEX", 60);
    // It shares the CCCC sequence with the record in excluded well B2 but stays targeting, because
    // the well exclusion touches only the record in that well.
    SIRNADataRecord replicateOfExcluded = record("P2", 'A', 1, 3, "CCCC", 900001, "GENEX", 62);
    SIRNADataRecord kept = record("P1", 'A', 3, 4, "GGGG", 900001, "GENEX", 70);
    SIRNADataRecord replicateOfKept = record("P2", 'B', 3, 5, "GGGG", 900001, "GENEX", 72);
    RecordSource source = new RecordSource(options, control, inExcludedWell, replicateOfExcluded, kept, replicateOfKept);
    // Each excluded record is expected to carry one exclusion type, from the one resolver that
    // matched it.
    source.addRNAiExclusionResolver(new OncologyDefaultExclusionResolverByGeneSymbol(options));
    source.addRNAiExclusionResolver(new ExcludedByWell(options));
    source.readData(new Experiment(1, "rules"));

    assertEquals(EXCLUDED, control.getSIRNAType());
    assertEquals(Arrays.asList(ExclusionType.GENE_SYMBOL), Arrays.asList(control.getExclusions().toArray()));
    assertEquals(Arrays.asList(ExclusionType.WELL), Arrays.asList(inExcludedWell.getExclusions().toArray()));
    assertEquals(TARGETING, replicateOfExcluded.getSIRNAType());

    ReplicateManager replicateManager = source.getReplicateManager();
    Collection<Replicates> targetingSets = replicateManager.getReplicateSets(SIRNAType.asSet(TARGETING));
    // The CCCC set does not count as targeting, because its first record is the excluded one; only
    // the GGGG set is left.
    assertEquals(1, targetingSets.size());
    // The records of a set keep the order in which the source read them.
    assertEquals(Arrays.asList(kept, replicateOfKept), targetingSets.iterator().next().getSIRNADataRecords());
    // Counts both sets of the gene, the excluded CCCC set included.
    assertEquals(2, replicateManager.getReplicates(kept.getPrimaryGene()).size());
    // The plate view of a set holds only the records on that record's plate, here P2.
    assertEquals(Arrays.asList(replicateOfKept), replicateManager.getReplicatesInPlate(replicateOfKept).getSIRNADataRecords());
    // On P2 both the CCCC and the GGGG records are targeting, so the plate has two targeting sets.
    assertEquals(2, replicateManager.getReplicateSetsInPlate(source.getGeneGroupSet("P2"), SIRNAType.asSet(TARGETING)).size());
  }
}

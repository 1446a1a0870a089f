/*
 * Tests the rules of the OGA analysis on small plates built in memory from TestSupport records. It
 * covers Stats ranking and normal-distribution helpers, plate and full OGA scores, p value
 * correction and monotonizing, and the standard and defined reference set generators. The plate
 * and source helpers build the records and read them into a source, so its replicate sets exist
 * before OGAAlgorithm or a generator runs. Several tests set ranks or p values by hand so that the
 * expected numbers can be worked out exactly.
 */
package pelbetor.ri.sirna.oga.alg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pelbetor.ri.sirna.oga.TestSupport.record;
import static pelbetor.ri.sirna.oga.types.LevelType.FULL;
import static pelbetor.ri.sirna.oga.types.LevelType.PLATE;
import static pelbetor.ri.sirna.oga.types.PValueType.OGA_FULL;
import static pelbetor.ri.sirna.oga.types.PValueType.OGA_PLATE;
import static pelbetor.ri.sirna.oga.types.PValueType.OGA_REV_FULL;
import static pelbetor.ri.sirna.oga.types.SIRNAType.TARGETING;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.TestSupport.RecordSource;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.pvalue.PValue;
import pelbetor.ri.sirna.oga.data.pvalue.PValueMonotonizer;
import pelbetor.ri.sirna.oga.exclude.ExcludedByWell;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.stat.RankRecord;
import pelbetor.ri.sirna.oga.stat.Stats;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.sirna.oga.types.SIRNAType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math.util.ResizableDoubleArray;
import org.junit.Test;

/**
 * The rules the OGA analysis rests on: ranking, OGA scores, p value correction and monotonizing,
 * and the reference set generators.
 */
public class OGARulesTest {

  /**
   * One plate of records of the given POCs, three replicate sets of one siRNA per gene.
   */
  private static List<SIRNADataRecord> plate(double... pocs) {
    // Record i sits in column i + 1 with rnai ID i + 1 and its own sequence. Its gene ID is 910000
    // + i / 3, so records 0 to 2 share GENE0 and records 3 to 5 share GENE1.
    List<SIRNADataRecord> records = new ArrayList<SIRNADataRecord>();
    for (int i = 0; i < pocs.length; i++) {
      records.add(record("P1", 'A', i + 1, i + 1, "SEQ" + i, 910000 + i / 3, "GENE" + i / 3, pocs[i]));
    }
    return records;
  }

  private static RecordSource source(double... pocs) throws Exception {
    return source(plate(pocs));
  }

  private static RecordSource source(List<SIRNADataRecord> records) throws Exception {
    // Reading the experiment here lets each test take records and replicate sets from the source
    // straight away.
    RecordSource source = new RecordSource(new CalculationOptions(), records.toArray(new SIRNADataRecord[0]));
    source.readData(new Experiment(1, "rules"));
    return source;
  }

  @Test
  public void statisticsRankAscendingWithTiesInListOrder() {
    List<RankRecord> records = new ArrayList<RankRecord>();
    // Each value is boxed and serves as its own ranked object.
    for (double value : new double[] {30, Double.NaN, 30, 10}) records.add(new RankRecord(value, value));
    Stats.rank(records);
    // The value 10 ranks 1, the two 30s take ranks 2 and 3 in list order because ties are
    // sequential, and NaN is treated as maximal and ranks last at 4.
    assertEquals(Arrays.asList(2.0, 4.0, 3.0, 1.0), Arrays.asList(records.get(0).getRank(), records.get(1).getRank(),
        records.get(2).getRank(), records.get(3).getRank()));

    // Checks the inverse normal of 0.3 near -0.5244, NaN for a probability below 0, the normal CDF
    // of -2.02 near 0.0217, NaN for the median of nothing, and 2 as the median of 5, 1 and 2.
    assertEquals(-0.5244, Stats.normsinv(0.3), 1e-4);
    assertTrue(Double.isNaN(Stats.normsinv(-0.01)));
    assertEquals(0.0217, Stats.normsdist(-2.02), 1e-4);
    assertTrue(Double.isNaN(Stats.median(new ResizableDoubleArray())));
    assertEquals(2, Stats.median(new ResizableDoubleArray(new double[] {5, 1, 2})), 0);
  }

  @Test
  public void plateOGAOfASetComesFromTheOtherSetsOfItsGene() throws Exception {
    RecordSource source = source(10, 20, 30, 100, 110, 120);
    List<SIRNADataRecord> records = new ArrayList<SIRNADataRecord>(source.getSIRNAs());
    // Ranks 1 to 6 are set in record order so the OGA inputs are fixed rather than coming from the
    // POCs.
    for (int i = 0; i < records.size(); i++) records.get(i).setRank(PLATE, i + 1);

    OGAAlgorithm algorithm = new OGAAlgorithm(source, new CalculationOptions());
    algorithm.calculatePlateOGA(SIRNAType.asSet(TARGETING));
    // Record 0 is scored from the other two sets of GENE0, ranked 2 and 3 among six, so 2/7 and
    // 3/7. Their inverse normals, about -0.566 and -0.180, are summed and divided by √2, which
    // gives about -0.53.
    double expected = (Stats.normsinv(2 / 7.0) + Stats.normsinv(3 / 7.0)) / Math.sqrt(2);
    assertEquals(expected, records.get(0).getOGA(PLATE), 1e-9);

    algorithm.calculatePlateOGAPValues(SIRNAType.asSet(TARGETING));
    PValue first = (PValue) records.get(0).getPValue(OGA_PLATE);
    // The raw plate p value is the normal CDF of the OGA score, so a lower score gives a smaller p
    // value.
    assertEquals(Stats.normsdist(expected), first.getRawPValue(), 1e-12);
    // The correction is raw × 6 / p value rank, where 6 is the number of sets on the plate.
    assertEquals(first.getRawPValue() * 6 / first.getPValueRank(), first.getCorrectedPValue(), 1e-12);
    for (SIRNADataRecord siRNA : records) {
      // A monotonized p value may not exceed its corrected value or 1.
      assertTrue(siRNA.getPValue(OGA_PLATE).getMonotonizedCorrectedPValue() <= Math.min(1, siRNA.getPValue(OGA_PLATE).getCorrectedPValue()));
    }
  }

  /**
   * A plate of non-targeting controls has no targeting sets to rank or to give plate p values.
   */
  @Test
  public void aPlateOfControlsOnlyLeavesThePlateResultsOfTheOthers() throws Exception {
    // Three genes of three sets each, with no controls.
    double[] pocs = {10, 20, 30, 100, 110, 120, 50, 60, 70};
    RecordSource alone = source(pocs);
    new OGAAlgorithm(alone, new CalculationOptions()).performCalculation();

    // The same nine records are built again as fresh objects and placed ahead of four controls on
    // their own plate, CTRL.
    List<SIRNADataRecord> records = plate(pocs);
    for (int i = 0; i < 4; i++) {
      // The sequences alternate between CTRL0 and CTRL1, so the four controls form two pairs with
      // the same sequence, all under gene ID 0.
      SIRNADataRecord control = record("CTRL", 'A', i + 1, 100 + i, "CTRL" + i % 2, 0, "NonTargeting", 95 + i);
      control.setSIRNAType(SIRNAType.NONTARGETING_CONTROL);
      records.add(control);
    }
    new OGAAlgorithm(source(records), new CalculationOptions()).performCalculation();

    List<SIRNADataRecord> aloneRecords = new ArrayList<SIRNADataRecord>(alone.getSIRNAs());
    // Both lists hold the nine targeting records in the same order, so each pair can be compared
    // index by index.
    for (int i = 0; i < aloneRecords.size(); i++) {
      assertEquals(aloneRecords.get(i).getRank(PLATE), records.get(i).getRank(PLATE), 0);
      assertEquals(aloneRecords.get(i).getOGA(PLATE), records.get(i).getOGA(PLATE), 0);
      assertEquals(aloneRecords.get(i).getPValue(OGA_PLATE).getMonotonizedCorrectedPValue(),
                   records.get(i).getPValue(OGA_PLATE).getMonotonizedCorrectedPValue(), 0);
    }
    // The last control is expected to get no plate rank, so the -1 fallback comes back, while it
    // still gets a full-level flag and a Z score.
    SIRNADataRecord control = records.get(records.size() - 1);
    assertEquals(-1, control.getRank(PLATE, -1), 0);
    assertEquals(CensorFlagType.NORMAL, control.getFlag(FULL));
    assertFalse(Double.isNaN(control.getZScore(FULL)));
  }

  /**
   * A set in an excluded well has no Z score rank, so the full OGA of its gene comes from the others.
   */
  @Test
  public void fullOGAOfAGeneLeavesOutItsExcludedSets() throws Exception {
    CalculationOptions options = new CalculationOptions();
    // Well A2 is column 2 of row A, which holds record 1 of GENE0.
    options.getExcludedWells().add("A2");
    RecordSource source = new RecordSource(options, plate(10, 20, 30, 100, 110, 120, 50, 60, 70).toArray(new SIRNADataRecord[0]));
    // The resolver is added before readData so that the exclusion is applied while the records are
    // read.
    source.addRNAiExclusionResolver(new ExcludedByWell(options));
    source.readData(new Experiment(1, "rules"));
    new OGAAlgorithm(source, options).performCalculation();

    List<SIRNADataRecord> records = new ArrayList<SIRNADataRecord>(source.getSIRNAs());
    assertEquals(SIRNAType.EXCLUDED, records.get(1).getSIRNAType());
    for (SIRNADataRecord siRNA : records) {
      // Every targeting record, including GENE0's two remaining sets, must still get a full OGA.
      if (siRNA.isTargeting()) assertFalse(siRNA.toString(), Double.isNaN(siRNA.getOGA(FULL)));
    }
  }

  @Test
  public void monotonizingCapsAtOneAndNeverRisesAsRawPValuesFall() throws Exception {
    List<SIRNADataRecord> records = new ArrayList<SIRNADataRecord>(source(1, 2, 3, 4).getSIRNAs());
    // Each pair is a raw p value and a corrected p value, given in record order.
    double[][] rawAndCorrected = {{0.7, 0.5}, {0.9, 1.2}, {0.8, 0.9}, {0.6, 0.95}};
    for (int i = 0; i < records.size(); i++) {
      PValue pValue = new PValue(records.get(i), OGA_FULL, rawAndCorrected[i][0]);
      pValue.setCorrectedPValue(rawAndCorrected[i][1]);
      records.get(i).setPValue(OGA_FULL, pValue);
    }
    new PValueMonotonizer(OGA_FULL).monotonize(records);
    // Going from the highest raw p value down, each set keeps the running minimum of corrected
    // values, capped at 1: 0.9 gives min(1.2, 1) = 1, 0.8 gives 0.9, 0.7 gives 0.5, and 0.6 gives
    // min(0.5, 0.95) = 0.5.
    double[] expected = {0.5, 1, 0.9, 0.5};
    for (int i = 0; i < records.size(); i++) {
      assertEquals(expected[i], records.get(i).getPValue(OGA_FULL).getMonotonizedCorrectedPValue(), 0);
    }
  }

  /**
   * Gives each set its full OGA p values: raw and monotonized the same.
   */
  private static List<Replicates> fullPValues(RecordSource source, double[] pValues, double[] reversePValues) {
    // The arrays are matched to the sets in the order the replicate manager returns them.
    List<Replicates> sets = new ArrayList<Replicates>(source.getReplicateManager().getReplicateSets(SIRNAType.asSet(TARGETING)));
    for (int i = 0; i < sets.size(); i++) {
      // Only the first record of each set gets p values, since the generators and the flags helper
      // read a set through that record.
      SIRNADataRecord siRNA = sets.get(i).getFirstSIRNADataRecord();
      PValue pValue = new PValue(siRNA, OGA_FULL, pValues[i]);
      pValue.setCorrectedPValue(pValues[i]);
      // The monotonized forward value equals the raw value, so the expected flags follow directly
      // from the given numbers.
      pValue.setMonotonizedCorrectedPValue(pValues[i]);
      siRNA.setPValue(OGA_FULL, pValue);
      PValue reverse = new PValue(siRNA, OGA_REV_FULL, reversePValues[i]);
      reverse.setMonotonizedCorrectedPValue(reversePValues[i]);
      siRNA.setPValue(OGA_REV_FULL, reverse);
    }
    return sets;
  }

  private static List<CensorFlagType> flags(List<Replicates> sets) {
    List<CensorFlagType> flags = new ArrayList<CensorFlagType>();
    for (Replicates replicates : sets) flags.add(replicates.getFirstSIRNADataRecord().getFlag(FULL));
    return flags;
  }

  @Test
  public void standardReferenceSetCapsTheCensoredSetsAndTopsUpTheOtherCategory() throws Exception {
    // All forward p values are equal, so the expected flags depend only on the reverse p values,
    // which fall from .99 to .90.
    RecordSource source = source(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
    List<Replicates> sets = fullPValues(source, new double[] {.01, .01, .01, .01, .01, .01, .01, .01, .01, .01},
                                        new double[] {.99, .98, .97, .96, .95, .94, .93, .92, .91, .90});
    new StandardReferenceSetGenerator().generateFullReferenceSet(sets);

    CensorFlagType t = CensorFlagType.TOXIC, n = CensorFlagType.NORMAL, g = CensorFlagType.GROWTH_PROMOTER;
    // The four sets with the highest reverse p values are expected to be flagged toxic, the two
    // lowest growth promoters, and the rest normal.
    assertEquals(Arrays.asList(t, t, t, t, n, n, n, n, g, g), flags(sets));
  }

  @Test
  public void definedReferenceSetFlagsOthersAgainstTheMembersSmallestPValue() throws Exception {
    RecordSource source = source(1, 2, 3, 4, 5);
    List<Replicates> sets = fullPValues(source, new double[] {.3, .2, .1, .2, .5}, new double[5]);
    DefinedReferenceSetGenerator generator = new DefinedReferenceSetGenerator();
    // Sets 0 and 1, with p values .3 and .2, are the reference set members, and their smallest p
    // value is .2.
    generator.addReferenceSetMember(sets.get(0).getFirstSIRNADataRecord().getCompoundID());
    generator.addReferenceSetMember(sets.get(1).getFirstSIRNADataRecord().getCompoundID());
    generator.generateFullReferenceSet(sets);

    CensorFlagType t = CensorFlagType.TOXIC, n = CensorFlagType.NORMAL, g = CensorFlagType.GROWTH_PROMOTER;
    // The non-members at or below .2 (sets 2 and 3) are expected to be growth promoters, and the
    // one above it (.5) toxic.
    assertEquals(Arrays.asList(n, n, g, g, t), flags(sets));
  }
}

/*
 * Writes the record file and then the gene file for an experiment, each as a header row followed
 * by one tab-joined row per record or gene summary. Header and data rows are built from the same
 * level arrays and p value types in the same order, so a column added to one must be added to the
 * other. The record file is complete and closed before the gene file is opened, so a failure in
 * the second leaves the first in place. Files of the same name in the directory are overwritten.
 */
package pelbetor.ri.sirna.oga.io.output;

import static pelbetor.ri.sirna.oga.types.LevelType.FULL;
import static pelbetor.ri.sirna.oga.types.LevelType.FULL_REFSET_RANK;
import static pelbetor.ri.sirna.oga.types.LevelType.FULL_ZSCORE_RANK;
import static pelbetor.ri.sirna.oga.types.LevelType.PLATE;
import static pelbetor.ri.sirna.oga.types.LevelType.POC_MEDIAN_RANK;
import static pelbetor.ri.sirna.oga.types.LevelType.POC_RAW;
import static pelbetor.ri.sirna.oga.types.LevelType.RAWPVALUE_RANK_FULL;
import static pelbetor.ri.sirna.oga.types.LevelType.RAWUPHITPVALUE_RANK_FULL;
import static pelbetor.ri.sirna.oga.types.LevelType.ZSCORE_RANK;

import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.pvalue.PValueIF;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.main.CalculateListenerIF;
import pelbetor.ri.sirna.oga.results.GeneSummary;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.util.ExtString;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes each analysed experiment to two tab-delimited files in a directory:
 * OGA_[experiment ID]_siRNAs.txt, a row per record, and OGA_[experiment ID]_genes.txt, a row per
 * gene. A rank that was not set is -1; other values that were not set are empty.
 */
public class TabDelimitedOutputter implements CalculateListenerIF {
  /**
   * Fixes the order of the rank columns in both the header and every record row.
   */
  private static final LevelType[] RANK_LEVELS = {PLATE, POC_RAW, POC_MEDIAN_RANK, ZSCORE_RANK, FULL_ZSCORE_RANK,
                                                  FULL_REFSET_RANK, RAWPVALUE_RANK_FULL, RAWUPHITPVALUE_RANK_FULL};
  private File directory;

  public TabDelimitedOutputter(File directory) {
    this.directory = directory;
  }

  public void calculationComplete(SIRNASourceIF source) throws IOException {
    Experiment experiment = source.getExperiment();
    String prefix = "OGA_" + experiment.getExperimentID();
    // A record row has 11 + 8 + 6 + 3 × (number of p value types) fields; with two types that is
    // 31.
    try (PrintWriter writer = new PrintWriter(new File(directory, prefix + "_siRNAs.txt"), "UTF-8")) {
      List<Object> fields = new ArrayList<Object>(Arrays.asList("Experiment", "Plate", "Well", "RNAi ID", "Compound ID",
          "Substance ID", "Gene ID", "Gene Symbol", "Type", "Exclusions", "POC"));
      for (LevelType level : RANK_LEVELS) fields.add(level + " Rank");
      for (LevelType level : new LevelType[] {PLATE, FULL}) {
        fields.addAll(Arrays.asList(level + " Flag", level + " Z Score", level + " OGA"));
      }
      for (PValueType type : PValueType.values()) {
        fields.addAll(Arrays.asList(type + " P Value", type + " Corrected", type + " Monotonized"));
      }
      writer.println(ExtString.join(fields, '\t'));
      // The record's getters throw for a Z score or OGA value that was not set; it is left empty.
      for (SIRNADataRecord siRNA : source.getSIRNAs()) {
        fields = new ArrayList<Object>(Arrays.asList(experiment.getExperimentName(), siRNA.getPlateCoordinate().getBarcode(),
            "" + siRNA.getPlateCoordinate().getRow() + siRNA.getPlateCoordinate().getColumn(), siRNA.getSiRNAID(),
            siRNA.getCompoundID(), siRNA.getSubstanceID(), siRNA.getPrimaryGene().getGeneID(),
            blankIfNull(siRNA.getPrimaryGene().getGeneSymbol()), siRNA.getSIRNAType(), blankIfNull(siRNA.getExclusions()),
            siRNA.getPOC()));
        // Ranks follow RANK_LEVELS order, so they line up with the header's rank columns.
        for (LevelType level : RANK_LEVELS) fields.add(siRNA.getRank(level, -1));
        for (LevelType level : new LevelType[] {PLATE, FULL}) {
          fields.add(blankIfNull(siRNA.getFlag(level)));
          try {
            fields.add(siRNA.getZScore(level));
          } catch (RuntimeException e) {
            fields.add("");
          }
          try {
            fields.add(siRNA.getOGA(level));
          } catch (RuntimeException e) {
            fields.add("");
          }
        }
        // Each p value type fills three columns, left empty when the record has none, matching the
        // three header columns per type.
        for (PValueType type : PValueType.values()) addPValue(fields, siRNA.getPValue(type));
        writer.println(ExtString.join(fields, '\t'));
      }
    }
    // The gene header has ten columns, matching the ten fields each gene row gets.
    try (PrintWriter writer = new PrintWriter(new File(directory, prefix + "_genes.txt"), "UTF-8")) {
      writer.println(ExtString.join(Arrays.asList("Experiment", "Gene ID", "Gene Symbol", "Stouffer P Value",
          "Stouffer Corrected", "Stouffer Monotonized", "Up Hit P Value", "Up Hit Corrected", "Up Hit Monotonized",
          "Relative POC"), '\t'));
      for (GeneSummary geneSummary : source.getGeneSummaries()) {
        List<Object> fields = new ArrayList<Object>(Arrays.asList(experiment.getExperimentName(),
            geneSummary.getGene().getGeneID(), blankIfNull(geneSummary.getGene().getGeneSymbol())));
        addPValue(fields, geneSummary.getStoufferPValue());
        // Blanking keeps the up hit columns present, so every gene row still has ten fields
        // whether or not the source runs up hit calculations.
        addPValue(fields, source.includeUpHitCalculations() ? geneSummary.getStoufferUpHitPValue() : null);
        fields.add(geneSummary.getRelativePOC());
        writer.println(ExtString.join(fields, '\t'));
      }
    }
  }

  private static void addPValue(List<Object> fields, PValueIF pValue) {
    // Three empty fields, so a missing p value never shifts the later columns.
    if (pValue == null) {
      fields.addAll(Arrays.asList("", "", ""));
    } else {
      fields.addAll(Arrays.asList(pValue.getRawPValue(), pValue.getCorrectedPValue(), pValue.getMonotonizedCorrectedPValue()));
    }
  }

  private static Object blankIfNull(Object value) {
    // Turns a missing value into an empty field.
    return value == null ? "" : value;
  }
}

/*
 * Writes a small whitespace-delimited shRNA file, reads it through ShRNASource and runs the whole
 * calculation thread. A tab-delimited outputter listening on that thread writes the result files
 * into the temporary folder. The test then reads the shRNA and gene output back and checks row
 * counts, filled columns and GENEA's p values.
 */
package pelbetor.ri.sirna.oga.io.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pelbetor.ri.sirna.oga.TestSupport.readRows;
import static pelbetor.ri.sirna.oga.TestSupport.row;

import pelbetor.ri.ldap.ActiveDirectoryLookup;
import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.OraCalculateThread;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.io.output.TabDelimitedOutputter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A whitespace-delimited shRNA file analysed without plates.
 */
public class ShRNASourceTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void shRNAFileIsAnalysedToTheEnd() throws Exception {
    List<String> lines = new ArrayList<String>();
    lines.add("ID Symbol GeneID Expectation Value");
    // Each row is a gene ID, a symbol and a centre value for its three shRNAs.
    String[][] genes = {{"810001", "GENEA", "20"}, {"810002", "GENEB", "95"}, {"810003", "GENEC", "100"},
                        {"810004", "GENED", "105"}, {"810005", "GENEE", "180"}};
    int id = 1;
    for (String[] gene : genes) {
      for (int k = 0; k < 3; k++) {
        // The columns are separated by a mixture of a tab, two spaces and single spaces, and the
        // values are the centre -3, the centre and the centre +3, for example 17, 20 and 23 for
        // GENEA.
        lines.add(id++ + "\t" + gene[1] + "  " + gene[0] + " down " + (Double.parseDouble(gene[2]) + 3 * k - 3));
      }
    }
    // A line that does not parse; the count of 15 output rows below expects it to be left out.
    lines.add("broken line");
    File shRNAFile = folder.newFile("screen.txt");
    Files.write(shRNAFile.toPath(), lines);

    CalculationOptions options = new CalculationOptions();
    ShRNASource source = new ShRNASource(shRNAFile, options);
    source.readData(new Experiment(7, "shRNA screen"));
    // Runs the analysis for a user found by a directory lookup on an account name.
    OraCalculateThread thread = new OraCalculateThread(source, options, new ActiveDirectoryLookup().lookup("bwong"));
    thread.addListener(new TabDelimitedOutputter(folder.getRoot()));
    thread.run();

    // The output file names carry the experiment ID, 7.
    List<Map<String, String>> shRNAs = readRows(new File(folder.getRoot(), "OGA_7_siRNAs.txt"));
    assertEquals(15, shRNAs.size());
    for (Map<String, String> shRNA : shRNAs) {
      assertEquals("screen.txt", shRNA.get("Plate"));
      assertFalse(shRNA.get("FULL Flag").isEmpty());
      for (String column : new String[] {"FULL OGA", "FULL Z Score", "OGA_FULL Monotonized", "STOUFFER P Value"}) {
        assertFalse(column, Double.isNaN(Double.parseDouble(shRNA.get(column))));
      }
    }
    List<Map<String, String>> geneRows = readRows(new File(folder.getRoot(), "OGA_7_genes.txt"));
    assertEquals(5, geneRows.size());
    // GENEA, with the lowest values, is expected to be significant under Stouffer while its up-hit
    // p value is left empty.
    assertTrue(Double.parseDouble(row(geneRows, "Gene Symbol", "GENEA").get("Stouffer P Value")) < 0.05);
    assertEquals("", row(geneRows, "Gene Symbol", "GENEA").get("Up Hit P Value"));
  }
}

/*
 * Runs OGAMain.executeOGA end to end on examples/oga_example.xlsx and checks the tab-separated
 * result files and the log it leaves in out. Before each test, TestSupport.useDatabaseCopy gets a
 * fresh temporary folder; mistakesStopTheRun shows that this folder holds rnaidb/rnai.tsv.
 * excelRun then builds the run's settings, and a test passes key/value pairs to override them.
 * Result rows are read with readRows and picked out by a column value with row.
 */
package pelbetor.ri.sirna.oga.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pelbetor.ri.sirna.oga.TestSupport.properties;
import static pelbetor.ri.sirna.oga.TestSupport.read;
import static pelbetor.ri.sirna.oga.TestSupport.readRows;
import static pelbetor.ri.sirna.oga.TestSupport.row;

import pelbetor.ri.sirna.oga.TestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * OGAMain on the example workbook, its compound IDs looked up in the RNAi database stand-in.
 */
public class ExcelAnalysisTest {
  /**
   * JUnit creates a new folder for each test and deletes it afterwards, so neither the outputs nor
   * the database copy carry over to the next test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private File out;

  @Before
  public void useDatabase() throws Exception {
    TestSupport.useDatabaseCopy(folder.getRoot());
    // Assigned here rather than at the field, because getRoot needs the folder that the rule
    // creates before each test.
    out = new File(folder.getRoot(), "out");
  }

  private Properties excelRun(String... more) {
    // Columns are given as upper or lower case letters or as numbers, and POC names two columns;
    // the first test expects them as experiments 1 and 2.
    Properties properties = properties("Excel.File", "examples/oga_example.xlsx", "Excel.Column.PLATEID", "A",
        "Excel.Column.PLATE_ROW", "1", "Excel.Column.Plate Column", "c", "Excel.Column.COMPOUNDID", "D",
        "Excel.Column.POC", "4, F", "instance", "Dev", "pelbetor_login", "jdoe", "out_file_dir", out.getPath(),
        "log_file", new File(out, "oga.log").getPath());
    // These pairs are added last, so a repeated key wins: excelRun("instance", "qa") keeps every
    // default except the instance.
    properties.putAll(properties(more));
    return properties;
  }

  @Test
  public void analysesEachPOCColumnToFiles() throws Exception {
    new OGAMain().executeOGA(excelRun());

    for (String experiment : new String[] {"1", "2"}) {
      List<Map<String, String>> siRNAs = readRows(new File(out, "OGA_" + experiment + "_siRNAs.txt"));
      assertEquals(72, siRNAs.size());
      for (Map<String, String> siRNA : siRNAs) {
        if (siRNA.get("Type").equals("TARGETING")) {
          for (String column : Arrays.asList("PLATE Rank", "PLATE OGA", "PLATE Z Score", "FULL OGA", "FULL Z Score",
              "OGA_PLATE Monotonized", "OGA_FULL Monotonized", "STOUFFER Monotonized")) {
            // parseDouble rejects text such as an empty cell but accepts "NaN", hence the separate
            // check on the next line.
            Double.parseDouble(siRNA.get(column));
            assertFalse(column, siRNA.get(column).equals("NaN"));
          }
          assertFalse(siRNA.get("PLATE Flag").isEmpty() || siRNA.get("FULL Flag").isEmpty());
        }
      }
      // The row with Gene ID 0 must be the control, and PLK1 must be excluded with GENE_SYMBOL as
      // its reason.
      assertEquals("NONTARGETING_CONTROL", row(siRNAs, "Gene ID", "0").get("Type"));
      assertEquals("EXCLUDED", row(siRNAs, "Gene Symbol", "PLK1").get("Type"));
      assertEquals("[GENE_SYMBOL]", row(siRNAs, "Gene Symbol", "PLK1").get("Exclusions"));

      List<Map<String, String>> genes = readRows(new File(out, "OGA_" + experiment + "_genes.txt"));
      assertEquals(12, genes.size());
      assertFalse(read(new File(out, "OGA_" + experiment + "_genes.txt").toPath()).contains("NaN"));
      assertEquals(-100, Double.parseDouble(row(genes, "Gene Symbol", "PLK1").get("Relative POC")), 1e-9);
      assertTrue(Double.parseDouble(row(genes, "Gene Symbol", "AKT1").get("Stouffer Monotonized")) < 0.05);
      assertTrue(Double.parseDouble(row(genes, "Gene Symbol", "KRAS").get("Up Hit Monotonized")) < 0.1);
    }
    assertEquals("Screen.Screen 2", readRows(new File(out, "OGA_2_genes.txt")).get(0).get("Experiment"));
    String log = read(new File(out, "oga.log").toPath());
    // EMPTY sits in column D as a compound ID that the database lacks; the run logs it and goes
    // on.
    assertTrue(log.contains("Unable to find RNAi EMPTY"));
    assertTrue(log.contains("(OGA:20-21) Done."));
    assertTrue(new File(out, "oga.log.bad").exists());
    assertNull(Logger.getLogger("oga").getAppender("console"));
  }

  @Test
  public void definedReferenceSetReplacesTheStandardOne() throws Exception {
    // With column G as the reference set, exactly the targeting siRNAs of CDK4, EGFR and PIK3CA
    // must be NORMAL at both levels.
    new OGAMain().executeOGA(excelRun("Excel.Column.REFERENCESET", "G"));

    List<String> members = Arrays.asList("CDK4", "EGFR", "PIK3CA");
    for (Map<String, String> siRNA : readRows(new File(out, "OGA_1_siRNAs.txt"))) {
      if (siRNA.get("Type").equals("TARGETING")) {
        boolean member = members.contains(siRNA.get("Gene Symbol"));
        for (String level : new String[] {"PLATE", "FULL"}) {
          assertEquals(siRNA + " " + level, member, siRNA.get(level + " Flag").equals("NORMAL"));
        }
      }
    }
    Map<String, String> akt1 = row(readRows(new File(out, "OGA_1_siRNAs.txt")), "Gene Symbol", "AKT1");
    assertEquals("GROWTH_PROMOTER", akt1.get("FULL Flag"));
    Map<String, String> kras = row(readRows(new File(out, "OGA_1_siRNAs.txt")), "Gene Symbol", "KRAS");
    assertEquals("TOXIC", kras.get("FULL Flag"));
  }

  @Test
  public void mistakesStopTheRun() throws Exception {
    assertFails(excelRun("Excel.File", "examples/missing.xlsx"), "No valid input Excel file provided");
    assertFails(excelRun("pelbetor_login", "nobody"), "Unable to retrieve user");
    assertFails(excelRun("instance", "qa"), "No valid RNAi instance provided");
    Properties noRow = excelRun();
    noRow.remove("Excel.Column.PLATE_ROW");
    // The expected text says PLATEROW, unlike the property key.
    assertFails(noRow, "Required column type PLATEROW not provided.");
    // This runs last, so the checks above run with the rnai table present; @Before makes a new
    // copy for the next test.
    new File(folder.getRoot(), "rnaidb/rnai.tsv").delete();
    assertFails(excelRun(), "ORA-00942: table or view does not exist");
  }

  @Test
  public void aNumericCompoundIDIsNotFoundAndTheOtherRowsAreRead() throws Exception {
    File workbook = folder.newFile("numeric.xlsx");
    try (InputStream example = new FileInputStream("examples/oga_example.xlsx");
         Workbook wb = WorkbookFactory.create(example)) {
      for (Row row : wb.getSheetAt(0)) {
        if (row.getCell(3).toString().equals("EMPTY")) row.getCell(3).setCellValue(12345);
      }
      try (OutputStream stream = new FileOutputStream(workbook)) {
        wb.write(stream);
      }
    }
    new OGAMain().executeOGA(excelRun("Excel.File", workbook.getPath()));

    assertEquals(72, readRows(new File(out, "OGA_1_siRNAs.txt")).size());
    // setCellValue(12345) stored a double, which reaches the lookup as the text 12345.0; that row
    // is logged as missing while all 72 rows are still written.
    assertTrue(read(new File(out, "oga.log").toPath()).contains("Unable to find RNAi 12345.0"));
  }

  private void assertFails(Properties properties, String message) throws Exception {
    try {
      new OGAMain().executeOGA(properties);
      // fail throws AssertionError, which the catch does not take, so a run that succeeds fails
      // the test; exceptions of other types error it.
      fail("No failure: " + message);
    } catch (IllegalArgumentException | java.io.IOException e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void withoutArgumentRunsTheBundledExample() throws Exception {
    // With no arguments, main writes under target/oga-example in the working directory, outside
    // the temporary folder, so these files outlast the test.
    OGAMain.main(new String[0]);

    File example = new File("target/oga-example");
    assertEquals(72, readRows(new File(example, "OGA_2_siRNAs.txt")).size());
    assertEquals(12, readRows(new File(example, "OGA_1_genes.txt")).size());
  }
}

package pelbetor.ri.sirna.oga;

import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.PlateCoordinate;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.gene.GeneFactory;
import pelbetor.ri.sirna.oga.io.input.AbstractSIRNASource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Points the RNAi database pool at a copy of the stand-in's example data, and reads the
 * tab-delimited files that runs write.
 */
public class TestSupport {

  /**
   * Copies stubs/rnaidb into a new folder and sets the rnai.db.url setting to it.
   */
  public static File useDatabaseCopy(File folder) throws IOException {
    File db = new File(folder, "rnaidb");
    db.mkdirs();
    for (File table : new File("stubs/rnaidb").listFiles()) {
      Files.copy(table.toPath(), new File(db, table.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    System.setProperty("rnai.db.url", "jdbc:rnaidb:" + db.getAbsolutePath());
    return db;
  }

  public static Properties properties(String... keysAndValues) {
    Properties properties = new Properties();
    for (int i = 0; i < keysAndValues.length; i += 2) properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    return properties;
  }

  /**
   * The rows of a file with a header line, each as a map from column name to value.
   */
  public static List<Map<String, String>> readRows(File file) throws IOException {
    List<String> lines = Files.readAllLines(file.toPath());
    List<String> header = Arrays.asList(lines.get(0).split("\t", -1));
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    for (String line : lines.subList(1, lines.size())) {
      String[] values = line.split("\t", -1);
      Map<String, String> row = new LinkedHashMap<String, String>();
      for (int i = 0; i < header.size(); i++) row.put(header.get(i), values[i]);
      rows.add(row);
    }
    return rows;
  }

  public static Map<String, String> row(List<Map<String, String>> rows, String column, String value) {
    for (Map<String, String> row : rows) {
      if (row.get(column).equals(value)) return row;
    }
    throw new AssertionError("No row with " + column + " " + value);
  }

  /**
   * A record of compound ID 7[rnaiID]#1 for the gene of that ID and symbol.
   */
  public static SIRNADataRecord record(String plate, char row, int column, int rnaiID, String sequence, int geneID,
                                       String symbol, double poc) {
    return new SIRNADataRecord(new PlateCoordinate(plate, row, column), rnaiID, "7" + rnaiID + "#1", 0, sequence,
        GeneFactory.getInstance().setGene(geneID, symbol), new HashSet<>(), "V", poc);
  }

  /**
   * A source of the given records, one gene group set per plate.
   */
  public static class RecordSource extends AbstractSIRNASource {
    private List<SIRNADataRecord> records;

    public RecordSource(CalculationOptions options, SIRNADataRecord... records) {
      super(options);
      this.records = Arrays.asList(records);
    }

    protected Map<String, GeneGroupSet> readData() throws java.sql.SQLException {
      Map<String, GeneGroupSet> plates = new LinkedHashMap<String, GeneGroupSet>();
      for (SIRNADataRecord record : records) {
        plates.computeIfAbsent(record.getPlateCoordinate().getBarcode(), barcode -> new GeneGroupSet(this, barcode))
            .addGeneGroup(record);
      }
      return plates;
    }
  }

  public static String read(Path path) throws IOException {
    return new String(Files.readAllBytes(path), "UTF-8");
  }
}

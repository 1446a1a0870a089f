/*
 * Reads shRNA results from a plain-text file, one record per line, split on runs of whitespace.
 * Only lines with exactly five fields are kept, and only when the first and third fields are
 * integers and the fifth is a number. All kept records go into a single group set named after the
 * file. The source reports itself as not plate-based and opts out of up-hit calculations.
 */
package pelbetor.ri.sirna.oga.io.input;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.PlateCoordinate;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.gene.GeneFactory;
import pelbetor.ri.util.ExtString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads shRNA results from a whitespace delimited file.
 */
public class ShRNASource extends AbstractSIRNASource {
  private File sourceFile;

  public ShRNASource(File sourceFile, CalculationOptions calculationOptions) {
    super(calculationOptions);
    this.sourceFile = sourceFile;
  }


  protected Map readData() throws SQLException, IOException {
    HashMap<String, GeneGroupSet> geneGroupSetsByGroupID = new LinkedHashMap<String,GeneGroupSet>();
    BufferedReader reader = new BufferedReader(new FileReader(sourceFile));
    try {
      String line;
      int counter = 1;
      while ((line = reader.readLine()) != null) {
        // Leading whitespace produces an empty first field, which fails the integer check, so such
        // a line is skipped.
        String[] fields = line.split("[\\s]+");
        if (fields.length == 5 &&
            ExtString.isAInteger(fields[0]) && ExtString.isAInteger(fields[2]) && ExtString.isANumber(fields[4])) {
          int rnaiID = ExtString.toInteger(fields[0]);
          String symbol = fields[1];
          int geneID = ExtString.toInteger(fields[2]);
          String expectation = fields[3];
          double value = ExtString.toDouble(fields[4]);
          // Each record gets a synthetic well in row A, numbered by its position among kept lines.
          // The third kept line, for example, becomes column 3.
          PlateCoordinate plateCoordinate = new PlateCoordinate(sourceFile.getName(), 'A', counter++);
          if (!geneGroupSetsByGroupID.containsKey(plateCoordinate.getBarcode()))
            geneGroupSetsByGroupID.put(plateCoordinate.getBarcode(), new GeneGroupSet(this, plateCoordinate.getBarcode()));
          GeneGroupSet geneGroupSet = geneGroupSetsByGroupID.get(plateCoordinate.getBarcode());
          // Compound ID, sequence and vendor are null and the substance ID is 0, because the file
          // carries none of them.
          geneGroupSet.addGeneGroup(new SIRNADataRecord(plateCoordinate, rnaiID, null, 0, null,
              GeneFactory.getInstance().setGene(geneID, symbol), GeneFactory.getInstance().parseGenes(null), null, value));
        }
      }
    } finally {
      // The reader is closed even if reading or parsing a line throws.
      reader.close();
    }
    return geneGroupSetsByGroupID;
  }

  public boolean isPlateBased() {
    return false;
  }

  public boolean includeUpHitCalculations() {
    return false;
  }
}

/*
 * Fetches the tab-delimited results of one experiment from a database function, or from a
 * serialized copy kept in an optional debug directory. It then turns each line into a data record,
 * grouped by plate barcode. Columns are read by position, so the order of fields in each line is
 * fixed. A line that fails to parse or validate is printed and skipped. A JSON failure while
 * fetching aborts the whole read.
 */
package pelbetor.ri.sirna.oga.io.input;

import pelbetor.ri.csv.CSVReader;
import pelbetor.ri.json.JSONException;
import pelbetor.ri.oracle.ExtOracle;
import pelbetor.ri.oracle.OraSQLManager;
import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.Constants;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.PlateCoordinate;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.gene.Gene;
import pelbetor.ri.sirna.oga.data.gene.GeneFactory;
import pelbetor.ri.util.ExtFile;
import pelbetor.ri.util.ExtObject;
import pelbetor.ri.util.ExtString;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;

/**
 * Read a set of statistics derived from the RNAi database as a tab delimited file.
 */
public class RNAiDataSource extends AbstractSIRNASource {
  /**
   * When set, results are cached as "<experimentID>.bin" files in this directory; null turns
   * caching off.
   */
  private File debugFileDirectory;


  public RNAiDataSource(CalculationOptions calculationOptions) {
    super(calculationOptions);
  }

 
  protected Map<String,GeneGroupSet> readData() throws SQLException, IOException {
    HashMap<String, GeneGroupSet> geneGroupSetsByGroupID = new LinkedHashMap<String,GeneGroupSet>();
    Connection conn = null;
    
    try {
        conn = (new OraSQLManager()).getConnection(Constants.RNAI_INDEX_POOL);
        String results;
        try {
          results = getRawResults(conn, getExperiment().getExperimentID());
        } catch (JSONException ex) {
          ex.printStackTrace();
          throw new SQLException("Unable to load RNAi");
        }
        //Get the experiment data...
        CSVReader csvReader = new CSVReader(new StringReader(results), '\t');
 
        //Iterate over the experiment data and build the gene group sets as we go...
        while (csvReader.readRecord()) {
          // Each line has its own try, so one bad line does not stop the rest from loading.
          try {
            // Every field is read in sequence to move the index forward, including fields that are
            // never used afterwards.
            int columnCount = 0;
            int rnaiID = (new Integer(csvReader.get(columnCount++))).intValue();
            int rnaiExperimentID = (new Integer(csvReader.get(columnCount++))).intValue();
            int experimentRecordID = (new Integer(csvReader.get(columnCount++))).intValue();
            String compoundID = csvReader.get(columnCount++);
            int substanceID = (new Integer(csvReader.get(columnCount++))).intValue();
            String targetType = csvReader.get(columnCount++);
            int geneID = (new Integer(csvReader.get(columnCount++))).intValue();
            int entrezID = (new Integer(csvReader.get(columnCount++))).intValue();
            String geneSymbol = csvReader.get(columnCount++);
            String otherEntrezIDs = csvReader.get(columnCount++);
            String otherGeneSymbols = csvReader.get(columnCount++);
            String otherTargetGenes = csvReader.get(columnCount++);
            String vendorBarcode = csvReader.get(columnCount++);
            String vendor = csvReader.get(columnCount++); //vendor_name
            String vendorID = csvReader.get(columnCount++); //vendor_id
            String sequence = csvReader.get(columnCount++);
            String controlFlag = csvReader.get(columnCount++); //experiment_control_flag
            String barcode = csvReader.get(columnCount++); //plate_barcode
            // A missing plate row defaults to 'A'. The index is then advanced on the next line
            // because it is read twice here.
            char plateRow = (csvReader.get(columnCount) == null ? 'A' : csvReader.get(columnCount).charAt(0)) ;
            columnCount++; //plate_row
            int plateColumn = (new Integer(csvReader.get(columnCount++))).intValue();
            double value = (new Double(csvReader.get(columnCount++))).doubleValue();

            PlateCoordinate plateCoordinate = new PlateCoordinate(barcode, plateRow, plateColumn);
            // The set for a barcode is created before the checks below, so a line rejected by them
            // can still leave an empty set for its plate.
            if (!geneGroupSetsByGroupID.containsKey(plateCoordinate.getBarcode()))
              geneGroupSetsByGroupID.put(plateCoordinate.getBarcode(), new GeneGroupSet(this, plateCoordinate.getBarcode()));
            GeneGroupSet geneGroupSet = geneGroupSetsByGroupID.get(plateCoordinate.getBarcode());
            if (!ExtString.hasLength(compoundID))
              throw new IOException("Empty compound ID for RNAi "+ rnaiID);
            if (!ExtString.hasLength(sequence))
              throw new IOException("Empty sequence for RNAi "+ rnaiID);
            // A NONTARGETING target type or gene ID 0 both become gene 0 with the symbol
            // "NONTARGETING", so either marker gives the same gene.
            if (targetType.equalsIgnoreCase("NONTARGETING") || geneID == 0) {
              geneID = 0;
              geneSymbol = "NONTARGETING";
            }
            Gene primaryGene = GeneFactory.getInstance().setGene(geneID, geneSymbol);
            Set<Gene> otherGenes = GeneFactory.getInstance().parseGenes(otherTargetGenes);
            SIRNADataRecord siRNA = new SIRNADataRecord(plateCoordinate,
                                                        rnaiID,
                                                        compoundID,
                                                        substanceID, 
                                                        sequence,
                                                        primaryGene,
                                                        otherGenes,
                                                        vendor,
                                                        value);
            geneGroupSet.addGeneGroup(siRNA);
      
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
    } finally {
        OraSQLManager.closeResources(conn);
    }
    
    return geneGroupSetsByGroupID;
  }
  
  private String getRawResults(Connection conn, int experimentID)  throws SQLException, JSONException {
    // A cached copy is used first; if it cannot be read, the error is logged and the database is
    // queried instead.
    if (debugFileDirectory != null && debugFileDirectory.isDirectory()) {
      // Experiment 42, for example, maps to "42.bin".
      File debugFile = new File(debugFileDirectory, experimentID+".bin");
      if (debugFile.exists()) {
        try {
          log("Using serialized object- "+debugFile);
          return (String) ExtObject.deserializeObject(ExtFile.readFile(debugFile));
        } catch (Exception ex) {
          Logger.getLogger(RNAiDataSource.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }
        
    String RUN_QUERY = "begin ? := RNAIQUERY.getExperimentResults(?); end;";
    OracleCallableStatement cs = (OracleCallableStatement) conn.prepareCall(RUN_QUERY);
    String results;
    try {
      cs.registerOutParameter(1, OracleTypes.BLOB);
      cs.setInt(2, experimentID);
      cs.execute();
      Blob resultBlob = cs.getBlob(1);
      results = ExtOracle.readObjectFromBlob(resultBlob, true).toString();
    } finally {
      OraSQLManager.closeResources(cs);
    }
    
    try {
      // After a database fetch the result is written to the cache, and the directory is created if
      // needed. A failed write is only logged and the fresh results are still returned.
      if (debugFileDirectory != null && (debugFileDirectory.isDirectory() || debugFileDirectory.mkdirs())) {
        File debugFile = new File(debugFileDirectory, experimentID+".bin");
        log("Writing serialized object- "+debugFile);
        ExtFile.writeFile(debugFile, ExtObject.serializeObject(results));
      }
    } catch (IOException ex) {
      Logger.getLogger(RNAiDataSource.class.getName()).log(Level.SEVERE, null, ex);
    }
    
    return results;
  }

  public void setDebugFileDirectory(String debugFileDirName) {
    // A null name leaves any earlier directory in place.
    if (debugFileDirName != null)
      debugFileDirectory = new File(debugFileDirName);
  }

}

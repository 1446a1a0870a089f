/*
 * Loads screening results from one worksheet of an Excel workbook into gene group sets, one set
 * per plate barcode. The constructor checks that the column map names the four required columns.
 * The public readData takes the sheet name and POC column from an ExcelSourceExperiment before
 * handing off to the base class. The protected readData then makes two passes over the sheet. The
 * first gathers the "root#lot" compound IDs and fetches their RNAi records in one stored-procedure
 * call. The second builds a data record for each complete row whose compound ID was found, and
 * sets its control type.
 */
package pelbetor.ri.sirna.oga.io.input;

import pelbetor.ri.json.JSONArray;
import pelbetor.ri.json.JSONException;
import pelbetor.ri.json.JSONObject;
import pelbetor.ri.oracle.ExtOracle;
import pelbetor.ri.oracle.OraSQLManager;
import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.Constants;
import pelbetor.ri.sirna.oga.data.ExcelSourceExperiment;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.PlateCoordinate;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.gene.Gene;
import pelbetor.ri.sirna.oga.data.gene.GeneFactory;
import pelbetor.ri.sirna.oga.types.SIRNAType;
import pelbetor.ri.util.Debug;
import pelbetor.ri.util.ExtString;

import java.io.File;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelInputSource extends AbstractSIRNASource {
  /**
   * Workbook supplied by the caller; each read takes its sheet from here.
   */
  private Workbook wb;
  /**
   * Maps a zero-based sheet column index to the kind of value that column holds.
   */
  private Map<Integer,ColumnType> columnMapping;
  private File sourceFile;
  /**
   * Null means the first sheet is used; the first read then stores that sheet's name here.
   */
  private String experimentSheetName;
  /**
   * -1 means no POC column has been given yet; a POC entry in the column map takes precedence over
   * this value.
   */
  private int pocColumnNum;

  public static enum ColumnType {
    PLATEID, PLATEROW, PLATECOLUMN, COMPOUNDID, REFERENCESET, POC;
    
    /**
     * Upper-cases the text and removes underscores and whitespace before matching, so "plate_id"
     * and "Plate ID" both give PLATEID. Unknown text makes valueOf throw, which is caught and
     * turned into null, as is a null argument.
     */
    public static ColumnType fromString(String s) {
      try {
        return valueOf(s.toUpperCase().replaceAll("_", "").replaceAll("\\s+", ""));
      } catch (Exception e) {
        return null;
      }
    }
  }


  public ExcelInputSource(Workbook wb, File sourceFile, Map<Integer,ColumnType> columnMapping, CalculationOptions calculationOptions) {
    super(calculationOptions);
    this.wb = wb;
    this.sourceFile = sourceFile;
    this.experimentSheetName = null;
    this.pocColumnNum = -1;
    this.columnMapping = columnMapping;
    // POC is not required here because the experiment can supply its column instead.
    for (ColumnType requiredColumnType : new ColumnType[] {
        ColumnType.PLATEID, ColumnType.PLATEROW, ColumnType.PLATECOLUMN, ColumnType.COMPOUNDID
    }) {
      boolean found = false;
      for (int colIndex : columnMapping.keySet()) {
        if (columnMapping.get(colIndex).equals(requiredColumnType))
          found = true;
      }
      if (!found)
        throw new IllegalArgumentException("Required column type "+requiredColumnType+" not provided.");
    }
  }


  public File getSourceFile() {
    return sourceFile;
  }
  
  
  public void readData(Experiment experiment) throws IOException, SQLException {
    if (experiment instanceof ExcelSourceExperiment) {
      ExcelSourceExperiment excelSourceExperiment = (ExcelSourceExperiment) experiment;
      this.experimentSheetName = excelSourceExperiment.getSheetName();
      this.pocColumnNum = excelSourceExperiment.getPocColumnNum();
      super.readData(experiment);
    } else {
      // Any other experiment is replaced by one with ID -1 named after the first sheet. The
      // sheet-name and POC fields keep their current values.
      super.readData(new Experiment(-1, wb.getSheetName(0)));
    }
  }

  /**
   * Builds sets in first-seen barcode order. Any exception in the body is logged and rethrown as an
   * IOException with its message, so a failed read stops the run.
   */
  protected Map<String,GeneGroupSet> readData() throws SQLException, IOException {
    HashMap<String, GeneGroupSet> geneGroupSetsByGroupID = new LinkedHashMap<String,GeneGroupSet>();
    Connection conn = null;
    
    try {
        conn = (new OraSQLManager()).getConnection(Constants.RNAI_INDEX_POOL);
        
        Sheet sheet = null;
        if (experimentSheetName != null)
          sheet = wb.getSheet(experimentSheetName);
        else {
          sheet = wb.getSheetAt(0);
          experimentSheetName = sheet.getSheetName();
        }
        if (sheet == null)
          throw new IOException("Invalid Worksheet reference");
        int plateIDXLColNum = -1;
        int plateRowXLColNum = -1;
        int plateColumnXLColNum = -1;
        int compoundIDXLColNum = -1;
        // Starts from the experiment's POC column; a POC entry found in the loop below replaces
        // it.
        int POCXLColNum = this.pocColumnNum;
        // If one type is mapped to several columns, the last index visited wins.
        for (int colIndex : columnMapping.keySet()) {
          switch (columnMapping.get(colIndex)) {
            case PLATEID    : plateIDXLColNum = colIndex;
                              break;
            case PLATEROW   : plateRowXLColNum = colIndex;
                              break;
            case PLATECOLUMN: plateColumnXLColNum = colIndex;
                              break;
            case COMPOUNDID : compoundIDXLColNum = colIndex;
                              break;
            case POC        : POCXLColNum = colIndex;
                              break;
          }            
        }
        if (plateIDXLColNum == -1)
          throw new IOException("Unable to identify plate ID column");
        if (plateRowXLColNum == -1)
          throw new IOException("Unable to identify plate row column");
        if (plateColumnXLColNum == -1)
          throw new IOException("Unable to identify plate column column");
        if (compoundIDXLColNum == -1)
          throw new IOException("Unable to identify compound ID column");
        if (POCXLColNum == -1)
          throw new IOException("Unable to identify POC column");
        
        Set<String> compoundIDs = new HashSet<String>();
        // First pass over every row, header included. It collects only IDs of the form "root#lot"
        // that split into exactly two parts. A numeric cell reads as, e.g., "1234.0" and is left
        // out.
        for (Row row : sheet) {
          Cell compoundIDCell = row.getCell(compoundIDXLColNum);
          if (compoundIDCell != null) {
            String value = getCellValue(compoundIDCell, "");
            if (value.split("#").length == 2) {
              compoundIDs.add(value);
            }
          }
        }
        // Keys are rebuilt from the integer root and lot numbers, so root 1234 and lot 5 give
        // "1234#5". A sheet value written as "01234#5" would therefore not match.
        Map<String,JSONObject> rnaiRecordMap = new HashMap<String,JSONObject>();
        List<JSONObject> rnaiRecords = getRNAi(conn, compoundIDs).asList();
        for (JSONObject rnaiRecord : rnaiRecords) {
          String compoundID = rnaiRecord.getInt("root_number")+"#" + rnaiRecord.getInt("lot_number");
          rnaiRecordMap.put(compoundID, rnaiRecord);
        }
        compoundIDs.removeAll(rnaiRecordMap.keySet());

        //Iterate over the rows and load the data...
        for (Row row : sheet) {
          // Row 0 is taken as the header and skipped.
          if (row.getRowNum() > 0) {
            String plateID = getCellValue(row.getCell(plateIDXLColNum), null);
            String plateRow = getCellValue(row.getCell(plateRowXLColNum), null);
            double plateColumn = getCellNumericValue(row.getCell(plateColumnXLColNum), Double.NaN);
            String compoundID = getCellValue(row.getCell(compoundIDXLColNum), null);
            double poc = getCellNumericValue(row.getCell(POCXLColNum), Double.NaN);
            // A row missing any of the five values is dropped without logging. A text POC cell
            // counts only if it parses to a number.
            if (plateID != null && plateRow != null && !Double.isNaN(plateColumn) && compoundID != null && !Double.isNaN(poc)) {
              // Only the first character of the row text is used, and the column is truncated, so
              // "B" and 12.0 give well B12.
              PlateCoordinate plateCoordinate = new PlateCoordinate(plateID, plateRow.charAt(0), (int)plateColumn);
              if (rnaiRecordMap.containsKey(compoundID)) {
                  // A LinkedHashMap keeps plates in the order their barcodes first appear in the
                  // sheet.
                  if (!geneGroupSetsByGroupID.containsKey(plateCoordinate.getBarcode()))
                    geneGroupSetsByGroupID.put(plateCoordinate.getBarcode(), new GeneGroupSet(this, plateCoordinate.getBarcode()));
                  JSONObject jRNAiRecord = rnaiRecordMap.get(compoundID);
                  GeneGroupSet geneGroupSet = geneGroupSetsByGroupID.get(plateCoordinate.getBarcode());
                  if (!ExtString.hasLength(compoundID))
                    compoundID = "EMPTY";

                  //Debug output for shRNA records
                  if (ExtString.equalsIgnoreCase(jRNAiRecord.getString("type"), "shrna"))
                    Debug.print(compoundID);

                  // A record with no gene_id gets gene 0, which makes it a non-targeting control
                  // below.
                  Gene primaryGene = GeneFactory.getInstance().setGene(jRNAiRecord.optInt("gene_id", 0), jRNAiRecord.optString("gene_symbol", null));
                  Set<Gene> otherOnTargetGenes = GeneFactory.getInstance().parseGenes(jRNAiRecord.optString("other", null));
                  SIRNADataRecord siRNA = new SIRNADataRecord(plateCoordinate,
                                                              jRNAiRecord.getInt("rnai_id"),
                                                              compoundID,
                                                              jRNAiRecord.getInt("substance_id"), 
                                                              jRNAiRecord.getString("sequence"),
                                                              primaryGene,
                                                              otherOnTargetGenes,
                                                              jRNAiRecord.optString("vendor", null),
                                                              poc);
                  geneGroupSet.addGeneGroup(siRNA);

                  // If this is a non-targeting control, update the
                  // type appropriately...
                  if (siRNA.getPrimaryGene().getGeneID() == 0)
                    siRNA.setSIRNAType(SIRNAType.NONTARGETING_CONTROL);

                  // If this is a blank control, update the
                  // type appropriately...
                  if (compoundID.equalsIgnoreCase("EMPTY"))
                    siRNA.setSIRNAType(SIRNAType.BLANK_CONTROL);

                  // If the type is unknown, assume it is a blank control...
                  if (siRNA.getSIRNAType().equals(SIRNAType.UNKNOWN)) {
                    this.log("%s", "Warning: Unknown type ("+siRNA+"). Assigning "+SIRNAType.BLANK_CONTROL);
                    siRNA.setSIRNAType(SIRNAType.BLANK_CONTROL);
                  }
                } else {
                  this.log("Unable to find RNAi "+ compoundID);
                }
            }
          }
        }
    } catch (Exception ex) {
        Logger.getLogger(ExcelInputSource.class.getName()).log(Level.SEVERE, null, ex);
        throw new IOException(ex.getMessage(), ex);
    } finally {
        // Runs on success and on failure, so the pooled connection is always handed back.
        OraSQLManager.closeResources(conn);
    }
    
    return geneGroupSetsByGroupID;
  }
  
  public String getExperimentSheetName() {
    return experimentSheetName;
  }
  
  /**
   * Sends every ID as a root_number/lot_number pair inside a BLOB and returns the "results" array
   * from the JSON that comes back. Each ID must contain "#"; the caller only passes IDs that split
   * into exactly two parts. The statement is closed even when the call fails.
   */
  private JSONArray getRNAi(Connection conn, Collection<String> compoundIDs) throws SQLException, JSONException {
        String RUN_QUERY = "begin ? := RNAIQUERY.runQuery(?, ?, ?); end;";
        List<Map<String,String>> query = new ArrayList<Map<String,String>>();
        for (String compoundID : compoundIDs) {
            Map<String,String> value = new HashMap<String,String>();
            query.add(value);
            value.put("root_number", compoundID.split("#")[0]);
            value.put("lot_number", compoundID.split("#")[1]);
        }
        
        OracleCallableStatement cs = (OracleCallableStatement) conn.prepareCall(RUN_QUERY);
        try {
          cs.registerOutParameter(1, OracleTypes.BLOB);
          cs.setString(2, "COMPOUND_IDS");
          cs.setString(3, "RNAI");
          cs.setBlob(4, ExtOracle.createBlob(conn, query));
          cs.execute();
          Blob resultBlob = cs.getBlob(1);
          return ExtOracle.readJSONObjectFromBlob(resultBlob, true).getJSONArray("results");
        } finally {
          OraSQLManager.closeResources(cs);
        }
    }

  /**
   * A null cell yields null whatever the default is. A numeric cell becomes Java's double text, so
   * 1001 reads as "1001.0". Formula, boolean and blank cells yield the default.
   */
  private String getCellValue(Cell cell, String defaultValue) {
    if (cell == null)
      return null;
    switch (cell.getCellType()) {
      case Cell.CELL_TYPE_NUMERIC : return cell.getNumericCellValue()+"";
      case Cell.CELL_TYPE_STRING  : return cell.getStringCellValue();
      default                     : return defaultValue;
    }
  }
  
  /**
   * A null cell yields NaN, which the caller treats as missing.
   */
  private double getCellNumericValue(Cell cell, double defaultValue) {
    if (cell == null)
      return Double.NaN;
    switch (cell.getCellType()) {
      case Cell.CELL_TYPE_NUMERIC : return cell.getNumericCellValue();
      case Cell.CELL_TYPE_STRING  : return ExtString.toDouble(cell.getStringCellValue());
      default                     : return defaultValue;
    }
  }
}

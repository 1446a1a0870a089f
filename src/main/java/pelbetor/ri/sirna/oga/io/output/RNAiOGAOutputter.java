/*
 * Inserts one row per record and one row per gene summary for an analysed experiment, all through
 * a single connection with auto-commit off. Records go in first, then gene summaries, and at the
 * end the commit flag decides whether the whole batch is kept or undone. With commit false the
 * inserts still run against the database but leave nothing behind. Statements and the connection
 * are closed whether or not an insert fails.
 */
package pelbetor.ri.sirna.oga.io.output;

import static pelbetor.ri.sirna.oga.types.LevelType.FULL;
import static pelbetor.ri.sirna.oga.types.LevelType.PLATE;

import pelbetor.ri.oracle.OraSQLManager;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.main.CalculateListenerIF;
import pelbetor.ri.sirna.oga.results.GeneSummary;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Saves the record and gene results of an analysed experiment into the RNAi database, in one
 * transaction that is committed only when asked for and rolled back otherwise.
 */
public class RNAiOGAOutputter implements CalculateListenerIF {
  private String poolName;
  private boolean verbose;
  private boolean commit;

  /**
   * @param poolName the connection pool of the RNAi database
   * @param verbose logs each saved record
   * @param commit commits the saved results; false rolls them back
   */
  public RNAiOGAOutputter(String poolName, boolean verbose, boolean commit) {
    this.poolName = poolName;
    this.verbose = verbose;
    this.commit = commit;
  }

  public void calculationComplete(SIRNASourceIF source) throws SQLException {
    int experimentID = source.getExperiment().getExperimentID();
    Connection conn = null;
    PreparedStatement siRNAStatement = null;
    PreparedStatement geneStatement = null;
    try {
      conn = new OraSQLManager().getConnection(poolName);
      // Without this each insert would be committed on its own, and the final rollback could not
      // undo them.
      conn.setAutoCommit(false);
      siRNAStatement = conn.prepareStatement("INSERT INTO oga_sirna_result (experiment_id, rnai_id, compound_id, plate_barcode, "
          + "plate_row, plate_column, sirna_type, poc, plate_flag, full_flag, plate_oga, full_oga) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      for (SIRNADataRecord siRNA : source.getSIRNAs()) {
        siRNAStatement.setInt(1, experimentID);
        siRNAStatement.setInt(2, siRNA.getSiRNAID());
        siRNAStatement.setString(3, siRNA.getCompoundID());
        siRNAStatement.setString(4, siRNA.getPlateCoordinate().getBarcode());
        // The row is stored as a one-letter string, e.g. 'B' becomes "B".
        siRNAStatement.setString(5, siRNA.getPlateCoordinate().getRow() + "");
        siRNAStatement.setInt(6, siRNA.getPlateCoordinate().getColumn());
        siRNAStatement.setString(7, siRNA.getSIRNAType().name());
        siRNAStatement.setDouble(8, siRNA.getPOC());
        // Objects.toString with a null default passes a missing flag on as null rather than as the
        // text "null".
        siRNAStatement.setString(9, Objects.toString(siRNA.getFlag(PLATE), null));
        siRNAStatement.setString(10, Objects.toString(siRNA.getFlag(FULL), null));
        // NaN is given as the value to use when the level has no OGA value.
        siRNAStatement.setDouble(11, siRNA.getOGA(PLATE, Double.NaN));
        siRNAStatement.setDouble(12, siRNA.getOGA(FULL, Double.NaN));
        siRNAStatement.executeUpdate();
        // Logging follows a successful insert, so each logged record is in the pending
        // transaction.
        if (verbose) Logger.getLogger("oga").info("Saved " + siRNA);
      }
      geneStatement = conn.prepareStatement("INSERT INTO oga_gene_result (experiment_id, gene_id, gene_symbol, stouffer_pvalue, "
          + "stouffer_corrected_pvalue, stouffer_monotonized_pvalue, uphit_pvalue, uphit_corrected_pvalue, "
          + "uphit_monotonized_pvalue, relative_poc) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      // The summaries are built by the source on this call.
      for (GeneSummary geneSummary : source.getGeneSummaries()) {
        geneStatement.setInt(1, experimentID);
        geneStatement.setInt(2, geneSummary.getGene().getGeneID());
        geneStatement.setString(3, geneSummary.getGene().getGeneSymbol());
        geneStatement.setDouble(4, geneSummary.getStoufferPValue().getRawPValue());
        geneStatement.setDouble(5, geneSummary.getStoufferPValue().getCorrectedPValue());
        geneStatement.setDouble(6, geneSummary.getStoufferPValue().getMonotonizedCorrectedPValue());
        geneStatement.setDouble(7, geneSummary.getStoufferUpHitPValue().getRawPValue());
        geneStatement.setDouble(8, geneSummary.getStoufferUpHitPValue().getCorrectedPValue());
        geneStatement.setDouble(9, geneSummary.getStoufferUpHitPValue().getMonotonizedCorrectedPValue());
        geneStatement.setDouble(10, geneSummary.getRelativePOC());
        geneStatement.executeUpdate();
      }
      if (commit) {
        // Both branches end the transaction before the finally block closes the connection.
        conn.commit();
      } else {
        conn.rollback();
      }
    } finally {
      // Reached on success and failure alike; the statements may still be null if an earlier step
      // failed.
      OraSQLManager.closeResources(siRNAStatement, geneStatement, conn);
    }
  }
}

/*
 * Writes a tab-separated table of per-siRNA debug values, one row per record, under a fixed
 * header. The first constructor opens the file and writes the header; the second also writes a
 * whole source and closes the file at once. writeToDebug descends from a source to its gene group
 * sets, then to the replicate sets in each plate whose types are in the given set, and finally to
 * each record, which write turns into a row. The PrintWriter buffers its output and does not flush
 * after each line, so close must be called before rows reach the file.
 */
package pelbetor.ri.sirna.oga.debug;

import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.pvalue.PValueIF;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.types.AggregationType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.sirna.oga.types.SIRNAType;
import pelbetor.ri.util.ExtString;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DebugWriter {

    
    PrintWriter writer;
    /**
     * Filters which replicate sets are written; it is passed to the replicate manager for each
     * plate.
     */
    Set<SIRNAType> types;
    
    
    public DebugWriter( Set<SIRNAType> types ){
        try {
            this.types = types;
            // Creates or truncates the file. If it can't be opened the error is logged and
            // rethrown, so no writer is left without a file.
            writer = new PrintWriter("/out/file/debug.txt");
            // Seventeen column names; write must add its fields in the same order and number, or
            // the rows and header fall out of line.
            List<Object> fields = new ArrayList();
            fields.add( "RNAi ID");
            fields.add( "PLATE");
            fields.add( "Gene Symbol");
            fields.add( "Sequence");
            fields.add( "POC");
            fields.add( "Rank");
            fields.add( "PValue");
            fields.add( "PValue Reversed");
            fields.add( "OGA Plate Flag");
            fields.add( "Type");
            fields.add( "Plate ZScore");
            fields.add( "Plate ZScore Rank");
            fields.add( "Full OGA");
            fields.add( "Full ZScore");
            fields.add( "Full ZScore Rank");
            fields.add( "OGA Full Flag" );
            fields.add( "Full RefSet Rank");
            writer.println( ExtString.join( fields, '\t' ) );
        } catch (FileNotFoundException ex) {
            Logger.getLogger(DebugWriter.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }
    }

    
    public DebugWriter( SIRNASourceIF source, Set<SIRNAType> types ) {
        this( types );
        writeToDebug( source );
        // The writer is closed after this, so further writes through this instance are not written
        // to the file.
        close();
    }
    

    /**
     * Dispatches on the runtime type until single records are reached. Any other object, null
     * included, is ignored without notice.
     */
    public void writeToDebug( Object source ) {
        if ( source instanceof SIRNASourceIF ) {
            SIRNASourceIF siRNASourceIF = (SIRNASourceIF) source;
            for ( GeneGroupSet g : siRNASourceIF ) {
                writeToDebug( g );
            }
        } else if ( source instanceof GeneGroupSet ) {
            GeneGroupSet g = (GeneGroupSet) source;
            Collection<Replicates> reps = g.getParentSource().getReplicateManager().getReplicateSetsInPlate( g, types );
            for( Replicates r : reps ) {
                writeToDebug( r );
            }
        } else if ( source instanceof Replicates ) {
            Replicates replicates = (Replicates) source;
            for ( SIRNADataRecord siRNA : replicates ) {
                write( siRNA );
            }
        }
    }
    
    
     /**
      * Writes only the first record of the replicate set, giving one row per set instead of one
      * per record.
      */
     public void writeReplicate( Replicates r ) {
        SIRNADataRecord siRNA = r.getFirstSIRNADataRecord();
        write( siRNA );
    }
    
    private void write( SIRNADataRecord siRNA ) {
        
        List<Object> fields = new ArrayList();
        fields.add( siRNA.getSiRNAID() + "" );
        // The PLATE column holds the group ID of the record's gene group set.
        fields.add( siRNA.getGeneGroup().getGeneGroupSet().getGroupID() + "" );
        fields.add( siRNA.getPrimaryGene().getGeneSymbol() + "" );
        fields.add( siRNA.getSequence() + "" );
        fields.add( siRNA.getPOC() + "" );
        fields.add( siRNA.getRank( LevelType.PLATE, -1 ) ) ;
        PValueIF pv  = siRNA.getPValue( PValueType.OGA_PLATE );
        PValueIF pvr = siRNA.getPValue( PValueType.OGA_REV_PLATE );
        // A missing p-value leaves an empty cell; otherwise the monotonized corrected value is
        // written, not the raw one.
        fields.add( pv  == null ? "" : pv.getMonotonizedCorrectedPValue() );
        fields.add( pvr == null ? "" : pvr.getMonotonizedCorrectedPValue() );
        fields.add( siRNA.getFlag( LevelType.PLATE ) + "" );
        fields.add( siRNA.getSIRNAType() + "" );
        fields.add( siRNA.getZScore( LevelType.PLATE ) + "" );
        fields.add( siRNA.getRank( LevelType.ZSCORE_RANK ) + "" );
        fields.add( siRNA.getOGA( LevelType.FULL, -1.0 ) + "" );
        // The Full ZScore column holds the median aggregation of plate-level Z-scores over the
        // replicate set the manager returns for this record.
        double aggZScore = siRNA.getReplicateManager().getReplicates( siRNA).getAggregatedZScore( LevelType.PLATE, AggregationType.MEDIAN  );
        fields.add( aggZScore + "" );
        fields.add( siRNA.getRank( LevelType.FULL_ZSCORE_RANK, -1 ) + "" );
        fields.add( siRNA.getFlag( LevelType.FULL ) + "" );
        fields.add( siRNA.getRank( LevelType.FULL_REFSET_RANK ) + "" );
        writer.println( ExtString.join( fields, '\t') );
    }
    
    
    
    public void close() {
        try {
            // Exceptions raised while closing are swallowed, so close never fails for the caller.
            writer.close();
        } catch ( Exception e ) {
            
        }
    }
    
}

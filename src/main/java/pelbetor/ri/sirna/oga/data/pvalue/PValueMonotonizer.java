/*
 * Makes the corrected p-values of one PValueType non-increasing as raw p-values decrease. Records
 * are ordered by raw value, largest first. Walking that order, each record's monotonized value is
 * the smaller of its own corrected value and the previous record's monotonized value. Corrected
 * values must already be set, and each record's p-value must extend AbstractPValue or the casts
 * fail.
 */
package pelbetor.ri.sirna.oga.data.pvalue;

import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.util.ExtArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class PValueMonotonizer {
    
    
    private PValueType pValueType;


    public PValueMonotonizer( PValueType pValueType ) {
        this.pValueType = pValueType;
    }
    


    public void monotonize( Collection<Replicates> replicates ) {

        // All replicate sets are pooled into one list, so the running minimum spans every set
        // rather than restarting within each.
        List<SIRNADataRecord> siRNAs = new ArrayList();

        for( Replicates r : replicates ) {
            siRNAs.addAll(r.getSIRNADataRecords());
        }

        monotonize( siRNAs );

    }




    public void monotonize( List<SIRNADataRecord> siRNAs ) {


        // Sort by raw p-value, largest first
        List<SIRNADataRecord> sortedSiRNAs = ExtArray.sort(siRNAs, new Comparator(){
            @Override
            public int compare( Object obj1, Object obj2 ) {
                SIRNADataRecord siRNA1 = (SIRNADataRecord) obj1;
                SIRNADataRecord siRNA2 = (SIRNADataRecord) obj2;
                double pValue1 = siRNA1.getPValue(pValueType).getRawPValue();
                double pValue2 = siRNA2.getPValue(pValueType).getRawPValue();
                return -Double.compare(pValue1, pValue2);
            }
        });


        // An empty list has nothing to monotonize. The record with the largest raw value starts the
        // sequence, its corrected value capped at 1.
        if ( sortedSiRNAs.isEmpty() ) return;
        SIRNADataRecord siRNA_1 = sortedSiRNAs.get( 0 );
        AbstractPValue pValue_1 = (AbstractPValue) siRNA_1.getPValue( pValueType );
        double pValueCorr_1  = pValue_1.getCorrectedPValue();
        if ( pValueCorr_1 > 1 ) {
            pValue_1.setMonotonizedCorrectedPValue( 1 );
        } else {
            pValue_1.setMonotonizedCorrectedPValue( pValueCorr_1 );
        }


        for ( int i = 1; i < sortedSiRNAs.size(); i++ ) {

            SIRNADataRecord siRNA_nMINUS1 = sortedSiRNAs.get( i - 1 );
            SIRNADataRecord siRNA_n = sortedSiRNAs.get( i );

            AbstractPValue pValue_nMINUS1 = (AbstractPValue) siRNA_nMINUS1.getPValue( pValueType );
            AbstractPValue pValue_n = (AbstractPValue) siRNA_n.getPValue( pValueType );

            double pValueCorr_nMINUS1 = pValue_nMINUS1.getMonotonizedCorrectedPValue();
            double pValueCorr_n       = pValue_n.getCorrectedPValue();

            // Example: corrected values 1.2, 0.03, 0.05 in sorted order become 1, 0.03, 0.03. A
            // NaN corrected value fails this comparison and is stored as is, and the next record
            // then keeps its own value, because nothing compares greater than NaN.
            if ( pValueCorr_n > pValueCorr_nMINUS1 ) {
                pValue_n.setMonotonizedCorrectedPValue( pValueCorr_nMINUS1 );
            } else {
                pValue_n.setMonotonizedCorrectedPValue( pValueCorr_n );
            }

        }



    }



}

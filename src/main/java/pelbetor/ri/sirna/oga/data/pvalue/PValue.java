/*
 * Concrete p-value that only fixes the raw value at construction; the corrected values come later
 * through AbstractPValue's setters.
 */
package pelbetor.ri.sirna.oga.data.pvalue;

import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.types.PValueType;

public class PValue extends AbstractPValue implements PValueIF {


    public PValue( SIRNADataRecord siRNA, PValueType pvalueType, double rawPValue ){
        super( siRNA, pvalueType, rawPValue );
    }
    

}

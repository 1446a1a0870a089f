/*
 * Holds one gene as an integer ID and a symbol; equality and hashing use only the ID, so two
 * instances that share an ID but not a symbol are equal.
 */
package pelbetor.ri.sirna.oga.data.gene;

import pelbetor.ri.util.HashCodeGenerator;

public class Gene {
        
    int      geneID;
    String   geneSymbol;


    public Gene( int geneID, String geneSymbol ) {
        this.geneID     = geneID;
        this.geneSymbol = geneSymbol;
    }

    
    public int getGeneID() {
        return geneID;
    }


    public String getGeneSymbol() {
        return geneSymbol;
    }


    @Override
    public String toString() {
        return getGeneSymbol() + " [" + getGeneID() + "]";
    }


    /**
     * Cached hash where 0 means not yet computed, so a hash that comes out as 0 is recomputed on
     * every call.
     */
    private int fHashCode;

    @Override
    public int hashCode() {
        if ( fHashCode == 0 ) {
            int result = 23;
            result = HashCodeGenerator.hash( result, geneID );
            fHashCode = result;
        }
        return fHashCode;
    }
    

    @Override
    public boolean equals (Object obj) {
        if ( obj instanceof Gene ) {
            return ( getGeneID() == ((Gene) obj).getGeneID() );
        }
        return false;
    }
    
    
}

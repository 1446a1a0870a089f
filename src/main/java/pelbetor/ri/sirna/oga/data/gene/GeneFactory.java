/*
 * Keeps one shared registry of Gene objects, indexed both by ID and by symbol. getInstance builds
 * it on first use, seeding ID 0 as a non-targeting gene and a fixed set of known genes through
 * setGene. parseGenes splits a semicolon-separated list and hands each matching entry to setGene,
 * so parsing also registers genes that the getGene lookups can then find. Any ID of 0 or below
 * resolves to the ID-0 gene.
 */
package pelbetor.ri.sirna.oga.data.gene;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeneFactory {

    private static GeneFactory instance;
    private  Map<Integer, Gene>     geneMap;
    private  Map<String,  Gene>     geneSymbolMap;
    private Pattern geneFieldPattern;
    
    

    private GeneFactory() {
        geneFieldPattern = Pattern.compile("([0-9]+)\\(([\\w]+)\\){0,}");
        
        geneMap          = new HashMap();
        geneSymbolMap    = new HashMap();
        // The ID-0 gene goes only into the ID map, so looking it up by its symbol returns null.
        geneMap.put( 0, new Gene( 0, "NonTargeting" ) );
        
        // Pre-registered genes
        setGene( 512214, "COPB2" );
        setGene( 593745, "IK" );
        setGene( 593994, "KIF11" );
        setGene( 593999, "KPNB1" );
        setGene( 508975, "PLK1" );
        setGene( 508983, "PLRG1" );
        setGene( 509046, "POLR2A" );
        setGene( 509276, "PSMB3" );
        setGene( 512779, "RBM8A" );
        setGene( 594072, "RPSA" );

    }


    static public GeneFactory getInstance() {
        if ( instance == null ) {
            instance = new GeneFactory();
        }
        return instance;
    }


    // Example input: 508975(PLK1);2465576(MAP10)
    
    
    public Set<Gene> parseGenes( String otherTargetGenes )  {
        // Insertion-ordered set, and Gene equality is by ID, so a repeated ID keeps its first
        // position and object. For "508975(PLK1);2465576(MAP10)" the result holds two genes in
        // that order. Fields that don't match the pattern are skipped, and an ID too large for int
        // throws NumberFormatException.
        Set<Gene> genes = new LinkedHashSet();
        
        if ( otherTargetGenes != null ) {
            
            // ** {GeneID_1}(GeneSymbol_1){;{GeneID_2}(GeneSymbol_2)..{;{GeneID_n}(GeneSymbol_n) } }
            String[] geneFields = otherTargetGenes.split(";");
            
            for( String geneField : geneFields ) {
                Matcher m =  geneFieldPattern.matcher( geneField );
                if ( m.matches() ) {
                    int geneID = new Integer( m.group( 1 ));
                    String geneSymbol = m.group( 2 );
                    Gene gene = setGene( geneID, geneSymbol );
                    genes.add( gene );
                }
            }

        }
        return genes;
    }




    public Gene getGene( int geneID ) {
        if ( geneID <= 0 ) return geneMap.get( 0 );
        return geneMap.get( geneID );
    }

    public Gene getGene( String geneSymbol ) {
        if ( geneSymbol == null ) return geneMap.get( 0 );
        return geneSymbolMap.get( geneSymbol );
    }

    public final Gene setGene( int geneID, String geneSymbol ) {
        if  ( geneID <= 0 ) return geneMap.get( 0 );
        // Each call builds a new Gene and overwrites both map entries. If an ID is registered
        // again under a new symbol, the old symbol key still maps to the older Gene.
        Gene gene = new Gene( geneID, geneSymbol );
        geneMap.put( gene.getGeneID(), gene );
        geneSymbolMap.put( gene.getGeneSymbol(), gene );
        return gene;
    }

}

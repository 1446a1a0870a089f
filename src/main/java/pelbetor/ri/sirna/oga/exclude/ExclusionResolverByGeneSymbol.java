package pelbetor.ri.sirna.oga.exclude;

import pelbetor.ri.sirna.oga.data.SIRNADataRecord;

import java.util.HashSet;
import java.util.Set;

/**
 * Excludes the records whose primary gene has one of the given symbols, in any case.
 */
public class ExclusionResolverByGeneSymbol implements ExcludedSiRNAResolverIF {
  private Set<String> geneSymbols = new HashSet<String>();

  public ExclusionResolverByGeneSymbol(String... geneSymbols) {
    for (String geneSymbol : geneSymbols) this.geneSymbols.add(geneSymbol.toUpperCase());
  }

  public ExclusionType getExclusionType() {
    return ExclusionType.GENE_SYMBOL;
  }

  public boolean isExcluded(SIRNADataRecord siRNA) {
    String geneSymbol = siRNA.getPrimaryGene().getGeneSymbol();
    return geneSymbol != null && geneSymbols.contains(geneSymbol.toUpperCase());
  }
}

/*
 * Matches a record's well, written as its row letter followed by its column number, against the
 * wells in the calculation options, on any plate.
 */
package pelbetor.ri.sirna.oga.exclude;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.data.PlateCoordinate;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;

import java.util.Set;

/**
 * Excludes the records in the wells that the calculation options name, on every plate.
 */
public class ExcludedByWell implements ExcludedSiRNAResolverIF {
  private Set<String> excludedWells;

  public ExcludedByWell(CalculationOptions calculationOptions) {
    // Keeps the options' own set, so wells added to it later still count.
    this.excludedWells = calculationOptions.getExcludedWells();
  }

  public ExclusionType getExclusionType() {
    return ExclusionType.WELL;
  }

  public boolean isExcluded(SIRNADataRecord siRNA) {
    PlateCoordinate plateCoordinate = siRNA.getPlateCoordinate();
    // Row 'B' and column 12 give "B12", so "b12" or "B012" in the set would not match.
    return excludedWells.contains("" + plateCoordinate.getRow() + plateCoordinate.getColumn());
  }
}

/*
 * Read-only view of a p-value: its type, raw value, rank and both corrected forms.
 */
package pelbetor.ri.sirna.oga.data.pvalue;

import pelbetor.ri.sirna.oga.types.PValueType;

public interface PValueIF {


    public PValueType getPValueType();

    public double getRawPValue();

    public double getPValueRank();

    public double getCorrectedPValue();

    public double getMonotonizedCorrectedPValue();

}

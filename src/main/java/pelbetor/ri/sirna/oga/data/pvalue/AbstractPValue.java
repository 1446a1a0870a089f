/*
 * Base for a p-value tied to one siRNA record and a PValueType, holding the raw value, its
 * rank-based correction and a monotonized form of that correction. Raw and corrected values start
 * as NaN, while the monotonized value and the rank start at 0 until set. calculateCorrectedPValue
 * fills in the corrected value, and PValueMonotonizer later sets the monotonized one from it.
 */
package pelbetor.ri.sirna.oga.data.pvalue;

import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.types.PValueType;

import java.util.Map;

public abstract class AbstractPValue implements PValueIF {


    private SIRNADataRecord siRNA;
    private PValueType pValueType;
    private double pValue;
    private double correctedPValue;
    private double monotonizedCorrectedPValue;
    private double pValueRank;


    public AbstractPValue( SIRNADataRecord siRNA, PValueType pValueType ) {
        this.siRNA = siRNA;
        this.pValueType = pValueType;
        this.pValue = Double.NaN;
        this.correctedPValue = Double.NaN;
    }


    public AbstractPValue( SIRNADataRecord siRNA, PValueType pValueType, double pvalue ) {
        this( siRNA, pValueType );
        this.pValue = pvalue;
    }



    public PValueType getPValueType() {
        return pValueType;
    }


    public double getRawPValue() {
        return pValue;
    }

    protected void setRawPValue(double pValue) {
        this.pValue = pValue;
    }


    /**
     * Returns the value being replaced, which is NaN on the first call.
     */
    public double setCorrectedPValue(double correctedPValue) {
        double currValue = this.correctedPValue;
        this.correctedPValue = correctedPValue;
        return currValue;
    }

    public double getCorrectedPValue() {
        return correctedPValue;
    }

    public double getMonotonizedCorrectedPValue() {
        return monotonizedCorrectedPValue;
    }

    public void setMonotonizedCorrectedPValue(double monotonizedCorrectedPValue) {
        this.monotonizedCorrectedPValue = monotonizedCorrectedPValue;
    }


    public void setPValueRank( double pValueRank ) {
        this.pValueRank = pValueRank;
    }


    public double getPValueRank() {
        return pValueRank;
    }

    public SIRNADataRecord getSiRNA() {
        return siRNA;
    }




    // False discovery rate correction: raw p-value * number of p-values / rank
    public void calculateCorrectedPValue( Map<Double, Integer> ranks ) {
        // ranks maps each raw value to its rank, and a raw value missing from the map fails on
        // unboxing with a NullPointerException. With raw 0.01, rank 2 and 10 map entries the
        // result is 0.01 * 10 / 2 = 0.05. The count is the number of distinct raw values, not the
        // number of records.
        double rank      = ranks.get(getRawPValue());
        double corrPValue = getRawPValue() * ranks.size() / rank;
        setCorrectedPValue(corrPValue);
    }

}

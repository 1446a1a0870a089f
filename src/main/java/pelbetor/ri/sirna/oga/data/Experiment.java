package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.sirna.oga.data.gene.Gene;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.sirna.oga.types.LevelType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A screen to analyse. The source that reads it sets itself here, so that its records can be
 * asked for.
 */
public class Experiment {
	private int experimentID;
	private String experimentName;
	private SIRNASourceIF source;

	public Experiment(int experimentID, String experimentName) {
		this.experimentID = experimentID;
		this.experimentName = experimentName;
	}

	public int getExperimentID() {
		return experimentID;
	}

	public String getExperimentName() {
		return experimentName;
	}

	public void setSource(SIRNASourceIF source) {
		this.source = source;
	}

	/**
	 * The records whose FULL flag is the given one.
	 */
	public Set<SIRNADataRecord> getSiRNAs(CensorFlagType flag) {
		Set<SIRNADataRecord> siRNAs = new LinkedHashSet<SIRNADataRecord>();
		for (SIRNADataRecord siRNA : source.getSIRNAs()) {
			if (flag.equals(siRNA.getFlag(LevelType.FULL))) siRNAs.add(siRNA);
		}
		return siRNAs;
	}

	/**
	 * The records whose primary gene is one of the given ones.
	 */
	public Set<SIRNADataRecord> getSiRNAs(Set<Gene> genes) {
		Set<SIRNADataRecord> siRNAs = new LinkedHashSet<SIRNADataRecord>();
		for (SIRNADataRecord siRNA : source.getSIRNAs()) {
			if (genes.contains(siRNA.getPrimaryGene())) siRNAs.add(siRNA);
		}
		return siRNAs;
	}
}

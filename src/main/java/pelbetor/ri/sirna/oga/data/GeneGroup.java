/*
 * Collects, for one gene ID inside one gene group set, the records added to it in the order added,
 * and hands them out as a live list or an iterator.
 */
package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.sirna.oga.data.gene.Gene;
import pelbetor.ri.sirna.oga.data.gene.GeneFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The records of one primary gene within a gene group set.
 */
public class GeneGroup implements Iterable<SIRNADataRecord> {
	private GeneGroupSet geneGroupSet;
	private int geneID;
	private List<SIRNADataRecord> siRNAs = new ArrayList<SIRNADataRecord>();

	public GeneGroup(GeneGroupSet geneGroupSet, int geneID) {
		this.geneGroupSet = geneGroupSet;
		this.geneID = geneID;
	}

	public Gene getGene() {
		// The gene is looked up from the factory by ID on every call rather than kept.
		return GeneFactory.getInstance().getGene(geneID);
	}

	public int getGeneID() {
		return geneID;
	}

	public void addSiRNAs(SIRNADataRecord siRNA) {
		// Appends without checking, so a record added twice appears twice.
		siRNAs.add(siRNA);
	}

	public List<SIRNADataRecord> getSIRNADataRecords() {
		return siRNAs;
	}

	public GeneGroupSet getGeneGroupSet() {
		return geneGroupSet;
	}

	@Override
	public Iterator<SIRNADataRecord> iterator() {
		return siRNAs.iterator();
	}
}

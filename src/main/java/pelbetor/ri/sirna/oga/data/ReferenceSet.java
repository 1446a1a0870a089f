/*
 * Collects the replicate groups that serve as a plate's reference and summarizes them. Each group
 * contributes its mean-aggregated POC to a Statistics object, which is built on first request and
 * then reused.
 */
package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.stat.Statistics;
import pelbetor.ri.sirna.oga.types.AggregationType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math.util.ResizableDoubleArray;

/**
 * A set of reference siRNA replicates.
 */
public class ReferenceSet implements Iterable<Replicates> {

	private List<Replicates> replicates = new ArrayList<Replicates>();
	private Statistics replicateAggregatedPOCStatistics;

	public void addReplicates(Replicates siRNA) {
		this.replicates.add(siRNA);
	}

	public List<Replicates> getReplicates() {
		return replicates;
	}

	public void calculateStatistics() {
		// Holds one value per replicate group, the MEAN aggregate of its POCs. An empty reference
		// set passes an empty array.
		ResizableDoubleArray values = new ResizableDoubleArray();
		for (Replicates replicates: getReplicates()) {
			values.addElement( replicates.getAggregatedPOC(AggregationType.MEAN));
		}
		replicateAggregatedPOCStatistics = new Statistics(values);
	}

	/**
	 * Computed only once, so replicates added afterwards are not reflected until
	 * calculateStatistics is called again.
	 */
	public Statistics getAggregatedPOCStatistics() {
		if (replicateAggregatedPOCStatistics == null) {
			calculateStatistics();
		}
		return replicateAggregatedPOCStatistics;
	}

	public int size() {
		return getReplicates().size();
	}

	@Override
	public Iterator<Replicates> iterator() {
		return getReplicates().iterator();
	}
}

/*
 * Ranks a reference set's replicate groups by their aggregated Z-score, then places any other
 * replicate group on that scale. The constructor ranks the reference values through Stats.rank and
 * writes each rank back onto its group as FULL_ZSCORE_RANK. It also keeps a sorted set of the
 * values and a value-to-record map, which getRank searches.
 */
package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.stat.RankRecord;
import pelbetor.ri.sirna.oga.stat.Stats;
import pelbetor.ri.sirna.oga.types.AggregationType;
import pelbetor.ri.sirna.oga.types.LevelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ReferenceSetRanker {

	private LevelType zScoreLevel;
	private AggregationType replicateAggregation;
	/**
	 * Keyed by Z-score value. Reference groups with equal scores share one key, and the record put
	 * last wins.
	 */
	private Map<Double, RankRecord> rankedRecords;
	private TreeSet<Double> orderSet;

	public ReferenceSetRanker(ReferenceSet referenceSet, LevelType zScoreLevel, AggregationType replicateAggregation) {
		this.zScoreLevel = zScoreLevel;
		this.replicateAggregation = replicateAggregation;
		setRanking(referenceSet.getReplicates(), zScoreLevel, replicateAggregation);
	}

	/**
	 * Uses the rank of the smallest reference score at or above the target, clamped to the ends of
	 * the range. Example with reference scores -1.0, 0.5 and 2.0: a target of 0.2 takes the rank
	 * of 0.5, and 0.5 takes its own rank. A target of -3.0 takes the rank of -1.0, and 5.0 takes
	 * the rank of 2.0. An empty reference set returns -1.
	 */
	public double getRank(Replicates replicate) {
		if (orderSet.isEmpty()) {
			return -1;
		}
		double zScore_siRNARankTarget = replicate.getAggregatedZScore(zScoreLevel, replicateAggregation);
		Double zScore_replicateRankedFloor = orderSet.floor(zScore_siRNARankTarget);
		Double zScore_replicateRankedCeiling = orderSet.ceiling(zScore_siRNARankTarget);
		if (zScore_replicateRankedFloor == null) {
			return rankedRecords.get( orderSet.first() ).getRank();
		}
		if (zScore_replicateRankedCeiling == null) {
			return rankedRecords.get( orderSet.last() ).getRank();
		}
		return rankedRecords.get(zScore_replicateRankedCeiling).getRank();
	}

	/**
	 * Runs from the constructor and fills orderSet and rankedRecords, which getRank reads.
	 */
	private void setRanking(Collection<Replicates> referenceSetReplicates, LevelType zScoreLevel, AggregationType replicateAggregation ) {
		List<RankRecord> rankRecords = new ArrayList<RankRecord>();
		for (Replicates replicates: referenceSetReplicates) {
			rankRecords.add( new RankRecord(replicates, replicates.getAggregatedZScore(zScoreLevel, replicateAggregation)) );
		}
		Stats.rank(rankRecords);
		orderSet = new TreeSet<Double>();
		rankedRecords = new HashMap<Double, RankRecord>();
		for (RankRecord rankRecord: rankRecords) {
			orderSet.add( rankRecord.getValue() );
			rankedRecords.put(rankRecord.getValue(), rankRecord);
			((Replicates)rankRecord.getRankedObj()).setRank( LevelType.FULL_ZSCORE_RANK, rankRecord.getRank() );
		}
	}
}

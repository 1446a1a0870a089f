/*
 * Holds the records of one group, identified by its group ID, split into per-gene groups. Records
 * enter through addGeneGroup, which files each one under its primary gene's ID and links it back
 * to that gene group. The counting and listing methods then walk every gene group and every record
 * in the order genes were first added. The set also stores per-level rank counts and a reference
 * set supplied by callers. Replicate lookup is handed to the parent source's replicate manager,
 * and equality and hashing rest only on the group ID.
 */
package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.SIRNAType;
import pelbetor.ri.util.HashCodeGenerator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A set of GeneGroups.  This class also references a ReferenceSet that has values for the plate.
 */
public class GeneGroupSet implements Iterable<GeneGroup> {
	private String groupID;
	private SIRNASourceIF parentSource;
	/**
	 * Insertion-ordered, so iteration and every list built from it follow the order in which genes
	 * were first added.
	 */
	private Map<Integer, GeneGroup> geneGroups = new LinkedHashMap<Integer, GeneGroup>();
	private Map<LevelType, Integer> rankCounts = new EnumMap<LevelType, Integer>(LevelType.class);
	private ReferenceSet referenceSet;

	/**
	 * Cached hash, where 0 means it has not been computed yet.
	 */
	private int fHashCode;

	public GeneGroupSet(SIRNASourceIF parentSource, String groupID) {
		this.parentSource = parentSource;
		this.groupID = groupID;
	}

	public SIRNASourceIF getParentSource() {
		return parentSource;
	}

	/**
	 * Returns the live map, not a copy. After purgeEmptyGeneGroups runs, a map obtained earlier is
	 * no longer the one this set uses.
	 */
	public Map<Integer, GeneGroup> getGeneGroups() {
		return geneGroups;
	}

	public GeneGroup getGeneGroup(Integer geneID) {
		return geneGroups.get(geneID);
	}

	/**
	 * Creates the gene's group the first time a primary gene ID appears, then appends the record
	 * and links it back, which the record's getReplicateManager and toString rely on. Example: two
	 * records with primary gene 42 share one group, and a later record with gene 7 opens a second
	 * group that iterates after 42.
	 */
	public SIRNADataRecord addGeneGroup(SIRNADataRecord record) throws SQLException {
		int geneID = record.getPrimaryGene().getGeneID();
		if (!geneGroups.containsKey(geneID)) {
			geneGroups.put(geneID, new GeneGroup(this, record.getPrimaryGene().getGeneID()));
		}
		GeneGroup geneGroup = geneGroups.get(geneID);
		geneGroup.addSiRNAs(record);
		record.setGeneGroup(geneGroup);

		return record;
	}

	public void setRankCount(LevelType level, int rank) {
		rankCounts.put(level, rank);
	}

	/**
	 * The level's count must have been set first, because a missing entry unboxes null and throws
	 * NullPointerException.
	 */
	public int getRankCount(LevelType level) {
		return rankCounts.get(level);
	}

	public String getGroupID() {
		return groupID;
	}

	public ReferenceSet getReferenceSet() {
		return referenceSet;
	}

	@Override
	public Iterator<GeneGroup> iterator() {
		return geneGroups.values().iterator();
	}

	public int countRecordsByType(SIRNAType type) {
		int count = 0;
		for (GeneGroup geneGroup: this) {
			for (SIRNADataRecord record : geneGroup) {
				if ( record.getSIRNAType().equals(type) ) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Calls countRecordsByType once per SIRNAType constant, so every record is walked once per
	 * constant. Types with no records map to 0.
	 */
	public Map<SIRNAType, Integer> getTypeCounts() {
		Map<SIRNAType, Integer> countMap = new HashMap<SIRNAType, Integer>();
		for (SIRNAType type: SIRNAType.values()) {
			countMap.put(type, countRecordsByType(type));
		}
		return countMap;
	}

	/**
	 * Gives the same result as countFlaggedRecords with LevelType.PLATE. Records with no plate
	 * flag are skipped rather than compared.
	 */
	public int countPlateFlagRecords(CensorFlagType flagType) {
		int count = 0;
		for (GeneGroup geneGroup: this) {
			for (SIRNADataRecord record : geneGroup) {
				if ( (record.getFlag(LevelType.PLATE) != null) && record.getFlag(LevelType.PLATE).equals(flagType) ) {
					count++;
				}
			}
		}
		return count;
	}

	public int countFlaggedRecords(LevelType level, CensorFlagType flagType) {
		int count = 0;
		for (GeneGroup geneGroup: this) {
			for (SIRNADataRecord siRNA : geneGroup) {
				if ( (siRNA.getFlag(level) != null) && siRNA.getFlag(level).equals(flagType) ) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Matches by set membership, so an empty type set returns an empty list.
	 */
	public List<SIRNADataRecord> getSIRNAs(Set<SIRNAType> siRNATypes) {
		List<SIRNADataRecord> siRNAs = new ArrayList<SIRNADataRecord>();
		for (GeneGroup geneGroup: this) {
			for (SIRNADataRecord siRNA : geneGroup) {
				if ( siRNATypes.contains(siRNA.getSIRNAType()) ) {
					siRNAs.add(siRNA);
				}
			}
		}
		return siRNAs;
	}

	public List<SIRNADataRecord> getSIRNAs(SIRNAType siRNAType) {
		List<SIRNADataRecord> siRNAs = new ArrayList<SIRNADataRecord>();
		for (GeneGroup geneGroup: this) {
			for (SIRNADataRecord siRNA : geneGroup) {
				if ( siRNA.isType(siRNAType) ) {
					siRNAs.add(siRNA);
				}
			}
		}
		return siRNAs;
	}

	public List<SIRNADataRecord> getSIRNAs() {
		List<SIRNADataRecord> siRNAs = new ArrayList<SIRNADataRecord>();
		for (GeneGroup geneGroup: this) {
			for (SIRNADataRecord siRNA : geneGroup) {
				siRNAs.add(siRNA);
			}
		}
		return siRNAs;
	}

	/**
	 * Replicate grouping is kept in the parent source's replicate manager, and this set serves
	 * only as the lookup key.
	 */
	public Collection<Replicates> getReplicates() {
		return getParentSource().getReplicateManager().getReplicateSetsInPlate(this);
	}

	/**
	 * Groups with no records are dropped. The remaining genes keep the order in which they were
	 * first added.
	 */
	public void purgeEmptyGeneGroups() {
		// Building a new map avoids removing entries while the loop is still iterating over the
		// current one.
		Map<Integer, GeneGroup> updatedGeneGroups = new LinkedHashMap<Integer, GeneGroup>();
		for (GeneGroup geneGroup: this) {
			if (geneGroup.getSIRNADataRecords().size() > 0) {
				updatedGeneGroups.put(geneGroup.getGeneID(), geneGroup);
			}
		}
		geneGroups = updatedGeneGroups;
	}

	public ReferenceSet setReferenceSet(ReferenceSet referenceSet) {
		this.referenceSet = referenceSet;
		return referenceSet;
	}

	@Override
	public int hashCode() {
		// Computed once from groupID, which is the same field equals compares.
		if (fHashCode == 0) {
			int result = 23;
			result = HashCodeGenerator.hash(result, groupID);
			fHashCode = result;
		}
		return fHashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GeneGroupSet) {
			String otherGroupID = ((GeneGroupSet)obj).groupID;
			// Null-safe comparison, so two sets whose group IDs are both null are equal.
			return ( otherGroupID == null ? this.groupID == null : otherGroupID.equals(this.groupID) );
		}
		return false;
	}

}

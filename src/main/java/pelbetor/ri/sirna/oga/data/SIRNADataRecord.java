/*
 * Holds one siRNA well's data: identifiers, target genes, plate position, sequence and POC value.
 * Later steps fill in per-level Z-scores, ranks, OGA values, censor flags, p-values and
 * calculation details. The constructor normalizes the identifiers into a root#lot compound ID and
 * sets the siRNA type from it. Once a GeneGroupSet has filed the record into a gene group, the
 * record reaches the replicate manager through its group, set and source, which aggregated
 * Z-scores need. Identity rests on a random internal ID.
 */
package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.sirna.oga.data.gene.Gene;
import pelbetor.ri.sirna.oga.data.pvalue.PValue;
import pelbetor.ri.sirna.oga.data.pvalue.PValueIF;
import pelbetor.ri.sirna.oga.exclude.ExclusionType;
import pelbetor.ri.sirna.oga.replicates.ReplicateManager;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.stat.Stats;
import pelbetor.ri.sirna.oga.types.AggregationType;
import pelbetor.ri.sirna.oga.types.CalculationType;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.sirna.oga.types.ReplicateRuleType;
import pelbetor.ri.sirna.oga.types.SIRNAType;
import pelbetor.ri.util.ExtString;
import pelbetor.ri.util.HashCodeGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.math.util.ResizableDoubleArray;

/**
 * Store data from a short-interfering gene plate assay
 */
public class SIRNADataRecord implements NumericValueIF {

	private GeneGroup parentGeneGroup;
	/**
	 * Random UUID created per instance. It drives hashCode and equals and stands in for a missing
	 * sequence.
	 */
	private String internalID;
	private int rnaiID;
	private String vendor;
	private String compoundID;
	private String pocID;
	private int root;
	private int lot;
	private int substanceID;
	private Gene primaryGene;
	private Set<Gene> otherGenes = new LinkedHashSet<Gene>();
	private PlateCoordinate plateCoordinate;
	private String sequence;
	private double value;
	private SIRNAType type;
	/**
	 * Stays null until the first addExclusion call.
	 */
	private Set<ExclusionType> exclusions;
	private Map<LevelType, CensorFlagType> censorFlag;
	private Map<LevelType, Double> ranks;
	private Map<LevelType, Double> oga;
	private Map<LevelType, Double> zScore;
	private Map<PValueType, PValueIF> pValues;
	private Map<CalculationType, Map<LevelType, CalculationDetails>> calculationDetailMap = new HashMap<CalculationType, Map<LevelType, CalculationDetails>>();

	/**
	 * Keyed by zScoreLevel, replicateLevel and aggregation joined with dots. Entries are never
	 * removed, so a later setZScore does not change a result that is already cached.
	 */
	private Map<String, Double> aggregatedZScoreCache = new HashMap<String, Double>();

	// other information
	private List<String> notes = new ArrayList<String>();

	private int fHashCode;

	/**
	 * Creates the per-level maps and sets the UNKNOWN type. The public constructor relies on this
	 * by calling this() first.
	 */
	private SIRNADataRecord() {
		this.type = SIRNAType.UNKNOWN;
		ranks = new HashMap<LevelType, Double>();
		oga = new HashMap<LevelType, Double>();
		zScore = new HashMap<LevelType, Double>();
		censorFlag = new HashMap<LevelType, CensorFlagType>();
		pValues = new HashMap<PValueType, PValueIF>();
	}

	/**
	 * Create an object to store raw data from a plate assay.
	 *
	 * @param plateCoordinate The plate coordinate of the siRNA
	 * @param rnaiID The siRNA ID
	 * @param compoundID The siRNA lot-specific ID (root#lot)
	 * @param substanceID The siRNA substance ID
	 * @param sequence The sequence of the siRNA
	 * @param primaryGene The primary gene
	 * @param otherGenes The set of other genes targeted
	 * @param vendor Vendor for siRNA.
	 * @param value The POC value for the assay
	 */
	public SIRNADataRecord(PlateCoordinate plateCoordinate, int rnaiID, String compoundID,
			int substanceID, String sequence, Gene primaryGene, Set<Gene> otherGenes, String vendor, double value) {

		this();

		this.plateCoordinate = plateCoordinate;
		this.rnaiID = rnaiID;
		this.compoundID = compoundID;
		this.substanceID = substanceID;
		this.sequence = sequence;
		this.vendor = vendor;
		this.value = value;
		this.primaryGene = primaryGene;
		this.otherGenes = otherGenes;
		this.internalID = UUID.randomUUID().toString();

		// records without a sequence use the internal ID instead
		if (!ExtString.hasLength(this.sequence)) {
			System.out.println("Warning: "+rnaiID+" has no sequence");
			// Because the UUID is unique, this record's sequence-based replicate terms differ from
			// every other record's.
			this.sequence = internalID;
		}

		// handle controls...
		if (this.compoundID == null) {
			// A null compound ID falls back to the siRNA ID. For example, rnaiID 1234 becomes
			// "1234", which has no '#' and is rewritten to "1234#1" below.
			this.compoundID = this.rnaiID+"";
		}
		// The limit of 2 splits at the first '#' only. "567#3" gives root 567 and lot 3, while
		// text without '#' takes its root from rnaiID and lot 1, and the ID is rebuilt as root#1.
		String[] rootLot = this.compoundID.split("#", 2);
		if (rootLot.length == 2) {
			root = (int) ExtString.toDouble(rootLot[0]);
			lot = (int) ExtString.toDouble(rootLot[1]);
		} else {
			root = this.rnaiID;
			lot = 1;
			this.compoundID = root+"#"+lot;
		}

		// Only all-digit root#lot IDs become TARGETING. For example, "12#A" keeps the UNKNOWN type
		// and has its genes reset below.
		if (this.compoundID.matches("[0-9]+#[0-9]+")) {
			setSIRNAType(SIRNAType.TARGETING);
		} else {
			// records that are not root#lot get gene ID 0 and no other genes
			this.primaryGene = new Gene(0, null);
			this.otherGenes.clear();
		}
	}

	/**
	 * Requires setGeneGroup to have run, as GeneGroupSet.addGeneGroup does. A record with no group
	 * fails here.
	 */
	public ReplicateManager getReplicateManager() {
		return getGeneGroup().getGeneGroupSet().getParentSource().getReplicateManager();
	}

	/**
	 * Builds the replicate term for the rule. For example, BYVENDORSEQUENCE gives
	 * "vendor:sequence" and BYGENEANDSEQUENCE gives "geneID:sequence". Any other rule falls back
	 * to the siRNA ID.
	 */
	public String generateReplicateTerm(ReplicateRuleType replicateRuleType) {
		switch (replicateRuleType) {
		case BYROOT:
			return getRoot()+"";
		case BYSEQUENCE:
			return getSequence();
		case BYVENDORSEQUENCE:
			return getVendor()+":"+getSequence();
		case BYGENEANDSEQUENCE:
			return getPrimaryGene().getGeneID()+":"+getSequence();
		default:
			return getSiRNAID()+"";
		}
	}

	public void setGeneGroup(GeneGroup geneGroup) {
		this.parentGeneGroup = geneGroup;
	}

	public GeneGroup getGeneGroup() {
		return parentGeneGroup;
	}

	public double getPOC() {
		return value;
	}

	@Override
	public double getValue() {
		return getPOC();
	}

	public Set<Gene> getOtherOnTargetGenes() {
		return otherGenes;
	}

	public Gene getPrimaryGene() {
		return primaryGene;
	}

	public void setSIRNAType(SIRNAType type) {
		this.type = type;
	}

	public CensorFlagType setFlag(LevelType level, CensorFlagType flag) {
	 	censorFlag.put(level, flag);
	 	return getFlag(level);
	}

	public void removeFlag(LevelType level) {
		censorFlag.remove(level);
	}

	public CensorFlagType getFlag(LevelType level) {
		return censorFlag.get(level);
	}

	public SIRNAType getSIRNAType() {
		return type;
	}

	public boolean isTargeting() {
		return isType(SIRNAType.TARGETING);
	}

	public boolean isNonTargetingControl() {
		return isType(SIRNAType.NONTARGETING_CONTROL);
	}

	public boolean isType(Set<SIRNAType> matchTypes) {
		return matchTypes.contains(type);
	}

	public boolean isType(SIRNAType matchType) {
		return type.equals(matchType);
	}

	public String getCompoundID() {
		return compoundID;
	}

	public int getRoot() {
		return root;
	}

	public int getLot() {
		return lot;
	}

	public PlateCoordinate getPlateCoordinate() {
		return plateCoordinate;
	}

	public void setZScore(LevelType level, double zScoreVal) {
		this.zScore.put(level, zScoreVal);
	}

	/**
	 * Throws IllegalArgumentException rather than returning a default when the level was never
	 * set.
	 */
	public double getZScore(LevelType level) {
		if (!this.zScore.containsKey(level)) {
			throw new IllegalArgumentException("No "+level+" zscore for "+this);
		}
		return this.zScore.get(level);
	}

	/**
	 * Returns the mean or median of the zScoreLevel Z-scores of the targeting and
	 * non-targeting control replicates of this siRNA, taken in the plate or across
	 * the full set depending on replicateLevel; NONE returns this record's own
	 * zScoreLevel Z-score. Results are cached per combination of arguments.
	 *
	 * @param zScoreLevel
	 * @param replicateLevel
	 * @param replicateAggregation
	 * @return
	 */
	public double getAggregatedZScore(LevelType zScoreLevel, LevelType replicateLevel, AggregationType replicateAggregation) {
		String zscoreKey = zScoreLevel+"."+replicateLevel+"."+replicateAggregation;
		if (aggregatedZScoreCache.containsKey(zscoreKey)) {
			return aggregatedZScoreCache.get(zscoreKey);
		}
		double zscore = Double.NaN;
		// NONE ignores replicateLevel and returns this record's own score, although the cache key
		// still includes replicateLevel.
		if (replicateAggregation.equals(AggregationType.NONE)) {
			zscore = getZScore(zScoreLevel);
			aggregatedZScoreCache.put(zscoreKey, zscore);
			return zscore;
		}

		Replicates replicates;
		switch (replicateLevel) {
		case PLATE:
			replicates = getReplicateManager().getReplicatesInPlate(this);
			break;
		case FULL:
			replicates = getReplicateManager().getReplicates(this);
			break;
		// Only PLATE and FULL are accepted as replicate levels.
		default:
			throw new IllegalArgumentException("Unknown LevelType");
		}

		ResizableDoubleArray zScores = new ResizableDoubleArray();
		for (SIRNADataRecord replicate: replicates) {
			// Only TARGETING and NONTARGETING_CONTROL replicates contribute, and each of them must
			// have a zScoreLevel score or getZScore throws.
			if (replicate.isType(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL))) {
				zScores.addElement(replicate.getZScore(zScoreLevel));
			}
		}

		// Any aggregation other than MEDIAN and NONE gives the mean. Example: scores 1.0, 2.0 and
		// 6.0 give a median of 2.0 and a mean of 3.0.
		if (replicateAggregation.equals(AggregationType.MEDIAN)) {
			zscore = Stats.median(zScores);
		} else {
			zscore = Stats.mean(zScores);
		}

		aggregatedZScoreCache.put(zscoreKey, zscore);
		return zscore;
	}

	public void setRank(LevelType level, double rank) {
		this.ranks.put(level, rank);
	}

	public void setOGA(LevelType level, double oga) {
		this.oga.put(level, oga);
	}

	/**
	 * Throws NullPointerException on unboxing when the level has no OGA value, while the overload
	 * with a default avoids that.
	 */
	public double getOGA(LevelType level) {
		return this.oga.get(level);
	}

	public double getOGA(LevelType level, double defaultValue) {
		if (!this.oga.containsKey(level)) {
			return defaultValue;
		}
		return this.oga.get(level);
	}

	public double getRank(LevelType level, int defaultValue) {
		if (!ranks.containsKey(level)) {
			return defaultValue;
		}
		return ranks.get(level);
	}

	/**
	 * For a missing level, unboxing null throws, so the stack trace is printed and -1 is returned.
	 */
	public double getRank(LevelType level) {
		try {
			return ranks.get(level);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public String getSequence() {
		return sequence;
	}

	public int getSubstanceID() {
		return substanceID;
	}

	public int getSiRNAID() {
		return rnaiID;
	}

	public String getInternalID() {
		return internalID;
	}

	public String getVendor() {
		return vendor;
	}

	public String getPocID() {
		// Falls back to the compound ID while pocID is null.
		return (pocID == null) ? getCompoundID() : pocID;
	}

	public PValue getPValue() {
		// Returns the Stouffer p-value cast to PValue, or null when none was set.
		return (PValue)pValues.get(PValueType.STOUFFER);
	}

	public PValueIF getPValue(PValueType pvalueType) {
		return pValues.get(pvalueType);
	}


	public void setPValue(PValueType pvalueType, PValueIF pValue) {
		this.pValues.put(pvalueType, pValue);
	}

	/**
	 * The inner map is created on first use. Details are filed under their own level type, so a
	 * second set for the same calculation and level replaces the first.
	 */
	public void setCalculationDetails(CalculationType calculation, CalculationDetails details) {
		if (!calculationDetailMap.containsKey(calculation)) {
			calculationDetailMap.put(calculation, new HashMap<LevelType, CalculationDetails>());
		}
		calculationDetailMap.get(calculation).put(details.getLevelType(), details);
	}

	public CalculationDetails getCalculationDetails(CalculationType calculation, LevelType levelType)  {
		if (!calculationDetailMap.containsKey(calculation)) { return null; }
		return calculationDetailMap.get(calculation).get(levelType);
	}


	public void addExclusion(ExclusionType exclusion) {
		if (exclusions == null) {
			exclusions = new LinkedHashSet<ExclusionType>();
		}
		exclusions.add(exclusion);
	}

	public Set<ExclusionType> getExclusions() {
		// Returns null, not an empty set, until an exclusion is added.
		return exclusions;
	}

	public void addNote(String note) {
		notes.add(note);
	}

	@Override
	public String toString() {
		// parentGeneGroup must be set, or this throws.
		return "SiRNA ("+getSiRNAID()+"): "+plateCoordinate+" "+sequence+" "+
		type+" "+getPrimaryGene()+" "+parentGeneGroup.getGeneID()+" "+compoundID+" "+value;
	}

	@Override
	public int hashCode() {
		// Cached on the first call and computed only from the random internal ID, so records with
		// identical data still hash differently.
		if (fHashCode == 0) {
			int result = 23;
			result = HashCodeGenerator.hash(result, internalID);
			fHashCode = result;
		}
		return fHashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SIRNADataRecord) {
			return (((SIRNADataRecord)obj).internalID == this.internalID);
		}
		return false;
	}
}

/*
 * Runs an OGA analysis over the siRNA records of a source, writing ranks, Z scores, OGA scores,
 * censor flags and p-values back onto the records and their replicate sets. The plate-based path
 * ranks POC values per plate, turns the ranks into plate OGA scores and p-values, and builds a
 * reference set for each plate. It then ranks plate Z scores across the experiment, builds full
 * OGA scores and p-values, and builds one experiment-wide reference set. Last, it derives full Z
 * scores, per-gene Stouffer p-values and their corrected values. The non-plate path replaces the
 * plate steps with plain POC ranking. Each step reads what earlier steps stored, so the call order
 * in the two perform methods must be kept.
 */
package pelbetor.ri.sirna.oga.alg;

import static pelbetor.ri.sirna.oga.types.AggregationType.MEAN;
import static pelbetor.ri.sirna.oga.types.AggregationType.MEDIAN;
import static pelbetor.ri.sirna.oga.types.LevelType.FULL;
import static pelbetor.ri.sirna.oga.types.LevelType.FULL_REFSET_RANK;
import static pelbetor.ri.sirna.oga.types.LevelType.PLATE;
import static pelbetor.ri.sirna.oga.types.LevelType.POC_MEDIAN_RANK;
import static pelbetor.ri.sirna.oga.types.LevelType.POC_RAW;
import static pelbetor.ri.sirna.oga.types.LevelType.RAWPVALUE_RANK_FULL;
import static pelbetor.ri.sirna.oga.types.LevelType.RAWUPHITPVALUE_RANK_FULL;
import static pelbetor.ri.sirna.oga.types.LevelType.ZSCORE_RANK;
import static pelbetor.ri.sirna.oga.types.PValueType.OGA_FULL;
import static pelbetor.ri.sirna.oga.types.PValueType.OGA_PLATE;
import static pelbetor.ri.sirna.oga.types.PValueType.OGA_REV_FULL;
import static pelbetor.ri.sirna.oga.types.PValueType.OGA_REV_PLATE;
import static pelbetor.ri.sirna.oga.types.PValueType.STOUFFER;
import static pelbetor.ri.sirna.oga.types.PValueType.STOUFFERUPHIT;
import static pelbetor.ri.sirna.oga.types.SIRNAType.EXCLUDED;
import static pelbetor.ri.sirna.oga.types.SIRNAType.NONTARGETING_CONTROL;
import static pelbetor.ri.sirna.oga.types.SIRNAType.TARGETING;
import static pelbetor.ri.sirna.oga.types.SIRNAType.TARGETING_STAGE1_EXCLUDED;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.OGAAnalysisBase;
import pelbetor.ri.sirna.oga.data.GeneGroup;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.ReferenceSet;
import pelbetor.ri.sirna.oga.data.ReferenceSetRanker;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.gene.Gene;
import pelbetor.ri.sirna.oga.data.gene.GeneFactory;
import pelbetor.ri.sirna.oga.data.pvalue.AbstractPValue;
import pelbetor.ri.sirna.oga.data.pvalue.PValue;
import pelbetor.ri.sirna.oga.data.pvalue.PValueMonotonizer;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.replicates.ReplicateManager;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.stat.RankRecord;
import pelbetor.ri.sirna.oga.stat.Stats;
import pelbetor.ri.sirna.oga.types.AggregationType;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.sirna.oga.types.ReplicateRuleType;
import pelbetor.ri.sirna.oga.types.SIRNAType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math.stat.ranking.NaNStrategy;
import org.apache.commons.math.stat.ranking.NaturalRanking;
import org.apache.commons.math.stat.ranking.TiesStrategy;
import org.apache.commons.math.util.ResizableDoubleArray;

/**
 * Holds the source, its replicate manager and two replaceable reference set generators, and keeps
 * the experiment reference set between the steps that build and read it.
 */
public class OGAAlgorithm extends OGAAnalysisBase {
  private SIRNASourceIF siRNASource;
  private ReplicateManager repMgr;
  private ReferenceSetGeneratorIF plateReferenceSetGenerator;
  private ReferenceSetGeneratorIF fullReferenceSetGenerator;
  /**
   * Replaced on each call to setFullRefSetOGAFlags; rankAgainstExpRefset and calculateFullZScores
   * read it, so they must run after that call.
   */
  private ReferenceSet fullExpReferenceSet;
  /**
   * Set for each record visited by resetZScoreRankingToPOCRanking, so after that method it holds
   * the last record of the last plate.
   */
  private SIRNADataRecord siRNARecordBuffer;

  /**
   * The replicate manager is taken from the source once here, so every later lookup goes through
   * the manager of that source.
   */
  public OGAAlgorithm(SIRNASourceIF siRNASource, CalculationOptions calculationOptions) {
    super(calculationOptions);
    this.siRNASource = siRNASource;
    this.repMgr = siRNASource.getReplicateManager();
    // Both levels start with the standard generator; the setters below can swap either one, but
    // only before performCalculation reaches the flag steps.
    plateReferenceSetGenerator = new StandardReferenceSetGenerator();
    fullReferenceSetGenerator = new StandardReferenceSetGenerator();
  }

  public ReferenceSetGeneratorIF getFullReferenceSetGenerator() {
    return fullReferenceSetGenerator;
  }

  public void setFullReferenceSetGenerator(ReferenceSetGeneratorIF fullReferenceSetGenerator) {
    this.fullReferenceSetGenerator = fullReferenceSetGenerator;
  }

  public ReferenceSetGeneratorIF getPlateReferenceSetGenerator() {
    return plateReferenceSetGenerator;
  }

  public void setPlateReferenceSetGenerator(ReferenceSetGeneratorIF plateReferenceSetGenerator) {
    this.plateReferenceSetGenerator = plateReferenceSetGenerator;
  }

  public void performCalculation() {
    // Milliseconds are held as a double so the division below yields fractional seconds.
    double startTime = System.currentTimeMillis();
    // The source alone decides the path; the two paths produce different sets of levels and
    // p-value types.
    if (siRNASource.isPlateBased()) {
      log("%s", "Performing Standard OGA Calculation for Plate Based Experiments...");
      performCalculationPlateBased();
    } else {
      log("%s", "Performing Non-Plated Based OGA Calculation...");
      performCalculationNonPlateBased();
    }

    double endTime = System.currentTimeMillis();
    log("%s", "Analysis Time: " + (endTime - startTime) / 1000.0 + " seconds");
  }

  /**
   * Each step reads values the step before it stored, e.g. plate OGA needs the PLATE ranks from
   * rankValues, and the Z scores need the plate reference sets built by the flag step.
   */
  private void performCalculationPlateBased() {
    log("%s", "(OGA:3-4) Ranking Values...");
    // Only targeting records are ranked, so the plate ranks and plate OGA values exist only for
    // targeting sets.
    rankValues(SIRNAType.asSet(TARGETING));
    log("%s", "(OGA:3-4) Done.");

    log("%s", "(OGA:5) Calculating Plate OGA...");
    calculatePlateOGA(SIRNAType.asSet(TARGETING));
    log("%s", "(OGA:5) Done.");

    log("%s", "(OGA:6-7) Calculating Plate OGA PValues...");
    calculatePlateOGAPValues(SIRNAType.asSet(TARGETING));
    log("%s", "(OGA:6-7) Done.");

    log("%s", "(OGA:9) Setting Plate RefSet OGA Flags...");
    // Non-targeting controls are only added to the plate reference sets here; the generator is
    // handed only the targeting sets.
    setPlateRefSetOGAFlags(SIRNAType.asSet(TARGETING),
                           SIRNAType.asSet(NONTARGETING_CONTROL));
    log("%s", "(OGA:) Done.");

    log("%s", "(OGA:10-11) Calculating Z Scores and rank...");
    // Ranking follows in rankZScores, which leaves out EXCLUDED sets, so those sets get a Z score
    // but no ZSCORE_RANK.
    calculateZScores(SIRNAType.asSet(TARGETING,
                                            NONTARGETING_CONTROL,
                                            EXCLUDED));

    rankZScores(SIRNAType.asSet(TARGETING,
                                NONTARGETING_CONTROL));
    log("%s", "(OGA:10-11) Done.");

    log("%s", "(OGA:12) Calculating Full Ref Set OGA...");
    // The first type set sizes the rank-fraction denominator; the second chooses which genes, and
    // which of their sets, get a full OGA.
    calculateFullOGA(SIRNAType.asSet(TARGETING,
                                     NONTARGETING_CONTROL,
                                     EXCLUDED), SIRNAType.asSet(TARGETING));
    log("%s", "(OGA:12) Done.");

    log("%s", "(OGA:13) Calculating Full OGA PValues...");
    calculateFullOGAPValues(SIRNAType.asSet(TARGETING));
    log("%s", "(OGA:13) Done.");

    log("%s", "(OGA:14-15) Setting Full RefSet OGA Flags...");
    // Controls join the experiment reference set but are not given to the generator, which sees
    // only the targeting sets.
    setFullRefSetOGAFlags(SIRNAType.asSet(TARGETING), SIRNAType.asSet(NONTARGETING_CONTROL));
    log("%s", "(OGA:14-15) Done.");

    log("%s", "(OGA:16) Ranking Against Exp Ref Set...");
    // Controls and excluded sets are ranked against the reference set too, so they also get full Z
    // scores and Stouffer p-values.
    rankAgainstExpRefset(SIRNAType.asSet(TARGETING, NONTARGETING_CONTROL, EXCLUDED));
    log("%s", "(OGA:16) Done.");

    log("%s", "(OGA:17-18) Calculating Z Scores Values...");
    calculateFullZScores(SIRNAType.asSet(TARGETING,
                                         NONTARGETING_CONTROL,
                                         EXCLUDED));
    log("%s", "(OGA:17-18) Done.");

    log("%s", "(OGA:19) Calculating P Values...");
    calculatePValues(SIRNAType.asSet(TARGETING,
                                     NONTARGETING_CONTROL,
                                     EXCLUDED));
    log("%s", "(OGA:19) Done.");

    log("%s", "(OGA:20-21) Calculating Corrected P Values...");
    calculateCorrectedPValues(SIRNAType.asSet(TARGETING,
                                              NONTARGETING_CONTROL,
                                              EXCLUDED));
    log("%s", "(OGA:20-21) Done.");
  }

  /**
   * No plate OGA, plate reference sets or plate Z scores are built here; the POC ranks stand in
   * for the Z score ranks that calculateFullOGA reads.
   */
  private void performCalculationNonPlateBased() {
    resetZScoreRankingToPOCRanking(SIRNAType.asSet(TARGETING, NONTARGETING_CONTROL,
                                                   TARGETING_STAGE1_EXCLUDED));
    log("%s", "(OGA:9-10) Calculating Full Ref Set OGA...");
    // Stage-1 excluded sets count toward the rank-fraction denominator but get no full OGA
    // themselves.
    calculateFullOGA(SIRNAType.asSet(TARGETING, NONTARGETING_CONTROL, TARGETING_STAGE1_EXCLUDED),
                     SIRNAType.asSet(TARGETING));
    calculateFullOGAPValues(SIRNAType.asSet(TARGETING));
    log("%s", "(OGA:9-10) Done.");

    log("%s", "(OGA:11-12) Setting Full RefSet OGA Flags...");
    // An empty include set means the experiment reference set is drawn from targeting sets alone.
    setFullRefSetOGAFlags(SIRNAType.asSet(TARGETING), new HashSet<SIRNAType>());

    log("%s", "(OGA:11-12) Done.");

    log("%s", "(OGA:13) Ranking Against Exp Ref Set...");
    // Only targeting sets are ranked here, so only they get full Z scores and Stouffer p-values
    // below.
    rankAgainstExpRefset(SIRNAType.asSet(TARGETING));
    log("%s", "(OGA:13) Done.");

    log("%s", "(OGA:14-16) Calculating P Values...");
    calculateFullZScores(SIRNAType.asSet(TARGETING));
    calculatePValues(SIRNAType.asSet(TARGETING));
    log("%s", "(OGA:14-16) Done.");

    log("%s", "(OGA:17-18) Calculating Corrected P Values...");
    calculateCorrectedPValues(SIRNAType.asSet(TARGETING));
    log("%s", "(OGA:17-18) Done.");
  }

  /**
   * Works plate by plate and in two passes. First it ranks the POC of each matching record and
   * stores that rank as both PLATE and POC_RAW. Then it takes each replicate set's median PLATE
   * rank, stores it as POC_MEDIAN_RANK, ranks those medians and overwrites PLATE on every record
   * of the set. The PLATE rank that results is the set's position within the plate, e.g. medians
   * 2, 5 and 3.5 become 1, 3 and 2.
   */
  private void rankValues(Set<SIRNAType> calculationTypeSet) {
    //Rank the values of each plate
    for (GeneGroupSet geneGroupSet : siRNASource) {
      List<RankRecord> rankRecords = new ArrayList<RankRecord>();
      for (GeneGroup geneGroup : geneGroupSet) {
        // This lookup is not filtered by type, so the type check is made per record in the loop
        // below.
        Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(geneGroupSet, geneGroup.getGene());
        //For each plate, for each gene group, for each replicate set, for all siRNAs with given type...
        for (Replicates replicates : replicateSets) {
          for (SIRNADataRecord siRNA : replicates) {
            if (siRNA.isType(calculationTypeSet)) {
                double poc=siRNA.getPOC();
                rankRecords.add(new RankRecord(siRNA,poc));
            }
          }
        }
      }//end plate

      //rank the siRNAs -- matlab suggest: [1:numrows(rts), rti]=sort(rts(:,1), 1, 'ascend');
      Stats.rank(rankRecords);
      // POC_RAW keeps the record-level rank, because the second pass overwrites PLATE.
      for (RankRecord rankRecord:rankRecords) {
        SIRNADataRecord siRNA=(SIRNADataRecord)rankRecord.getRankedObj();
        siRNA.setRank(PLATE, rankRecord.getRank());
        siRNA.setRank(POC_RAW, rankRecord.getRank());
      }

      //Rank the median of each replicate set
      rankRecords.clear();
      for (GeneGroup geneGroup : geneGroupSet) {
        // This overload filters by type, so only sets of the calculation types are given a median.
        Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(geneGroupSet, geneGroup, calculationTypeSet);
        for (Replicates replicates : replicateSets) {
          // The median must be read here, before the loop below replaces PLATE with the set rank.
          double medianRank=replicates.getAggregatedRank(PLATE, MEDIAN);
          replicates.setRank(POC_MEDIAN_RANK,medianRank);
          rankRecords.add(new RankRecord(replicates,medianRank));
        }
      }

      //rank the median siRNAs -- matlab suggest: [1:numrows(rts), rti]=sort(rts(:,2), 1, 'ascend');
      Stats.rank(rankRecords);
      for (RankRecord rankRecord:rankRecords) {
        Replicates replicates=(Replicates)rankRecord.getRankedObj();        
        for (SIRNADataRecord siRNA:replicates) {
          // Every record of the set gets the same PLATE rank, which lets later steps read the set
          // rank from its first record.
          siRNA.setRank(PLATE, rankRecord.getRank());
        }
      }

    }//Plate
  }//Rank Values


  /**
   * Calculates the plate OGA scores of the replicate sets with the given types.
   *
   * The plate ranks are scaled into fractions and converted by the normal inverse, the median
   * is taken per replicate set, and across each gene the OGA of a replicate set is calculated
   * from the values of the other replicate sets of the gene.
   *
   * @param calculationTypeSet
   */
  public void calculatePlateOGA(Set<SIRNAType> calculationTypeSet) {
    //Normal inverse of the rank fractions for each plate
    for (GeneGroupSet plate : siRNASource) {
      //count the replicate sets in the plate
      double plateN = 0;
      // plateN counts the replicate sets of the given types in this plate and serves as the
      // denominator of the rank fraction below.
      for (GeneGroup geneGroup : plate) {        
        Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(plate, geneGroup, calculationTypeSet);
        plateN += replicateSets.size();
      }

      for (GeneGroup geneGroup : plate) {
        Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(plate, geneGroup, calculationTypeSet);
        for (Replicates replicates : replicateSets) {
          // Empty sets are skipped because they have no first record to take the rank from.
          if (!replicates.isEmpty()) {
            SIRNADataRecord firstSiRNA = replicates.getFirstSIRNADataRecord();
            // After rankValues the first record carries the set's PLATE rank.
            double plateRank = firstSiRNA.getRank(PLATE);
            // Dividing by plateN + 1 keeps ranks 1..plateN strictly between 0 and 1, so the normal
            // inverse stays finite; e.g. rank 1 of 4 gives 0.2, and normsinv gives about -0.84.
            double rankFraction = plateRank / (plateN + 1);
            double normsInv = Stats.normsinv(rankFraction);
            replicates.setOGA(PLATE, normsInv);
          }
        }
      }
    }//plate

    //Take the median of each replicate sets inverse normal rank values
    for (Replicates replicates : repMgr.getReplicateSets(calculationTypeSet)) {
      // Collects the PLATE OGA value stored on each record of the set and collapses them to one
      // median per set.
      ResizableDoubleArray replicateNormsInv = new ResizableDoubleArray();
      for (SIRNADataRecord siRNA : replicates) {
        replicateNormsInv.addElement(siRNA.getOGA(PLATE));
      }

      double medianNormsInv = Stats.median(replicateNormsInv);
      replicates.setOGA(PLATE, medianNormsInv);
    }


    // Works gene by gene: each set's OGA is built from the other sets of the same gene, not from
    // its own value.
    for (Gene gene : siRNASource.getGenes(calculationTypeSet)) {      
      Collection<Replicates> replicateSets = repMgr.getReplicates(gene,calculationTypeSet);

      // A gene with one set gives 0 here, and the formula below becomes 0/0, so NaN.
      double orthogonalGeneReplicateCount = replicateSets.size() - 1;

      //Calculate sum inverse z scores
      double sumNormInvRT = 0;
      // The whole sum is taken before the next loop overwrites any set's PLATE OGA; otherwise
      // later sets would read values that were already replaced.
      for (Replicates replicates : replicateSets) {
        SIRNADataRecord firstSIRNA = replicates.getFirstSIRNADataRecord();
        sumNormInvRT += firstSIRNA.getOGA(PLATE);
      }

      //Calculate OGA
      for (Replicates replicates : replicateSets) {
        double normInvRT = replicates.getFirstSIRNADataRecord().getOGA(PLATE);
        // sqrt(k)*(S-x)/k equals (S-x)/sqrt(k); e.g. values -1, -0.5 and 0.3 give S = -1.2, and
        // the first set gets -0.2/sqrt(2), about -0.141.
        double oga = Math.sqrt(orthogonalGeneReplicateCount) * (sumNormInvRT - normInvRT) / orthogonalGeneReplicateCount;
        replicates.setOGA(PLATE, oga);
      }
    }
  }

  /**
   * Calculate the P-Values and corrected P-Values, by plate
   * @param calculationTypeSet
   */
  public void calculatePlateOGAPValues(Set<SIRNAType> calculationTypeSet) {
    // P-values, their ranks and their corrections are all done per plate, so N and the ranks below
    // count only this plate's sets.
    for (GeneGroupSet plate : siRNASource) {

      //Set PValues
      for (GeneGroup geneGroup : plate) {
        Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(plate, geneGroup, calculationTypeSet);
        for (Replicates replicates : replicateSets) {
          for (SIRNADataRecord siRNA : replicates) {
            double oga = siRNA.getOGA(PLATE);
            // The lower tail of the plate OGA is the p-value for low scores; the reversed value
            // uses -oga, the upper tail, so the two add to 1; e.g. oga -1.645 gives 0.05 and 0.95.
            PValue pValue = new PValue(siRNA, OGA_PLATE, Stats.normsdist(oga));
            siRNA.setPValue(OGA_PLATE, pValue);
            PValue pValueRev = new PValue(siRNA, OGA_REV_PLATE, Stats.normsdist(-oga));
            siRNA.setPValue(OGA_REV_PLATE, pValueRev);
          }
        }
      }

      //Rank the Values
      Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(plate, calculationTypeSet);
      // Each replicate set is ranked once, through its first record, since every record in a set
      // received the same OGA.
      List<RankRecord> ogaPValueRankRecords = new ArrayList<RankRecord>();
      List<RankRecord> ogaPValueRevRankRecords = new ArrayList<RankRecord>();
      for (Replicates replicates : replicateSets) {
        SIRNADataRecord firstSiRNA = replicates.getFirstSIRNADataRecord();
        double pvalue = firstSiRNA.getPValue(OGA_PLATE).getRawPValue();
        double pvalueRev = firstSiRNA.getPValue(OGA_REV_PLATE).getRawPValue();
        ogaPValueRankRecords.add(new RankRecord(replicates, pvalue));
        ogaPValueRevRankRecords.add(new RankRecord(replicates, pvalueRev));
      }
      // The two p-value types are ranked independently, so a set usually gets a different rank in
      // each.
      Stats.rank(ogaPValueRankRecords);
      Stats.rank(ogaPValueRevRankRecords);
      for (RankRecord rankRecord : ogaPValueRankRecords) {
        Replicates replicates = (Replicates) rankRecord.getRankedObj();
        double pValueRank = rankRecord.getRank();
        // The set's rank is copied onto each record's p-value object so the correction below can
        // read it per record.
        for (SIRNADataRecord siRNA : replicates) {
          PValue pvalue = (PValue) siRNA.getPValue(OGA_PLATE);
          pvalue.setPValueRank(pValueRank);
        }
      }
      for (RankRecord rankRecord : ogaPValueRevRankRecords) {
        Replicates replicates = (Replicates) rankRecord.getRankedObj();
        double pValueRank = rankRecord.getRank();
        for (SIRNADataRecord siRNA : replicates) {
          PValue pvalue = (PValue) siRNA.getPValue(OGA_REV_PLATE);
          pvalue.setPValueRank(pValueRank);
        }
      }

      //Calculate Corrected P Values
      double totalReplicates = replicateSets.size();
      // Corrected p = raw p * N / rank, the form of the Benjamini–Hochberg adjustment; e.g. N 100,
      // p 0.002 and rank 4 give 0.05. Nothing here caps the value at 1.
      for (Replicates replicates : replicateSets) {
        for (SIRNADataRecord siRNA : replicates) {
          PValue pValue = (PValue) siRNA.getPValue(OGA_PLATE);
          double rawPValue = pValue.getRawPValue();
          double corrPValue = (rawPValue * totalReplicates) / pValue.getPValueRank();
          pValue.setCorrectedPValue(corrPValue);

          PValue pValueRev = (PValue) siRNA.getPValue(OGA_REV_PLATE);
          double rawPValueRev = pValueRev.getRawPValue();
          double corrPValueRev = (rawPValueRev * totalReplicates) / pValueRev.getPValueRank();
          pValueRev.setCorrectedPValue(corrPValueRev);
        }
      }

      // Runs after every corrected value in the plate is set, once for each direction, on the same
      // sets that were ranked.
      new PValueMonotonizer(OGA_PLATE).monotonize(replicateSets);
      new PValueMonotonizer(OGA_REV_PLATE).monotonize(replicateSets);
    }

  }


  /**
   * Creates a Plate Reference Set using the calculation type set
   * @param calculationTypeSet
   * @param includeInRefSet
   */
  public void setPlateRefSetOGAFlags(Set<SIRNAType> calculationTypeSet, Set<SIRNAType> includeInRefSet) {
    //Ensure that all replicates have a normal flag to start
    Set<SIRNAType> allRefSetTypes = new HashSet<SIRNAType>(calculationTypeSet);
    // The union of both type sets decides which sets are reset and which can enter the reference
    // set.
    allRefSetTypes.addAll(includeInRefSet);
    Collection<Replicates> allReplicateSets = repMgr.getReplicateSets(allRefSetTypes);
    for (Replicates replicates : allReplicateSets) {
      // Resetting to NORMAL first keeps flags left by an earlier run from dropping sets out of the
      // new reference set.
      replicates.setFlag(PLATE, CensorFlagType.NORMAL);
    }

    //Create ReferenceSet
    for (GeneGroupSet plate : siRNASource) {
      Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(plate, calculationTypeSet);
      // The generator is handed only the calculation-type sets of this plate; any of them whose
      // first record no longer has a NORMAL PLATE flag afterward is left out below.
      plateReferenceSetGenerator.generatePlateReferenceSet(replicateSets);

      // A fresh reference set is built for each plate, so plates never share statistics.
      ReferenceSet plateReferenceSet = new ReferenceSet();
      Collection<Replicates> allRefSetReplicateSets = repMgr.getReplicateSetsInPlate(plate, allRefSetTypes);
      for (Replicates replicates : allRefSetReplicateSets) {
        SIRNADataRecord siRNA = replicates.getFirstSIRNADataRecord();
        if (siRNA.getFlag(PLATE).equals(CensorFlagType.NORMAL)) plateReferenceSet.addReplicates(replicates);
      }

      // calculateZScores reads these statistics, so this must run before it.
      plate.setReferenceSet(plateReferenceSet);
      plateReferenceSet.calculateStatistics();

    }
  }

  /**
   * Calculates the plate Z score of each replicate set from its mean POC and the
   * statistics of the plate reference set.
   *
   * @param calculationTypeSet
   */
  private void calculateZScores(Set<SIRNAType> calculationTypeSet) {
    //Calculate the Z-Scores
    for (GeneGroupSet plate : siRNASource) {
      // Every set in the plate is scored against that plate's own reference set statistics.
      ReferenceSet plateReferenceSet = plate.getReferenceSet();
      Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(plate, calculationTypeSet);
      for (Replicates replicates : replicateSets) {
        // The set's mean POC is compared with the reference statistics; e.g. value 80, mean 100
        // and stddev 10 give a Z score of -2. A stddev of 0 gives an infinite or NaN score.
        double value=replicates.getAggregatedPOC(MEAN);
        double mean=plateReferenceSet.getAggregatedPOCStatistics().getMean();
        double stddev=plateReferenceSet.getAggregatedPOCStatistics().getStddev();
        double zScore= (value - mean) / stddev;
        replicates.setZScore(PLATE,zScore);
      }//replicate set
    }
  }

  /**
   * Ranks all replicate sets of the given types by their median plate Z score.
   *
   * @param calculationTypeSet
   */
  private void rankZScores(Set<SIRNAType> calculationTypeSet) {
    // Ranks across the whole experiment rather than per plate, using each set's median plate Z
    // score.
    List<RankRecord> rankRecords=new ArrayList<RankRecord>();
    for (Replicates replicates:repMgr.getReplicateSets(calculationTypeSet)) {
      rankRecords.add(new RankRecord(replicates,replicates.getAggregatedZScore(PLATE, MEDIAN)));
    }
    Stats.rank(rankRecords);
    for (RankRecord rankRecord:rankRecords) {
      Replicates replicates=(Replicates)rankRecord.getRankedObj();
      replicates.setRank(ZSCORE_RANK, rankRecord.getRank());
    }
  }

  /**
   * Calculates the full OGA scores.
   *
   * The mean Z score rank of each replicate set is scaled into a fraction of the number of
   * replicate sets in the Z score calculation set + 1 and converted by the normal inverse.
   * Across a gene these values are summed, and the OGA of a replicate set is the sum of the
   * other replicate sets' values divided by sqrt(number of replicate sets of the gene - 1).
   *
   * @param zscoreCalculationSet
   * @param calculationTypeSet
   */
  public void calculateFullOGA(Set<SIRNAType> zscoreCalculationSet,  Set<SIRNAType> calculationTypeSet) {
    // totalReplicates counts every set of the Z score types, including ones with no ZSCORE_RANK,
    // so the rank fractions shrink as that set grows.
    Collection<Replicates> zscoreReplicateSet=repMgr.getReplicateSets(zscoreCalculationSet);
    double totalReplicates=zscoreReplicateSet.size();

    // Genes come from the source, filtered by the calculation types, not from this class's
    // getGenes.
    Set<Gene> genes = siRNASource.getGenes(calculationTypeSet);
    for (Gene gene : genes) {
      // Only the gene's replicate sets of the calculation types are used; others, such as excluded
      // sets, have no Z score rank.
      Collection<Replicates> replicateSets = repMgr.getReplicates(gene, calculationTypeSet);
      double numReplicatesForGene = replicateSets.size();

      //Calculate sum inverse z scores
      double sumNormsInvZScore = 0;
      for (Replicates replicates : replicateSets) {
        // The mean of the records' ZSCORE_RANK values gives one rank per set.
        double zScoreRank= replicates.getAggregatedRank(ZSCORE_RANK, MEAN);
        // E.g. 99 sets and rank 10 give a fraction of 0.1, and normsinv gives about -1.28.
        sumNormsInvZScore += Stats.normsinv(zScoreRank/(totalReplicates + 1));
      }

      //Calculate OGA
      for (Replicates replicates : replicateSets) {
        double zScoreRank= replicates.getAggregatedRank(ZSCORE_RANK, MEAN);
        double indNormsInvZScore = Stats.normsinv( zScoreRank / (totalReplicates  + 1));
        // E.g. values -1.28, -0.5 and 0.2 sum to -1.58; the first set gets (-1.58+1.28)/sqrt(2),
        // about -0.21. A gene with one set gives 0/0, so NaN.
        double oga = (sumNormsInvZScore - indNormsInvZScore) / Math.sqrt(numReplicatesForGene - 1);
        replicates.setOGA(FULL, oga);
      }
    }
  }

  /**
   * Calculate the full OGA P-Values and corrected P-Values
   *
   * @param calculationTypeSet
   */
  public void calculateFullOGAPValues(Set<SIRNAType> calculationTypeSet) {
    //Set PValues
    Collection<Replicates> allReplicates = repMgr.getReplicateSets(calculationTypeSet);
    // The first record's FULL OGA is given to every record of the set, and each record gets its
    // own p-value objects.
    for (Replicates replicates : allReplicates) {
      SIRNADataRecord firstSiRNA = replicates.getFirstSIRNADataRecord();
      double oga = firstSiRNA.getOGA(FULL);
      for (SIRNADataRecord siRNA : replicates) {
        PValue pValue = new PValue(siRNA, OGA_FULL, Stats.normsdist(oga));
        siRNA.setPValue(OGA_FULL, pValue);
        PValue pValueRev = new PValue(siRNA, OGA_REV_FULL, Stats.normsdist(-oga));
        siRNA.setPValue(OGA_REV_FULL, pValueRev);
      }
    }

    //Rank the Values
    List<RankRecord> ogaPValueRankRecords = new ArrayList<RankRecord>();
    List<RankRecord> ogaPValueRevRankRecords = new ArrayList<RankRecord>();
    // Ranking here covers all sets of the types across the experiment, not per plate.
    for (Replicates replicates : allReplicates) {
      SIRNADataRecord firstSiRNA = replicates.getFirstSIRNADataRecord();
      double pvalue = firstSiRNA.getPValue(OGA_FULL).getRawPValue();
      double pvalueRev = firstSiRNA.getPValue(OGA_REV_FULL).getRawPValue();
      ogaPValueRankRecords.add(new RankRecord(replicates, pvalue));
      ogaPValueRevRankRecords.add(new RankRecord(replicates, pvalueRev));
    }
    Stats.rank(ogaPValueRankRecords);
    Stats.rank(ogaPValueRevRankRecords);
    for (RankRecord rankRecord : ogaPValueRankRecords) {
      Replicates replicates = (Replicates) rankRecord.getRankedObj();
      double pValueRank = rankRecord.getRank();
      for (SIRNADataRecord siRNA : replicates) {
        PValue pvalue = (PValue) siRNA.getPValue(OGA_FULL);
        pvalue.setPValueRank(pValueRank);
      }
    }
    for (RankRecord rankRecord : ogaPValueRevRankRecords) {
      Replicates replicates = (Replicates) rankRecord.getRankedObj();
      double pValueRank = rankRecord.getRank();
      for (SIRNADataRecord siRNA : replicates) {
        PValue pvalue = (PValue) siRNA.getPValue(OGA_REV_FULL);
        pvalue.setPValueRank(pValueRank);
      }
    }

    //Calculate Corrected P Values
    double totalReplicates = allReplicates.size();
    // Same correction as at plate level, with N the number of sets in the experiment; e.g. N 200,
    // p 0.01 and rank 20 give 0.1.
    for (Replicates replicates : allReplicates) {
      for (SIRNADataRecord siRNA : replicates) {
        PValue pValue = (PValue) siRNA.getPValue(OGA_FULL);
        double rawPValue = pValue.getRawPValue();
        double corrPValue = (rawPValue * totalReplicates) / pValue.getPValueRank();
        pValue.setCorrectedPValue(corrPValue);

        PValue pValueRev = (PValue) siRNA.getPValue(OGA_REV_FULL);
        double rawPValueRev = pValueRev.getRawPValue();
        double corrPValueRev = (rawPValueRev * totalReplicates) / pValueRev.getPValueRank();
        pValueRev.setCorrectedPValue(corrPValueRev);
      }
    }

    // Runs only after every set has its corrected value in both directions.
    new PValueMonotonizer(OGA_FULL).monotonize(allReplicates);
    new PValueMonotonizer(OGA_REV_FULL).monotonize(allReplicates);
  }

  /**
   * Creates a REFERENCE SET, using the calculation type set
   * @param calculationTypeSet
   * @param includeInRefSet
   */
  public void setFullRefSetOGAFlags(Set<SIRNAType> calculationTypeSet, Set<SIRNAType> includeInRefSet) {
    //Ensure that all replicates have a normal flag to start
    Set<SIRNAType> allRefSetTypes = new HashSet<SIRNAType>(calculationTypeSet);
    // Follows the plate flag step, but builds one experiment-wide reference set and stores it in
    // the field, replacing any earlier one.
    allRefSetTypes.addAll(includeInRefSet);
    Collection<Replicates> allReplicateSets = repMgr.getReplicateSets(allRefSetTypes);
    for (Replicates replicates : allReplicateSets) {
      replicates.setFlag(FULL, CensorFlagType.NORMAL);
    }

    Collection<Replicates> replicateSets = repMgr.getReplicateSets(calculationTypeSet);
    // The generator sees only the calculation-type sets; include-only types keep the NORMAL flag
    // set just above.
    fullReferenceSetGenerator.generateFullReferenceSet(replicateSets);

    fullExpReferenceSet = new ReferenceSet();
    Collection<Replicates> allRefSetReplicateSets = repMgr.getReplicateSets(allRefSetTypes);
    for (Replicates replicates : allRefSetReplicateSets) {
      SIRNADataRecord siRNA = replicates.getFirstSIRNADataRecord();
      if (siRNA.getFlag(FULL).equals(CensorFlagType.NORMAL)) {
        fullExpReferenceSet.addReplicates(replicates);
      }
    }
    // Statistics are computed once the membership is final; calculateFullZScores reads only the
    // set size, via size().
    fullExpReferenceSet.calculateStatistics();
  }

  /**
   * Ranks each replicate set against the full experiment reference set
   */
  public void rankAgainstExpRefset(Set<SIRNAType> calculationTypeSet) {
    // The ranker compares sets by their median PLATE-level values against the experiment reference
    // set.
    ReferenceSetRanker referenceSetRanker = new ReferenceSetRanker(fullExpReferenceSet, PLATE, MEDIAN);
    Collection<Replicates> allReplicates = repMgr.getReplicateSets(calculationTypeSet);
    // Sets outside the reference set, such as controls or excluded sets, also get a rank against
    // it.
    for (Replicates replicates : allReplicates) {
      double expRefsetRank = referenceSetRanker.getRank(replicates);
      replicates.setRank(FULL_REFSET_RANK, expRefsetRank);
    }
  }

  /**
   * Full Z score = NORMSINV(reference set rank/(number of replicate sets in reference set +2))
   *
   */
  public void calculateFullZScores(Set<SIRNAType> calculationTypeSet) {
    // The reference set size comes from the last call to setFullRefSetOGAFlags, so that call must
    // come first.
    double referenceSetSize = fullExpReferenceSet.size();
    Collection<Replicates> allReplicates = repMgr.getReplicateSets(calculationTypeSet);

    for (Replicates replicates : allReplicates) {
      double refSetRank = replicates.getFirstSIRNADataRecord().getRank(FULL_REFSET_RANK);
      // E.g. a reference set of 98 sets and rank 5 give 5/100 = 0.05, and normsinv gives about
      // -1.645.
      double fraction = refSetRank/(referenceSetSize+2);
      double zscore = Stats.normsinv(fraction);
      replicates.setZScore(FULL,zscore);
    }

  }


  /**
   * 16.	From the full Z scores create two gene scores
   a. Zg = sqrt(n) * (mean of the Z score values)
   b. -Zg

   17.	From each gene score, calculate each genes p value, for siRNAs that target the gene
   a. The Stouffer p value is the normal distribution of Zg
   b. The up hit Stouffer p value is the normal distribution of -Zg

   * @param calculationTypeSet
   */
  public void calculatePValues(Set<SIRNAType> calculationTypeSet) {
    // Each gene is scored from the full Z scores of all its sets of the given types.
    Set<Gene> allGenes = siRNASource.getGenes(calculationTypeSet);
    for (Gene gene : allGenes) {
      ResizableDoubleArray zscoreBuffer = new ResizableDoubleArray();
      Collection<Replicates> geneReplicates = repMgr.getReplicates(gene,calculationTypeSet);
      for (Replicates replicates : geneReplicates) {
        zscoreBuffer.addElement(replicates.getFirstSIRNADataRecord().getZScore(FULL));
      }
      double zscoreAvg = Stats.mean(zscoreBuffer);
      // sqrt(n) * mean equals sum/sqrt(n); e.g. Z scores -1, -2 and -0.5 give about -2.02 and a
      // p-value of about 0.022, while the up-hit value is about 0.978.
      double stoufferPValue = Stats.normsdist(Math.sqrt(zscoreBuffer.getNumElements()) * zscoreAvg);
      double stoufferPValueUpHit = Stats.normsdist(Math.sqrt(zscoreBuffer.getNumElements()) * -zscoreAvg);
      // Every record of the gene gets its own p-value objects holding the same gene-level values.
      for (Replicates replicates : geneReplicates) {
        for (SIRNADataRecord siRNA : replicates) {
          PValue pvalue = new PValue(siRNA, STOUFFER, stoufferPValue);
          siRNA.setPValue(STOUFFER, pvalue);
          PValue pvalueUpHit = new PValue(siRNA, STOUFFERUPHIT, stoufferPValueUpHit);
          siRNA.setPValue(STOUFFERUPHIT, pvalueUpHit);
        }
      }
    }
  }

  public void calculateCorrectedPValues(Set<SIRNAType> calculationTypeSet) {
    Set<Gene> allGenes = siRNASource.getGenes(calculationTypeSet);
    // geneN is the number of genes tested and serves as the N in the correction.
    double geneN = allGenes.size();

    List<RankRecord> pvalueRankRecords = new ArrayList<RankRecord>();
    List<RankRecord> pvalueUpRankRecords = new ArrayList<RankRecord>();
    for (Gene gene : allGenes) {
      Collection<Replicates> geneReplicates = repMgr.getReplicates(gene,calculationTypeSet);
      // One record stands for the gene because all its records got the same Stouffer values;
      // iterator().next() throws if a gene has no set of these types.
      SIRNADataRecord siRNA = geneReplicates.iterator().next().getFirstSIRNADataRecord();
      double pvalue = siRNA.getPValue(STOUFFER).getRawPValue();
      double pvalueUp = siRNA.getPValue(STOUFFERUPHIT).getRawPValue();
      // The gene's collection of sets is what gets ranked, so each rank can be written back to all
      // of its records.
      pvalueRankRecords.add(new RankRecord(geneReplicates, pvalue));
      pvalueUpRankRecords.add(new RankRecord(geneReplicates, pvalueUp));
    }
    Stats.rank(pvalueRankRecords);
    Stats.rank(pvalueUpRankRecords);    

    for (RankRecord rankRecord: pvalueRankRecords) {
      double rank = rankRecord.getRank();
      double pvalue = rankRecord.getValue();
      // E.g. 500 genes, p 0.001 and rank 3 give 0.001*500/3, about 0.167.
      double corrPValue = (pvalue * geneN) / rank;
      Collection<Replicates> geneReplicates =( Collection<Replicates>) rankRecord.getRankedObj();
      for (Replicates replicates : geneReplicates) {
        for (SIRNADataRecord siRNA : replicates) {
          AbstractPValue pv = (AbstractPValue) siRNA.getPValue(STOUFFER);
          // The gene rank is also stored as a record-level rank so it can be read without the
          // p-value object.
          siRNA.setRank(RAWPVALUE_RANK_FULL,rank);
          pv.setPValueRank(rank);
          pv.setCorrectedPValue(corrPValue);
        }
      }
    }
    
    for (RankRecord rankRecord: pvalueUpRankRecords) {
      double rank = rankRecord.getRank();
      double pvalue = rankRecord.getValue();
      double corrPValue = (pvalue * geneN) / rank;
      Collection<Replicates> geneReplicates =( Collection<Replicates>) rankRecord.getRankedObj();
      for (Replicates replicates : geneReplicates) {
        for (SIRNADataRecord siRNA : replicates) {
          AbstractPValue pvalueUp = (AbstractPValue) siRNA.getPValue(STOUFFERUPHIT);
          // The up-hit rank is stored under its own level so it does not overwrite the down-hit
          // rank.
          siRNA.setRank(RAWUPHITPVALUE_RANK_FULL,rank);          
          pvalueUp.setPValueRank(rank);
          pvalueUp.setCorrectedPValue(corrPValue);
        }
      }
    }

    //Assert monotonic for the ranks
    Collection<Replicates> allReplicates = repMgr.getReplicateSets(calculationTypeSet);    
    // Monotonizing runs over all sets after both directions have their ranks and corrected values.
    new PValueMonotonizer(STOUFFER).monotonize(allReplicates);
    new PValueMonotonizer(STOUFFERUPHIT).monotonize(allReplicates);
  }



  /**
   * Scans every plate, since one gene can have groups on several plates; the list keeps plate
   * order.
   */
  public List<GeneGroup> getGeneGroups(int geneID) {
    List<GeneGroup> geneGroups = new ArrayList<GeneGroup>();
    for (GeneGroupSet geneGroupSet : siRNASource) {
      for (GeneGroup geneGroup : geneGroupSet) {
        if (geneGroup.getGeneID() == geneID) {
          geneGroups.add(geneGroup);
        }
      }
    }
    return geneGroups;
  }

  public List<GeneGroup> getGeneGroups(Gene gene) {
    return getGeneGroups(gene.getGeneID());
  }

  /**
   * A null type set includes every gene. A group counts if any of its records matches, and the
   * linked set drops repeats but keeps first-seen order.
   */
  public Set<Integer> getGeneIDs(Set<SIRNAType> includeTypes) {
    Set<Integer> genes = new LinkedHashSet<Integer>();
    for (GeneGroupSet geneGroupSet : siRNASource) {
      for (GeneGroup geneGroup : geneGroupSet) {
        for (SIRNADataRecord record : geneGroup) {
          if (includeTypes == null) {
            genes.add(geneGroup.getGeneID());
          } else {
            if (record.isType(includeTypes)) genes.add(geneGroup.getGeneID());
          }
        }
      }
    }
    return genes;
  }

  /**
   * Same rule as getGeneIDs, but it collects Gene objects from the factory; a repeat is dropped
   * when the set finds it equal to one already held.
   */
  public Set<Gene> getGenes(Set<SIRNAType> includeTypes) {
    Set<Gene> genes = new LinkedHashSet<Gene>();
    for (GeneGroupSet geneGroupSet : siRNASource) {
      for (GeneGroup geneGroup : geneGroupSet) {
        for (SIRNADataRecord record : geneGroup) {
          if (includeTypes == null) {
            Gene gene = GeneFactory.getInstance().getGene(geneGroup.getGeneID());
            genes.add(gene);
          } else {
            if (record.isType(includeTypes)) {
              Gene gene = GeneFactory.getInstance().getGene(geneGroup.getGeneID());
              genes.add(gene);
            }
          }
        }
      }
    }
    return genes;
  }

  /**
   * BYROOT groups by the root as a string, and every other rule groups by sequence. Groups are
   * hash sets, so the order of records within a group is not defined.
   */
  public Map<String, Set<SIRNADataRecord>> getGroupedSiRNAs(ReplicateRuleType combinedBy) {
    Map<String, Set<SIRNADataRecord>> groups = new HashMap<String, Set<SIRNADataRecord>>();
    for (SIRNADataRecord siRNA : getSIRNAs()) {
      String groupKey = null;
      switch (combinedBy) {
        case BYROOT:
          groupKey = siRNA.getRoot() + "";
          break;
        default:
          groupKey = siRNA.getSequence();
          break;
      }

      if (!groups.containsKey(groupKey)) {
        groups.put(groupKey, new HashSet<SIRNADataRecord>());
      }
      groups.get(groupKey).add(siRNA);
    }
    return groups;
  }

  /**
   * Records come plate by plate in the source's iteration order.
   */
  public List<SIRNADataRecord> getSIRNAs() {
    List<SIRNADataRecord> siRNAs = new ArrayList<SIRNADataRecord>();
    for (GeneGroupSet geneGroupSet : siRNASource) {
      siRNAs.addAll(geneGroupSet.getSIRNAs());
    }
    return siRNAs;
  }

  /**
   * Sums the per-plate counts, so a type absent from every plate gives 0.
   */
  public int countRecordsByType(SIRNAType type) {
    int count = 0;
    for (GeneGroupSet geneGroupSet : siRNASource) {
      count += geneGroupSet.countRecordsByType(type);
    }
    return count;
  }

  /**
   * Logs each plate's type counts, then, for the FULL and ZSCORE_RANK levels, the number of
   * records under each censor flag.
   */
  private void logResults() {
    for (GeneGroupSet geneGroupSet : siRNASource) {
      log("%s: Types", geneGroupSet.getGroupID());
      Map<SIRNAType, Integer> typeCounts = geneGroupSet.getTypeCounts();
      for (SIRNAType type : typeCounts.keySet()) {
        log("\t%-25s\t%5d", type.toString(), typeCounts.get(type));
      }

      log("OGA Analysis", null);
      for (LevelType level : new LevelType[]{FULL, ZSCORE_RANK}) {
        log("%s",level+"");
        for (CensorFlagType censorFlag : CensorFlagType.values()) {
          log("\t%-25s\t%5d",
              censorFlag.toString(),
              geneGroupSet.countFlaggedRecords(level, censorFlag));
        }
      }

    }
  }

  public SIRNADataRecord getSiRNARecordBuffer() {
    return siRNARecordBuffer;
  }

  public void setSiRNARecordBuffer(SIRNADataRecord siRNARecordBuffer) {
    this.siRNARecordBuffer = siRNARecordBuffer;
  }

  /**
   * Ranks the POCs by plate placing the rank in Z-score ranking,
   * and over the entire screen placing the rank in the full ranking.
   *
   * @param calculationTypeSet
   */
  private void resetZScoreRankingToPOCRanking(Set<SIRNAType> calculationTypeSet) {
    // Works in two stages. It ranks POC per plate into ZSCORE_RANK, which calculateFullOGA reads,
    // and then across all plates into the FULL rank. Every record, whatever its type, also gets
    // its POC stored as its PLATE Z score.
    List<SIRNADataRecord> allValuesRecordBuffer = new ArrayList<SIRNADataRecord>();
    ResizableDoubleArray allValues = new ResizableDoubleArray();
    for (GeneGroupSet geneGroupSet : siRNASource) {
      List<SIRNADataRecord> plateBasedValuesRecordBuffer = new ArrayList<SIRNADataRecord>();
      ResizableDoubleArray plateBasedValues = new ResizableDoubleArray();

      for (GeneGroup geneGroup : geneGroupSet) {
        for(SIRNADataRecord siRNA:geneGroup){
          setSiRNARecordBuffer(siRNA);          
          siRNA.setZScore(PLATE, siRNA.getPOC());
          if (siRNA.isType(calculationTypeSet)) {
            plateBasedValuesRecordBuffer.add(siRNA);
            plateBasedValues.addElement(siRNA.getPOC());

            // The record buffers and value arrays are filled in the same order, so index i of a
            // rank array belongs to record i of its buffer.
            allValuesRecordBuffer.add(siRNA);
            allValues.addElement(siRNA.getPOC());
          }
        }
      }

      try {
        // Ranks are ascending from 1, NaN counts as the largest value, and ties get distinct ranks
        // in the order they appear; e.g. POC 50, 20, 20 and 90 give ranks 3, 1, 2 and 4.
        double[] ranks = new NaturalRanking(NaNStrategy.MAXIMAL, TiesStrategy.SEQUENTIAL).rank(plateBasedValues.getElements());
        for (int i = 0; i < plateBasedValuesRecordBuffer.size(); i++) {
          SIRNADataRecord siRNA = plateBasedValuesRecordBuffer.get(i);
          siRNA.setRank(ZSCORE_RANK, ranks[i]);
        }
      } catch (Exception e) {
        // A failure is printed and the loop moves to the next plate, so that plate's records get
        // no ZSCORE_RANK from this call.
        e.printStackTrace();
      }
    }
    double valuesArray[] = allValues.getElements();
    // The experiment-wide ranking is not wrapped in a try block, so a failure here propagates to
    // the caller.
    double[] rts = new NaturalRanking(
            NaNStrategy.MAXIMAL, TiesStrategy.SEQUENTIAL).rank(valuesArray);
    for (int i = 0; i < allValuesRecordBuffer.size(); i++) {
      SIRNADataRecord siRNA = allValuesRecordBuffer.get(i);
      siRNA.setRank(FULL,rts[i]);
    }
    
  }
}

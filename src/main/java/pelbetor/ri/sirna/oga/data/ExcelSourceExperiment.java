package pelbetor.ri.sirna.oga.data;

/**
 * An experiment read from one POC column of a worksheet.
 */
public class ExcelSourceExperiment extends Experiment {
	private String sheetName;
	private int pocColumnNum;

	public ExcelSourceExperiment(int experimentID, String experimentName, String sheetName, int pocColumnNum) {
		super(experimentID, experimentName);
		this.sheetName = sheetName;
		this.pocColumnNum = pocColumnNum;
	}

	public String getSheetName() {
		return sheetName;
	}

	public int getPocColumnNum() {
		return pocColumnNum;
	}
}

package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.sirna.oga.types.LevelType;

/**
 * Details of one calculation of a record, at one level.
 */
public class CalculationDetails {
	private LevelType levelType;

	public CalculationDetails(LevelType levelType) {
		this.levelType = levelType;
	}

	public LevelType getLevelType() {
		return levelType;
	}
}

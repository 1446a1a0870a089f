package pelbetor.ri.sirna.oga.data;

/**
 * Interface for a class that can return a numeric value.
 */
public interface NumericValueIF {

	/**
	 * Get the POC
	 */
	public double getValue();

}

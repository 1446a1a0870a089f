package pelbetor.ri.sirna.oga.data;

/**
 * A well of a plate: the plate barcode, the row letter and the column number.
 */
public class PlateCoordinate {
	private String barcode;
	private char row;
	private int column;

	public PlateCoordinate(String barcode, char row, int column) {
		this.barcode = barcode;
		this.row = row;
		this.column = column;
	}

	public String getBarcode() {
		return barcode;
	}

	public char getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	/**
	 * E.g. "PLATE1:B12".
	 */
	@Override
	public String toString() {
		return barcode + ":" + row + column;
	}
}

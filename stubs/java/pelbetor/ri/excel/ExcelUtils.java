// Stand-in (stubs/): replacement of the company library's ExcelUtils, written from its callers.
package pelbetor.ri.excel;

import java.io.File;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/** POI helpers. */
public final class ExcelUtils {
  private ExcelUtils() { }

  /** Opens the workbook read-only. */
  public static Workbook readWorkbook(String path) throws Exception {
    return WorkbookFactory.create(new File(path), null, true);
  }

  /** The cell's text as Excel shows it; "" for a missing cell. */
  public static String getCellStringValue(Row row, int column) {
    return new DataFormatter().formatCellValue(row.getCell(column));
  }
}

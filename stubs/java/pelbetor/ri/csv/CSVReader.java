// Stand-in (stubs/): replacement of the company library's CSVReader, written from its callers.
package pelbetor.ri.csv;

import java.io.Reader;

import com.csvreader.CsvReader;

/** A javacsv CsvReader over a Reader with the given delimiter. */
public class CSVReader extends CsvReader {
  public CSVReader(Reader reader, char delimiter) { super(reader, delimiter); }
}

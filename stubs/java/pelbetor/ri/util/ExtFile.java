// Stand-in (stubs/): replacement of the company library's ExtFile, written from its callers.
package pelbetor.ri.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Whole-file reads and writes. */
public final class ExtFile {
  private ExtFile() { }

  public static byte[] readFile(File file) throws IOException { return Files.readAllBytes(file.toPath()); }

  public static void writeFile(File file, byte[] bytes) throws IOException { Files.write(file.toPath(), bytes); }
}

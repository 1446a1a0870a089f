// Stand-in (stubs/): replacement of the company library's OraSQLManager, written from its callers.
package pelbetor.ri.oracle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Opens connections for the pools of OraConnectionManager. */
public class OraSQLManager {
  public Connection getConnection(String pool) throws SQLException {
    OraConnectionManager manager = OraConnectionManager.getInstance();
    String url = manager.getURL(pool);
    if (url == null) throw new SQLException("Connection pool not defined: " + pool);
    return DriverManager.getConnection(url, manager.getDefaultCacheProperties());
  }

  /** Closes each non-null AutoCloseable, ignoring failures. */
  public static void closeResources(Object... resources) {
    if (resources == null) return;
    for (Object resource : resources) {
      if (resource instanceof AutoCloseable) {
        try {
          ((AutoCloseable) resource).close();
        } catch (Exception e) {
          // quietly ignored
        }
      }
    }
  }
}

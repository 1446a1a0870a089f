// Stand-in (stubs/): JDBC driver for jdbc:rnaidb:<folder>, the RNAi database kept as tab-separated files.
package rnaidb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/** Accepts jdbc:rnaidb:&lt;data folder&gt;; a relative folder is resolved against the working directory. */
public final class RNAiDatabaseDriver implements Driver {
  private static final String PREFIX = "jdbc:rnaidb:";

  static {
    try {
      DriverManager.registerDriver(new RNAiDatabaseDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public boolean acceptsURL(String url) { return url != null && url.startsWith(PREFIX); }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) return null;
    Path folder = Paths.get(url.substring(PREFIX.length())).toAbsolutePath();
    if (!Files.isDirectory(folder)) throw new SQLException("RNAi database folder not found: " + folder);
    return new RNAiDatabase(folder).connect();
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }

  @Override
  public int getMajorVersion() { return 1; }

  @Override
  public int getMinorVersion() { return 0; }

  @Override
  public boolean jdbcCompliant() { return false; }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}
